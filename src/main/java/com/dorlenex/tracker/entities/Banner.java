/*
 * Holds a banner's saved display state: its lifecycle state, when it started, when it was last
 * clicked and last hidden, how often it was shown, and whether it is active. The state survives
 * restarts by passing through toJSON and the JSONObject constructor, whose keys must match.
 * isInitial, isShow and validClick each compare the current clock with one stored timestamp plus
 * one of the duration constants.
 */
package com.dorlenex.tracker.entities;

import android.util.Log;

import java.util.Calendar;

import org.json.JSONObject;

public class Banner {
	/**
	 * Durations are in milliseconds, so three days is 1000 * 60 * 60 * 24 * 3 = 259,200,000.
	 */
	public static long INITIAL_DURATION							= 1000l * 60l * 60l * 24l * 3l;		//3 Tage
	public static long HIDE_DURATION							= 1000l * 60l * 60l * 24l *50l;		//50 Tage
	public static long BLOCK_DURATION							= 1000l * 60l * 60l;				//1 Stunde
	public static int MAX_SHOW									= 5;
	
	public enum BannerState {FIRSTCALL, INITIAL, SHOW, HIDE, SHOW_AGAIN}
	
	private BannerState bannerState;
	private long lastBannerClick;
	private long initialStart;
	private long lastHideBanner;
	private int bannerCounter;
	private boolean activated;
	

	/**
	 * Standard Konstruktor
	 */
	public Banner() {
		super();
		
		bannerState 							= BannerState.FIRSTCALL;
		initialStart						= Calendar.getInstance().getTimeInMillis();
		// Setting this one BLOCK_DURATION in the past lets validClick return true as soon as the
		// clock moves past construction, so the first click is not blocked for an hour.
		lastBannerClick						= Calendar.getInstance().getTimeInMillis() - BLOCK_DURATION;
		lastHideBanner						= Calendar.getInstance().getTimeInMillis();
		activated							= true;
		bannerCounter                       = 0;
	}
	
	/**
	 * Missing keys read as 0 for the timestamps and the counter, true for activated, and INITIAL
	 * for the state.
	 */
	public Banner(JSONObject jso) {
		super();
		
		try {
			lastBannerClick					= jso.optLong("lastBannerClick");
			initialStart					= jso.optLong("initialStart");
			lastHideBanner					= jso.optLong("lastHideBanner");
			bannerCounter                   = jso.optInt("bannerCounter"); 
			activated						= jso.optBoolean("activated", true);
			// An unknown state name makes valueOf throw IllegalArgumentException, which lands in
			// the catch and resets every field to a fresh banner's defaults.
			bannerState								= BannerState.valueOf(jso.optString("bannerState", BannerState.INITIAL.name()));
		} 
		catch (Exception e) {
			bannerState								= BannerState.FIRSTCALL;
			initialStart						= Calendar.getInstance().getTimeInMillis();
			lastBannerClick						= Calendar.getInstance().getTimeInMillis() - BLOCK_DURATION;
			lastHideBanner						= Calendar.getInstance().getTimeInMillis();
			bannerCounter                       = 0;
			activated							= true;
			
		}
	}




	/**
	 * @return the bannerState
	 */
	public BannerState getBannerState() {
		return bannerState;
	}

	/**
	 * @param bannerState the bannerState to set
	 */
	public void setBannerState(BannerState bannerState) {
		this.bannerState = bannerState;
	}

	/**
	 * @return the lastBannerClick
	 */
	public long getLastBannerClick() {
		return lastBannerClick;
	}

	/**
	 * @param lastBannerClick the lastBannerClick to set
	 */
	public void setLastBannerClick(long lastBannerClick) {
		this.lastBannerClick = lastBannerClick;
	}

	/**
	 * @return the initialStart
	 */
	public long getInitialStart() {
		return initialStart;
	}

	/**
	 * @param initialStart the initialStart to set
	 */
	public void setInitialStart(long initialStart) {
		this.initialStart = initialStart;
	}

	/**
	 * @return the lastHideBanner
	 */
	public long getLastHideBanner() {
		return lastHideBanner;
	}

	/**
	 * @param lastHideBanner the lastHideBanner to set
	 */
	public void setLastHideBanner(long lastHideBanner) {
		this.lastHideBanner = lastHideBanner;
	}
		

	/**
	 * @return the bannerCounter
	 */
	public int getBannerCounter() {
		return bannerCounter;
	}

	/**
	 * @param bannerCounter the bannerCounter to set
	 */
	public void setBannerCounter(int bannerCounter) {
		this.bannerCounter = bannerCounter;
	}

	/**
	 * @return the activated
	 */
	public boolean isActivated() {
		return activated;
	}

	/**
	 * @param activated the activated to set
	 */
	public void setActivated(boolean activated) {
		this.activated = activated;
	}

	public boolean isInitial(){
		// True up to and including three days after initialStart.
		return(Calendar.getInstance().getTimeInMillis() <= initialStart + INITIAL_DURATION);
	}
	
	public boolean isShow(){
		// True only once more than fifty days have passed since lastHideBanner.
		return(Calendar.getInstance().getTimeInMillis() > lastHideBanner + HIDE_DURATION);
	}
	
	
	public boolean validClick(){
		// A click counts only when more than one hour has passed since lastBannerClick.
		return(Calendar.getInstance().getTimeInMillis() > lastBannerClick + BLOCK_DURATION);
	}
	
	
	public void incrBannerCounter(){
		bannerCounter++;
	}
	
	public String clicksLeftString(String intext){
		
		// With bannerCounter 2, "xxx of yyy" becomes "3 of 5"; once the counter passes MAX_SHOW
		// the remaining count goes negative.
		intext = intext.replaceAll("xxx", String.valueOf(MAX_SHOW-bannerCounter));
		intext = intext.replaceAll("yyy", String.valueOf(MAX_SHOW));
		
		return intext;		
	}
	
	public boolean maxCounterReached(){
		// Reached at five shows, the same limit that clicksLeftString reports.
		return(bannerCounter >= MAX_SHOW);
	}
		
	public JSONObject toJSON() {
		JSONObject jso = new JSONObject();
		
		try {
			jso.put("lastBannerClick", lastBannerClick);
			jso.put("initialStart", initialStart);
			jso.put("lastHideBanner", lastHideBanner);
			jso.put("bannerCounter", bannerCounter);
			jso.put("activated", activated);
			jso.put("bannerState", bannerState.name());
			// Reads the state back from the name just written, so bannerState keeps its value.
			bannerState	=  BannerState.valueOf(jso.optString("bannerState", BannerState.INITIAL.name()));
		} 
		catch (Exception e) {
			Log.e("error", "Fehler", e);
			// On failure an empty object is returned, and loading it later yields zero timestamps
			// and the INITIAL state.
			jso = new JSONObject();
		}
		
		return jso;	
	}
}
