package com.dorlenex.tracker.media;

interface IPlayerService {
	void setUrls(in List<String> urls, int index);
	List<String> getUrls();
	String getCurrentUrl();
	boolean isStopped();
	void current(boolean replay);
	void prev();
	void next();
	void pauseStart();
	void stop();
	void stopPlayer();
	void resume();
	void forward();
	void rewind();
	boolean isPlaying();
	int getDuration();
	int getCurrentPosition();
	void seekTo(int position);
	boolean isPlayerNull();
	boolean isVideo();
}
