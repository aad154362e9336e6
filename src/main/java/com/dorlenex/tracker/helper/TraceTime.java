/*
 * Records the current time in milliseconds at construction and again on each log call; the text is
 * ignored.
 */
package com.dorlenex.tracker.helper;

import java.util.Calendar;

public class TraceTime {
	
	private long traceTime = 0;
	
	public TraceTime() {
		traceTime = Calendar.getInstance().getTimeInMillis();
	}
	
	public void log(String text) {
		long l = Calendar.getInstance().getTimeInMillis();
		traceTime = l;
	}
}
