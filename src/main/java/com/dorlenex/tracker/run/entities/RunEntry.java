/*
 * Extends the stored RunEntryDb record with the segment duration, distance and speed that Run
 * computes against the preceding entry.
 */
package com.dorlenex.tracker.run.entities;

import com.obvizo.library.i18n.T;
import com.obvizo.library.i18n.Texte;

import java.text.DecimalFormat;

public class RunEntry extends RunEntryDb{
    private long duration;
    private long distance;
    private double speed;
    
    public long getDuration(){
        return duration;
    }
    
    public void setDuration(long duration){
        this.duration = duration;
    }
    
    public long getDistance(){
        return distance;
    }
    
    public void setDistance(long distance){
        this.distance = distance;
    }
    
    public double getSpeed(){
        return speed;
    }
    
    /**
     * Divides the per-hour speed by 1000 for display, so 15000 becomes "15.000 km/h".
     */
    public String getSpeedAsString(){
        DecimalFormat df = new DecimalFormat("0.000");
        return df.format(speed / 1000.0) + " km/h";
    }

    public String getSpeedAsString(Texte t){
        DecimalFormat df = new DecimalFormat("0.000");
        return df.format(speed / 1000.0) + t.get(T.KILOMETERS_PER_HOUR);
    }
    
    public void setSpeed(double speed){
        this.speed = speed;
    }    
}
