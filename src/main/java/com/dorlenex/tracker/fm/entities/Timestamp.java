package com.dorlenex.tracker.fm.entities;

import com.google.gson.Gson;

import java.util.Calendar;
import java.util.Date;

/**
 * Player, recorder and sync state, serialised by toJson. Strings start empty rather than null.
 */
public class Timestamp {
	/**
	 * This is an instance field, not static, so Gson writes it into the JSON too.
	 */
	private final int MAX_FFMPEG_RETRY = 5;

	private Date lastupdate;
	private String url;
	private String name;
	private String title;
	private long duration;
	private long kb;
	private long sleeptime;	
	private boolean mediarunning;
	private boolean mediastop;
	private boolean fmrunning;
	private boolean fmstop;
	private String ffmpegUrl;
	private boolean ffmpegRunning;
	private boolean ffmpegKill;
	private long lastffmpeg;
	private int ffmpegRetry;
	private long lastStationSync;
	private boolean sleepsave;
	
	public Timestamp() {
		// lastupdate is the construction time, unlike the numeric timestamps, which start at 0.
		lastupdate = Calendar.getInstance().getTime();
		url = "";
		name = "";
		title = "";
		duration = 0;
		kb = 0;
		sleeptime = 0;
		mediarunning = false;
		mediastop = true;
		fmrunning = false;
		fmstop = true;
		ffmpegUrl = "";
		ffmpegRunning = false;
		ffmpegKill = false;
		lastffmpeg = 0;
		ffmpegRetry = 0;
		lastStationSync = 0;
		sleepsave = false;
	}
	
	public Date getLastupdate() {
		return lastupdate;
	}
	public void setLastupdate(Date lastupdate) {
		this.lastupdate = lastupdate;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public long getDuration() {
		return duration;
	}
	public void setDuration(long duration) {
		this.duration = duration;
	}
	public long getKb() {
		return kb;
	}
	public void setKb(long kb) {
		this.kb = kb;
	}
	public long getSleeptime() {
		return sleeptime;
	}
	public void setSleeptime(long sleeptime) {
		this.sleeptime = sleeptime;
	}

	/**
	 * @return the mediarunning
	 */
	public boolean isMediarunning() {
		return mediarunning;
	}

	/**
	 * @param mediarunning the mediarunning to set
	 */
	public void setMediarunning(boolean mediarunning) {
		this.mediarunning = mediarunning;
	}

	/**
	 * @return the mediastop
	 */
	public boolean isMediastop() {
		return mediastop;
	}

	/**
	 * @param mediastop the mediastop to set
	 */
	public void setMediastop(boolean mediastop) {
		this.mediastop = mediastop;
		// Keeps the two flags opposite. Call setMediarunning afterwards only if they must differ
		// from that.
		this.mediarunning = !mediastop;
	}

	/**
	 * @return the fmrunning
	 */
	public boolean isFmrunning() {
		return fmrunning;
	}

	/**
	 * @param fmrunning the fmrunning to set
	 */
	public void setFmrunning(boolean fmrunning) {
		this.fmrunning = fmrunning;
	}

	/**
	 * @return the fmstop
	 */
	public boolean isFmstop() {
		return fmstop;
	}

	/**
	 * @param fmstop the fmstop to set
	 */
	public void setFmstop(boolean fmstop) {
		this.fmstop = fmstop;
		// Same rule as setMediastop: fmrunning always ends up as !fmstop.
		this.fmrunning = !fmstop;
	}

	/**
	 * @return the lastffmpeg
	 */
	public long getLastffmpeg() {
		return lastffmpeg;
	}

	/**
	 * @param lastffmpeg the lastffmpeg to set
	 */
	public void setLastffmpeg(long lastffmpeg) {
		this.lastffmpeg = lastffmpeg;
	}

	/**
	 * @return the ffmpegRunning
	 */
	public boolean isFfmpegRunning() {
		return ffmpegRunning;
	}

	/**
	 * @param ffmpegRunning the ffmpegRunning to set
	 */
	public void setFfmpegRunning(boolean ffmpegRunning) {
		this.ffmpegRunning = ffmpegRunning;
	}

	/**
	 * @return the ffmpegKill
	 */
	public boolean isFfmpegKill() {
		return ffmpegKill;
	}

	/**
	 * @param ffmpegKill the ffmpegKill to set
	 */
	public void setFfmpegKill(boolean ffmpegKill) {
		this.ffmpegKill = ffmpegKill;
	}

	/**
	 * @return the ffmpegRetry
	 */
	public int getFfmpegRetry() {
		return ffmpegRetry;
	}

	/**
	 * @param ffmpegRetry the ffmpegRetry to set
	 */
	public void setFfmpegRetry(int ffmpegRetry) {
		this.ffmpegRetry = ffmpegRetry;
	}
	
	/**
	 * Not a pure getter; it counts. While ffmpegKill is set, calls return true five times
	 * (ffmpegRetry 1..5). The sixth returns false and resets the count to 0.
	 */
	public boolean isFfmpegKillRetry(){
		boolean result = false;
		if (ffmpegKill && ffmpegRetry < MAX_FFMPEG_RETRY) {
			if (ffmpegRetry < MAX_FFMPEG_RETRY){
				ffmpegRetry++;
			}
			result = true;
		} else {
			ffmpegRetry = 0;
		}
		
		return result;
	}
	
	/**
	 * True only while ffmpeg is running, fewer than five retries are used and lastffmpeg is under
	 * 50000 ms (50 s) old. Every false result resets ffmpegRetry. With lastffmpeg still 0 the age
	 * is huge, so the result is false.
	 */
	public boolean isFfmpegRetry(){
		boolean result = false;
		if (ffmpegRunning && ffmpegRetry < MAX_FFMPEG_RETRY && 
				(Calendar.getInstance().getTimeInMillis() - lastffmpeg) < 50000) {
			if (ffmpegRetry < MAX_FFMPEG_RETRY){
				ffmpegRetry++;
			}
			result = true;
		} else {
			ffmpegRetry = 0;
		}
		
		return result;
	}

	/**
	 * @return the lastStationSync
	 */
	public long getLastStationSync() {
		return lastStationSync;
	}

	/**
	 * @param lastStationSync the lastStationSync to set
	 */
	public void setLastStationSync(long lastStationSync) {
		this.lastStationSync = lastStationSync;
	}

	/**
	 * @return the ffmpegUrl
	 */
	public String getFfmpegUrl() {
		return ffmpegUrl;
	}

	/**
	 * @param ffmpegUrl the ffmpegUrl to set
	 */
	public void setFfmpegUrl(String ffmpegUrl) {
		this.ffmpegUrl = ffmpegUrl;
	}
	
	/**
	 * True up to and including 120000 ms (2 min) after lastStationSync. The initial 0 gives false.
	 * A lastStationSync in the future gives a negative age, so also true.
	 */
	public boolean isStationSyncLock(){
		return (Calendar.getInstance().getTimeInMillis() - lastStationSync) <= 120000;
	}

	/**
	 * @return the sleepsave
	 */
	public boolean isSleepsave() {
		return sleepsave;
	}

	/**
	 * @param sleepsave the sleepsave to set
	 */
	public void setSleepsave(boolean sleepsave) {
		this.sleepsave = sleepsave;
	}

	
	/**
	 * A new Gson instance is built on every call.
	 */
	public String toJson(){
		Gson gson = new Gson();
		
		return gson.toJson(this);
	}

}
