/*
 * Static helpers that read and write the timestamp record through TimestampDbAdapter: a sleep
 * timer, and the fm duration, bitrate, last update, name and url values. The writing methods load
 * the record, change some fields and persist the whole record back. isSleepTime reports the first
 * minute after the stored sleep time and, when the save flag is set, saves a radio file named
 * after that time.
 */
package com.dorlenex.tracker.helper;

import android.content.Context;
import android.util.Log;

import com.dorlenex.tracker.fm.db.TimestampDbAdapter;
import com.dorlenex.tracker.fm.entities.Duration;
import com.dorlenex.tracker.fm.entities.Timestamp;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimestampHelper {

	public static Timestamp getTimestamp (Context context) {
		TimestampDbAdapter t = TimestampDbAdapter.getInstance(context);
		return t.getTimestamp();
	}
	
	public static void persistTimestamp(Context context,Timestamp t) {
		TimestampDbAdapter tdb = TimestampDbAdapter.getInstance(context);
		tdb.persistTimestamp(t);
	}
		
	/**
	 * time is in minutes: a positive value sets the sleep time to now plus time * 60,000 ms, so 15
	 * gives 900,000 ms ahead; zero or less clears it to 0. atStop is stored as the sleepsave flag
	 * that isSleepTime later checks.
	 */
	public static void updateSleepTimer(int time, Context context, boolean atStop) {
		TimestampDbAdapter d = TimestampDbAdapter.getInstance(context);
		Timestamp t = d.getTimestamp();

		try {
			if ( time >0 ) {
				t.setSleeptime(Calendar.getInstance().getTimeInMillis() + (60000 * time));
			} else {
				t.setSleeptime(0);
			}
			t.setSleepsave(atStop);
			d.persistTimestamp(t);			
		} catch (Exception e) {
			Log.e("error", "clearffffffffff", e);
		}
	}

	public static boolean isSleepTime(Context context) {
		Timestamp t = getTimestamp(context);
		
		boolean isSleepTime = false;
		
		long localTime = Calendar.getInstance().getTimeInMillis(); 
		long sleepTime = t.getSleeptime();
		long v = (localTime - sleepTime);
		// True only in the first minute after the sleep time; a cleared time of 0 gives a
		// difference far above 60,000 and so never matches.
		if ( v > 0 && v < 60000 ) {
			isSleepTime = true;
			// The flag is cleared and persisted before the file is saved, so later calls in the
			// same minute save only once.
			if ( t.isSleepsave() ) {
				t.setSleepsave(false);
				persistTimestamp(context, t);
				FileHelper fh = new FileHelper();
				SimpleDateFormat formatter;
				formatter = new SimpleDateFormat("HH_mm");				
				// The file name comes from the sleep time's hour and minute, so 23:05 gives
				// A_23_05.mp3.
				String stop = "A_"+formatter.format(new Date(sleepTime))+".mp3";
				fh.saveRadioFile(context, stop);				
			}
		}
		return isSleepTime;
	}
	
	/**
	 * clears the fmduration
	 * @param context
	 */
	public static void clearFMDuration(Context context) {
		TimestampDbAdapter d = TimestampDbAdapter.getInstance(context);
		Timestamp t = d.getTimestamp();

		t.setDuration(0);
		t.setKb(0);
		// Date(0), the epoch, stands for the cleared last update.
		t.setLastupdate( new Date(0) );
		t.setName("");
		t.setUrl("");
		persistTimestamp(context, t);
	}	
	
	/**
	 * set the fm progressbar values
	 * @param duration
	 * @param context
	 */
	public static void setFMDuration(Duration duration, Context context) {
		if ( duration == null ) {
			return;
		}
		
		// Any failure, including a null lastupdate, is swallowed and nothing is persisted.
		try {
			TimestampDbAdapter d = TimestampDbAdapter.getInstance(context);			
			Timestamp t = d.getTimestamp();
			t.setDuration(duration.getDuration());
			t.setKb(duration.getKb());
			t.setLastupdate( duration.getLastupdate().getTime() );
			t.setName(duration.getName());
			t.setUrl(duration.getUrl());
			persistTimestamp(context, t);
		} catch (Exception e) {
		}
	}
	
	/**
	 * get the bitrate and duration values
	 * @param context
	 * @return
	 */
	public static Duration getFMDuration(Context context) {
		Duration d2 = null; 
		TimestampDbAdapter d = TimestampDbAdapter.getInstance(context);
		Timestamp t = d.getTimestamp();
		// Returns null when no positive duration is stored. A kb of 0 comes back as -1, and on an
		// exception the partly filled Duration is still returned.
		if ( t.getDuration() > 0 ) {
			try {
				d2 = new Duration();
				d2.setDuration(t.getDuration());
				d2.setKb(t.getKb());
				
				Calendar c = Calendar.getInstance(); 
				c.setTimeInMillis(t.getLastupdate().getTime());
				d2.setLastupdate(c);
				d2.setName(t.getName());
				d2.setUrl(t.getUrl());
				if ( d2.getDuration()==0 ) {
					d2.setDuration( -1 );	
				}
				if ( d2.getKb()==0 ) {
					d2.setKb( -1 );
				}
			} catch (Exception e) {
				Log.e("error", "getffffffffff", e);
			}
		}
		return d2;
	}
}
