package com.dorlenex.tracker.media;

interface IFFMpegService {
	void start(String url, String cachefile);
	void stop();
	void restart();
	boolean isStopped();
}
