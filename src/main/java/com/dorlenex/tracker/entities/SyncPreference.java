/*
 * Keeps the app's sync and licensing state as one object that toJson turns into JSON. Five
 * last-sync dates each pair with a lock duration in minutes. An isXxxLocked check reports true
 * while no more than that duration has passed since the recorded sync, and false after that or
 * when no sync is recorded. The constructor sets defaults: a first-install time of now, from which
 * isAllowed measures the trial, and a statistics list with one zero per SimpleTrackerStatistik
 * value, which incrStat indexes by position.
 */
package com.dorlenex.tracker.entities;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dorlenex.tracker.fm.entities.FMStation;
import com.dorlenex.tracker.helper.Helper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class SyncPreference {
	public enum Market {GOOGLE, ANDROIDPIT,AMAZON,HOMEPLACE};	
	public Market market = Market.GOOGLE;
	private boolean help = true;
	private String servername = "http://sync-server.example/";
	private int minVersion = 0;
	private Date lastStationSync;
	private Date lastTokenSync;
	private Date lastPublicRunSync;
	private Date lastPublicRunEntrySync;
	private Date lastRunEntrySync;
	/**
	 * Filled by addError with at most ten messages; setErrors may replace the list, and a null
	 * list makes addError do nothing.
	 */
	private List<String> errors;
	private boolean alert;
	/**
	 * Lock durations are minutes; the isXxxLocked methods multiply them by 60000 to compare them
	 * with a millisecond difference.
	 */
	private long stationLockMinutes;
	private long tokenLockMinutes;
	private long publicRunLockMinutes;
	private long publicRunEntryLockMinutes;
	private long runEntryLockMinutes;
	private Date firstInstall;
	private int trialDays;
	private String cheat;
	private boolean fv;
	/**
	 * One slot per SimpleTrackerStatistik value, addressed by that value's getPosition; the
	 * STATION slot holds a station id rather than a count.
	 */
	private List<Integer> statList;
	private long speakint;
	
	
	public SyncPreference(){
		this.market = Market.GOOGLE;
		errors = new ArrayList<String>();
		alert = false;
		stationLockMinutes = 2;
		tokenLockMinutes = 1;
		publicRunLockMinutes = 1;
		publicRunEntryLockMinutes = 1;
		runEntryLockMinutes = 1;
		firstInstall = Calendar.getInstance().getTime();
		trialDays = 4;
		cheat = "fullradio";
		fv = false;
		
		statList = new ArrayList<Integer>();
		
		// Sizing the list to the enum lets incrStat index any statistic without growing the list
		// first.
		for (int i=0;i<SimpleTrackerStatistik.values().length;i++){
			statList.add(new Integer(0));
		}
		
		speakint=60000L;
		help = true;
		
	}	
	
	public Date getLastStationSync() {
		return lastStationSync;
	}
	public void setLastStationSync(Date lastStationSync) {
		this.lastStationSync = lastStationSync;
	}
	public Date getLastTokenSync() {
		return lastTokenSync;
	}
	public void setLastTokenSync(Date lastTokenSync) {
		this.lastTokenSync = lastTokenSync;
	}
	public Date getLastPublicRunSync() {
		return lastPublicRunSync;
	}
	public void setLastPublicRunSync(Date lastPublicRunSync) {
		this.lastPublicRunSync = lastPublicRunSync;
	}
	public Date getLastPublicRunEntrySync() {
		return lastPublicRunEntrySync;
	}
	public void setLastPublicRunEntrySync(Date lastPublicRunEntrySync) {
		this.lastPublicRunEntrySync = lastPublicRunEntrySync;
	}
	public Date getLastRunEntrySync() {
		return lastRunEntrySync;
	}
	public void setLastRunEntrySync(Date lastRunEntrySync) {
		this.lastRunEntrySync = lastRunEntrySync;
	}
	public List<String> getErrors() {
		return errors;
	}
	public void setErrors(List<String> errors) {
		this.errors = errors;
	}
	/**
	 * Entries after the tenth are dropped silently, so the list keeps the first ten errors, not
	 * the latest.
	 */
	public void addError(String error){
		if (errors != null && errors.size()<10){
			errors.add(new String(error));
				   
		}
	}
	public int getMinVersion() {
		return minVersion;
	}
	public void setMinVersion(int minVersion) {
		this.minVersion = minVersion;
	}
	public void setMarket(Market market){
		this.market = market;
	}
	public Market getMarket(){
		return (this.market);		
	}
	public boolean isAlert() {
		return alert;
	}
	public void setAlert(boolean alert) {
		this.alert = alert;
	}	
	/**
	 * Example with the default stationLockMinutes of 2: a sync 90 seconds ago gives 90000 ms, not
	 * above 120000, so it is locked; at 121 seconds it is free. A difference of exactly 120000
	 * still counts as locked because the test is strictly greater. The four checks below follow
	 * the same rule with their own date and duration.
	 */
	public boolean isStationLocked(){
		if (lastStationSync != null){
			if ((Calendar.getInstance().getTimeInMillis() - lastStationSync.getTime())>(stationLockMinutes*60000L)){
				return false;	
			} else {
				return true;
			}
		} else {
			return false;
		}				
	}
	public boolean isTokenLocked(){
		if (lastTokenSync != null){
			if ((Calendar.getInstance().getTimeInMillis() - lastTokenSync.getTime())>(tokenLockMinutes*60000L)){
				return false;	
			} else {
				return true;
			}
		} else {
			return false;
		}				
	}
	public boolean isPublicRunLocked(){
		if (lastPublicRunSync != null){
			if ((Calendar.getInstance().getTimeInMillis() - lastPublicRunSync.getTime())>(publicRunLockMinutes*60000L)){
				return false;	
			} else {
				return true;
			}
		} else {
			return false;
		}				
	}
	public boolean isPublicRunEntryLocked(){
		if (lastPublicRunEntrySync != null){
			if ((Calendar.getInstance().getTimeInMillis() - lastPublicRunEntrySync.getTime())>(publicRunEntryLockMinutes*60000L)){
				return false;	
			} else {
				return true;
			}
		} else {
			return false;
		}				
	}
	public boolean isRunEntryLocked(){
		if (lastRunEntrySync != null){
			if ((Calendar.getInstance().getTimeInMillis() - lastRunEntrySync.getTime())>(runEntryLockMinutes*60000L)){
				return false;	
			} else {
				return true;
			}
		} else {
			return false;
		}				
	}
	public Date getFirstInstall() {
		return firstInstall;
	}
	public void setFirstInstall(Date firstInstall) {
		this.firstInstall = firstInstall;
	}
	public int getTrialDays() {
		return trialDays;
	}
	public void setTrialDays(int trialDays) {
		this.trialDays = trialDays;
	}
	public String getCheat() {
		return cheat;
	}
	public void setCheat(String cheat) {
		this.cheat = cheat;
	}
	public String getServername() {
		return servername;
	}
	public void setServername(String servername) {
		this.servername = servername;
	}	
	public List<Integer> getStatList() {
		return statList;
	}
	public void setStatList(List<Integer> statList) {
		this.statList = statList;
	}	
	public boolean isFv() {
		return fv;
	}
	public void setFv(boolean fv) {
		this.fv = fv;
	}	
	public long getSpeakint() {
		return speakint;
	}
	public void setSpeakint(long speakint) {
		this.speakint = speakint;
	}
	/**
	 * If the list is shorter than the enum, e.g. three entries while the enum has five, get
	 * throws; the catch pads the missing slots with zeros and sets the requested one to 1, its
	 * first count.
	 */
	public void incrStat(SimpleTrackerStatistik stat){
		try {
			Integer anzahl = statList.get(stat.getPosition());
			anzahl ++;
			statList.set(stat.getPosition(), anzahl);
		} catch (Exception e){
			for (int i = statList.size();i<SimpleTrackerStatistik.values().length;i++){
				statList.add(new Integer(0));
			}
			statList.set(stat.getPosition(),1);
		}
	}
	/**
	 * Writes the station's id into the STATION slot; the SIMPLERADIO slot is read but left
	 * unchanged. A short list is padded with zeros first, as in the other incrStat.
	 */
	public void incrStat(FMStation station){
		try {
			Integer anzahl = statList.get(SimpleTrackerStatistik.SIMPLERADIO.getPosition());
			anzahl ++;
			statList.set(SimpleTrackerStatistik.STATION.getPosition(), station.getId());
		} catch (Exception e){
			for (int i = statList.size();i<SimpleTrackerStatistik.values().length;i++){
				statList.add(new Integer(0));
			}
			statList.set(SimpleTrackerStatistik.STATION.getPosition(),station.getId());
		}
	}
	public long getStationLockMinutes() {
		return stationLockMinutes;
	}
	public void setStationLockMinutes(long stationLockMinutes) {
		this.stationLockMinutes = stationLockMinutes;
	}
	public long getTokenLockMinutes() {
		return tokenLockMinutes;
	}
	public void setTokenLockMinutes(long tokenLockMinutes) {
		this.tokenLockMinutes = tokenLockMinutes;
	}
	public long getPublicRunLockMinutes() {
		return publicRunLockMinutes;
	}
	public void setPublicRunLockMinutes(long publicRunLockMinutes) {
		this.publicRunLockMinutes = publicRunLockMinutes;
	}
	public long getPublicRunEntryLockMinutes() {
		return publicRunEntryLockMinutes;
	}
	public void setPublicRunEntryLockMinutes(long publicRunEntryLockMinutes) {
		this.publicRunEntryLockMinutes = publicRunEntryLockMinutes;
	}
	public boolean isHelp() {
		return help;
	}
	public void setHelp(boolean help) {
		this.help = help;
	}
	public String toJson(){
		// Gson serializes every field of this object by reflection, writing dates in this pattern,
		// which ends in a numeric time-zone offset.
		Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").create();
		return(gson.toJson(this));
	}
	/**
	 * Within trialDays days of firstInstall this returns true without asking Helper; after that it
	 * returns Helper.isFullVersion's answer. Example: trialDays 4 gives 345600000 ms, so an
	 * install at noon stays allowed until noon four days later. firstInstall must not be null.
	 */
	public boolean isAllowed(Context context){
		long msAllowed = 86400000L*trialDays;
		if (Calendar.getInstance().getTimeInMillis() > firstInstall.getTime()+msAllowed){
			if (!Helper.isFullVersion(context)){
				return false;
			}
		} 
		return true;		
	}
	
	

}
