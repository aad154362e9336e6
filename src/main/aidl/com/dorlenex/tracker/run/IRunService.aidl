package com.dorlenex.tracker.run;

interface IRunService {
	void start(long speakIntervall);
	void stop();
	void setSpeakIntervall(long speakIntervall);
}
