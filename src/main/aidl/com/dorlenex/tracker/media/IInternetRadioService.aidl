package com.dorlenex.tracker.media;

interface IInternetRadioService {
	void start(String cacheDir, int maxCacheInMB, boolean isLinkCheck);
	void startSchedule(String cacheDir, int maxCacheInMB);
	void stop();
	void recordingMode(boolean activate);
	boolean isRecordingMode();
	boolean isPlaying();
	void save(String file);
	boolean isStartBuffering();
	boolean isCorruptStream();
	boolean isLinkCheck();
	int getCurrentPosition();
	int getProgress();
	int getKbRead();
	String getPlaylistUrl();
	String getTitle();
	boolean isStopped();
	void setProgress(int progress);
	void startAfterPause();
	boolean pause();
}
