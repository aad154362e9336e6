/*
 * Holds one tracked run as a list of RunEntry points and derives per-segment distance, duration
 * and speed, plus run totals, from their locations and timestamps. A run is built by loading the
 * last stored run, by wrapping a given list, or by starting a new persisted run from a
 * LastLocation. addRunEntry then stores each new point and recomputes every total from scratch.
 * Distances come from Location.distanceTo in metres and durations in milliseconds, so computed
 * speeds are per-hour values that the string helpers divide by 1000.
 */
package com.dorlenex.tracker.run.entities;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.obvizo.library.i18n.T;
import com.obvizo.library.i18n.Texte;
import com.dorlenex.tracker.entities.LastLocation;
import com.dorlenex.tracker.run.db.RunEntryDbAdapter;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class Run{
    private long runId;
    /**
     * Index 0 supplies the run's id, location and create date, the last element is the latest
     * point, and each entry is measured against the one before it.
     */
    List<RunEntry> runEntryList;
    
    private long duration;
    private double speed;
    private long distance;
    private Location location;
    private Date createDate;
    
    private Context context;
    
    /**
     * initRun runs first, so the totals start at zero before setCalculatedFields sums the loaded
     * entries.
     */
    public Run(Context context){
        this.context = context;
        initRun();
        
        RunEntryDbAdapter db = RunEntryDbAdapter.getInstance(context);
        runEntryList = db.getLastRunEntryList();
        
        setCalculatedFields();
    }
    
    /**
     * Skips initRun, so location and createDate stay null when the list is empty.
     */
    public Run(List<RunEntry> runEntryList, Context context){
        this.context = context;
        this.runEntryList = runEntryList;
        
        setCalculatedFields();
    }
    
    /**
     * Starts a new run whose first entry has zero distance, duration and speed; a failing
     * hardware-speed read falls back to 0. The run id is fetched before persisting so the stored
     * entry belongs to the new run.
     */
    public Run(LastLocation lastLocation, Context context){        
        this.context = context;
        initRun();
    	
        location = lastLocation.getLocation();
        
    	RunEntry runEntry = new RunEntry();
        
    	runEntry.setLocation(location);
        runEntry.setCreateDate(createDate);
        runEntry.setDistance(0);
        runEntry.setDuration(0);
        try{
            runEntry.setHwSpeed(lastLocation.getHwSpeed());
        }
        catch(Exception e){
            Log.e("error", "Fehler", e);
            runEntry.setHwSpeed(0);
        }
        
        runEntry.setSpeed(0);
        runEntry.setPause(false);
        
        RunEntryDbAdapter db = RunEntryDbAdapter.getInstance(context);
        
        runId = db.getNewRunId();
        
        runEntry.setRunId(runId);        
        db.persistRunEntry(runEntry);
        
        runEntryList.add(runEntry); 
    }
    
    /**
     * Returns the hardware speed of the last entry, in list order, that was created within the
     * past 60 s and has a positive reading, or 0 if there is none.
     */
    public float getLastHwSpeed(){
        float hwSpeed = 0;
        long aktTime = Calendar.getInstance().getTimeInMillis(); 
        for(RunEntry runEntry:runEntryList){
            if(aktTime - runEntry.getCreateDate().getTime() < 60000){
                if(runEntry.getHwSpeed() > 0){
                    hwSpeed = runEntry.getHwSpeed();
                }
            }
        }
        
        return hwSpeed;        
    }

    /**
     * A segment that follows a pause entry is skipped, so it adds nothing to the totals and keeps
     * whatever distance and duration it already had.
     */
    private void setCalculatedFields(){
        RunEntry compareEntry = null;
        
        int counter = 0;
        for(RunEntry runEntry:runEntryList){
            runEntry.setLocation();
            if(compareEntry != null){
                if(!compareEntry.isPause()){
                    runEntry.setDistance((long)runEntry.getLocation().distanceTo(compareEntry.getLocation()));                    
                    runEntry.setDuration(runEntry.getCreateDate().getTime() - compareEntry.getCreateDate().getTime());
                    
                    // Noisy fixes are shortened by half their accuracy, with the cast applied
                    // before the division. Example: 150 m at accuracy 41.7 gives 41 / 2 = 20, so
                    // the distance becomes 130 m.
                    if(runEntry.getAccuracy() > 30 && runEntry.getDistance() > 100){
                        long tmpDistance = runEntry.getDistance() - (long)runEntry.getAccuracy() / 2;
                        

                        runEntry.setDistance(tmpDistance);
                    }
                    
                    // Uses the hardware reading times 3600 when positive, else distance/duration
                    // times 3600000. Example: 500 m in 120000 ms gives 15000, shown as "15.000
                    // km/h".
                    double tmpSpeed;
                    if(runEntry.getHwSpeed()>0){
                        tmpSpeed = runEntry.getHwSpeed() * 3600.0;
                    }
                    else{
                        tmpSpeed = ((double)runEntry.getDistance() / (double)runEntry.getDuration()) * 1000 * 3600;
                    }
                    runEntry.setSpeed(Math.round(tmpSpeed));
                    
                    duration += runEntry.getDuration();
                    distance += runEntry.getDistance();
                }
            }
            compareEntry = runEntry;
            counter++;
        }
        
        if(runEntryList.size() > 0){
            RunEntry runEntry = runEntryList.get(0);
            setLocation(runEntry.getLocation());
            setRunId(runEntry.getRunId());
            setCreateDate(runEntry.getCreateDate());
            
            // The guard keeps speed at 0 for a run with no measured segment.
            if(duration > 0){
                speed = Math.round(((double)distance / (double)duration * 1000 * 3600));
            }
        }    
    }

    private void initRun(){
        duration = 0;
        speed = 0;
        distance = 0;        
        location = new Location("");
        createDate = Calendar.getInstance().getTime();
        runEntryList = new ArrayList<RunEntry>();
    }
    
    public long getRunId(){
        return runId;
    }

    public void setRunId(long runId){
        this.runId = runId;
    }

    public List<RunEntry> getRunEntryList(){
        return runEntryList;
    }

    public void setRunEntryList(List<RunEntry> runEntryList){
        this.runEntryList = runEntryList;
    }

    public long getDistance(){
        return distance;
    }

    public RunEntry getLastRunEntry(){
        return (runEntryList.size() > 0 ? runEntryList.get(runEntryList.size() - 1) : new RunEntry());
    }
    
    public String getDistanceAsString(){
        return getDistanceAsString(distance);
    }
    

    /**
     * Only values above 1000 switch to kilometres: 1534 gives "1.53 km", while 1000 gives "1000
     * m".
     */
    public String getDistanceAsString(long distance){
        DecimalFormat df = new DecimalFormat("0.00");
        return (distance > 1000 ? df.format(distance / 1000.0) + " km" : distance + " m");
    }

    public String getDistanceAsString(Texte t){
        DecimalFormat df = new DecimalFormat("0.00");
        return (distance > 1000 ? df.format(distance / 1000.0) + t.get(T.KILOMETERS) : distance + t.get(T.METERS));
    }
    
    
    public void setDistance(long distance){
        this.distance = distance;
    }

    public long getDuration(){
        return duration;
    }

    public String getDurationAsString(){
        return getDurationAsString(duration);
    }
    
    /**
     * UTC makes the Date show plain elapsed time; the hour field is dropped and total hours are
     * prefixed above one hour. Example: 3723000 ms gives "02:03", then "1:02:03", while exactly
     * 3600000 gives "00:00".
     */
    public String getDurationAsString(long duration){
        SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        String returnString = df.format(new Date(duration)).substring(3);
        if(duration > 3600000){
            long mod = duration / 3600000;
            returnString = mod + ":" + returnString;
        }

        return returnString;
    }
    
    
    public void setDuration(long duration){
        this.duration = duration;
    }

    public double getSpeed(){
        return speed;
    }

    public String getSpeedAsString(){
        return getSpeedAsString(speed);
    }
    
    public String getSpeedAsString(double speed){
        DecimalFormat df = new DecimalFormat("0.000");
        return df.format(speed / 1000.0) + " km/h";
    }

    public String getSpeedAsString(Texte t, double speed){
        DecimalFormat df = new DecimalFormat("0.000");
        return df.format(speed / 1000.0) + t.get(T.KILOMETERS_PER_HOUR);
    }

    public void setSpeed(double speed){
        this.speed = speed;
    }

    public Location getLocation(){
        return location;
    }

    public void setLocation(Location location){
        this.location = location;
    }

    public Date getCreateDate(){
        return createDate;
    }

    public void setCreateDate(Date createDate){
        this.createDate = createDate;
    }

    /**
     * A recent hardware speed wins; otherwise it averages the last vorgaengerAbstand + 1 entries.
     * Example: 10 entries with vorgaengerAbstand 3 give start 6 and end 9 and sum indices 6 to 9.
     * With too few entries, the last entry's own speed is returned.
     */
    public double getLastSpeed(int vorgaengerAbstand){
        double speed = 0;
        if(runEntryList != null && runEntryList.size() > 0){            
            RunEntry lastEntry = getLastRunEntry();
            if(getLastHwSpeed()>0){
                speed = getLastHwSpeed() * 3600.0;
            }
            else{
                if(runEntryList.size() > vorgaengerAbstand){
                    int end = runEntryList.size()-1;
                    int start = end - vorgaengerAbstand;

                    long distance = 0;
                    long duration = 0;
                    for(int i=start; i < end + 1; i++){
                        distance += runEntryList.get(i).getDistance();
                        duration += runEntryList.get(i).getDuration();
                    }

                    speed = Math.round((distance / (double)duration) * 1000 * 3600);                    

                }
                else{
                    speed = lastEntry.getSpeed();
                }

            }
        }

        return speed;
    }

    /**
     * Persists the entry under this run's id, then rebuilds every segment and total; the totals
     * are reset first because the loop re-adds every segment.
     */
    public void addRunEntry(RunEntry entry){
        entry.setRunId(getRunId());
        
        RunEntryDbAdapter db = RunEntryDbAdapter.getInstance(context);                
        db.persistRunEntry(entry);
        
        runEntryList.add(entry);
        
        duration = 0;
        distance = 0;
        
        RunEntry lastEntry = null;
        double tmpSpeed;
        for(RunEntry runEntry:runEntryList){
            runEntry.setLocation();
            if(lastEntry != null){
                if(!lastEntry.isPause()){
                    runEntry.setDistance((long)runEntry.getLocation().distanceTo(lastEntry.getLocation()));
                    runEntry.setDuration(runEntry.getCreateDate().getTime() - lastEntry.getCreateDate().getTime());
                    
                    // Unlike setCalculatedFields, every segment takes the run's recent hardware
                    // speed when one exists, and no accuracy correction is applied.
                    if(getLastHwSpeed()>0){
                        tmpSpeed = getLastHwSpeed() * 3600.0;
                    }
                    else{
                        tmpSpeed = (double)runEntry.getDistance() / (double)runEntry.getDuration();

                        tmpSpeed = tmpSpeed * 3600 * 1000;
                    }
                    runEntry.setSpeed(Math.round(tmpSpeed));
                    
                    
                    duration += runEntry.getDuration();
                    distance += runEntry.getDistance();
                }
            }            
            lastEntry = runEntry;
        }
        
        tmpSpeed = (double)distance / (double)duration;
        
        speed = Math.round(tmpSpeed*3600*1000);        
    }

    /**
     * Returns a short text with the run id and entry count, not a JSON document.
     */
    public String toJson(){
        String returnString = " runid: " + getRunId() + " anzahl entries: " + runEntryList.size();
        return returnString;
    }
}
