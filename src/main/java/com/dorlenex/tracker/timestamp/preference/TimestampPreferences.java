/*
 * Stores playback state in SharedPreferences. It holds the current FM stream as separate duration,
 * size, last-update, name and URL keys, stop and running flags for media and FM, and a sleep-timer
 * deadline. Each setter opens an editor, writes its keys and commits synchronously. Getters read
 * with defaults, so unset flags read false and an unset sleep time reads 0. A stored FM duration
 * of 0 marks the FM entry as absent; clearFMDuration writes that value and getFMDuration checks
 * for it.
 */
package com.dorlenex.tracker.timestamp.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.dorlenex.tracker.fm.entities.Duration;

import java.util.Calendar;

/**
 * Wraps the private preferences file "obvizo_tsp.cfg". Every instance reads and writes the same
 * file.
 */
public class TimestampPreferences {
	
	private SharedPreferences settings;
	private Duration duration;
	
	public TimestampPreferences(Context context) {
      this.settings = context.getSharedPreferences("obvizo_tsp.cfg",Context.MODE_PRIVATE);
    }
	
	/**
	 * Builds a new wrapper on each call; the state lives in the preferences file, not in the
	 * instance.
	 */
	public static TimestampPreferences getInstance(Context context) {
		return new TimestampPreferences(context);
	}
	
	
	/**
	 * A null duration is ignored. Commit runs last, so if any getter throws, nothing is written.
	 */
	public void setFMDuration(Duration duration) {
		if (duration != null) {
		   try {
		    SharedPreferences.Editor editor = settings.edit();
	        editor.putLong(Preference.FM_DURATION.toString(), duration.getDuration());
	        editor.putLong(Preference.FM_KB.toString(), duration.getKb());
	        editor.putLong(Preference.FM_LASTUPDATE.toString(), duration.getLastupdate().getTimeInMillis());
          	
	        editor.putString(Preference.FM_NAME.toString(), duration.getName());
	        editor.putString(Preference.FM_URL.toString(), duration.getUrl());
	        editor.commit();
	       } catch (Exception e) {
	    	   
	       }
		}
	}
	
	/**
	 * Applies the same stop flag to both media and FM, and each of those also sets its running
	 * flag to the opposite value.
	 */
	public void setStop(boolean isStopped) {
		setMediaStop(isStopped);
		setFMStop(isStopped);
		
	}
	
	public void setMediaStop(boolean isStopped) {
		try {
		   SharedPreferences.Editor editor = settings.edit();
	       editor.putBoolean(Preference.MEDIA_STOP.toString(), isStopped);
	       editor.putBoolean(Preference.MEDIA_RUNNING.toString(), !isStopped);
		   editor.commit();
		 } catch (Exception e) {
	       Log.e("error","Fehler",e);
		 }
	}
	
	/**
	 * Changes only the running flag and leaves the stop flag as it was.
	 */
	public void setMediaRunning(boolean isRunning) {
		try {
		   SharedPreferences.Editor editor = settings.edit();
	       editor.putBoolean(Preference.MEDIA_RUNNING.toString(), isRunning);
		   editor.commit();
		 } catch (Exception e) {
	       Log.e("error","Fehler",e);
		 }
	}
	
	public void setFMStop(boolean isStopped) {
		try {
		   SharedPreferences.Editor editor = settings.edit();
	       editor.putBoolean(Preference.FM_STOP.toString(), isStopped);
		   editor.putBoolean(Preference.FM_RUNNING.toString(), !isStopped);
		   editor.commit();
		 } catch (Exception e) {
	       Log.e("error","Fehler",e);
		 }
	}
	
	public void setFMRunning(boolean isRunning) {
		try {
		   SharedPreferences.Editor editor = settings.edit();
	       editor.putBoolean(Preference.FM_RUNNING.toString(), isRunning);
		   editor.commit();
		 } catch (Exception e) {
	       Log.e("error","Fehler",e);
		 }
	}
	
	
	public boolean isFMStopped() {
		return settings.getBoolean(Preference.FM_STOP.toString(), false);
	}

	public boolean isMediaStopped() {
		 return settings.getBoolean(Preference.MEDIA_STOP.toString(), false);
	}
	
	public boolean isMediaRunning() {
		return settings.getBoolean(Preference.MEDIA_RUNNING.toString(), false);
	}
	

	public boolean isFMRunning() {
		 return settings.getBoolean(Preference.FM_RUNNING.toString(), false);
	}
	
	public Duration getFMDuration() {
		Duration duration = null;
		// Returns null unless a positive duration is stored, so no Duration is built after
		// clearFMDuration or before any setFMDuration.
		if (this.settings.getLong(Preference.FM_DURATION.toString(), 0) > 0) {
		  try {
		    duration = new Duration();
		    duration.setDuration(settings.getLong(Preference.FM_DURATION.toString(), -1));
		    duration.setKb(settings.getLong(Preference.FM_KB.toString(), -1));
		    Calendar lastUpdate = Calendar.getInstance();
		    // Rebuilds the Calendar from the stored millisecond value; a value of 0 gives the
		    // epoch.
		    lastUpdate.setTimeInMillis(settings.getLong(Preference.FM_LASTUPDATE.toString(), 0));
		    duration.setLastupdate(lastUpdate);
		    duration.setName(settings.getString(Preference.FM_NAME.toString(), ""));
		    duration.setUrl(settings.getString(Preference.FM_URL.toString(), ""));
		  } catch (Exception e) {
		   	Log.e("error","getffffffffff",e);
		  }
		}
        return duration;
	}
	
	public void clearFMDuration() {
		try {
			   SharedPreferences.Editor editor = settings.edit();
		       // Zeroing the duration is what makes getFMDuration return null; the other keys are
		       // reset to 0 and empty strings.
		       editor.putLong(Preference.FM_DURATION.toString(), 0);
		       editor.putLong(Preference.FM_KB.toString(), 0);
		       editor.putLong(Preference.FM_LASTUPDATE.toString(), 0);
		       editor.putString(Preference.FM_NAME.toString(), "");
		       editor.putString(Preference.FM_URL.toString(), "");
			   editor.commit();
		 } catch (Exception e) {
		   Log.e("error","clearffffffffff",e);
		 }   
	   }
	
	
	
	public void updateSleepTimer(int minutes) {
	   try {
	     SharedPreferences.Editor editor = settings.edit();
	     // A positive value stores a deadline: 30 minutes set at time t stores t + 1,800,000. Zero
	     // or a negative value clears the deadline to 0.
	     if (minutes >0) {
	        editor.putLong(Preference.SLEEPTIME.toString(), Calendar.getInstance().getTimeInMillis() + minutes * 60000);
	     } else {
	    	editor.putLong(Preference.SLEEPTIME.toString(), 0);
	     }
	     editor.commit();
	   } catch (Exception e) {
		Log.e("error","clearffffffffff",e);
	   }   
	}
	
	public boolean isSleepTime() {
		boolean isSleepTime = false;
		long rightNow = Calendar.getInstance().getTimeInMillis();
		long sleepTime = this.getSleepTime();
		long diff = rightNow - sleepTime;
		// True only during the minute after the deadline: for a deadline d, times from d+1 to
		// d+59,999 ms match. A cleared value of 0 makes diff the current epoch time, far above
		// 60,000, so the result stays false.
		if (diff > 0 && diff < 60000)
			isSleepTime = true;
		return isSleepTime;
	}
	
	public long getSleepTime() {
		long sleepTime = 0;
		try {
			sleepTime = settings.getLong(Preference.SLEEPTIME.toString(), 0);
		} catch (Exception e) {
			Log.e("error","getffffffffff",e);
		}
		return sleepTime;
	}
	 
	private enum Preference {
		FM_DURATION,FM_KB,FM_NAME,FM_LASTUPDATE,FM_URL,SLEEPTIME,FM_STOP,MEDIA_STOP,MEDIA_RUNNING,FM_RUNNING
	}

}
