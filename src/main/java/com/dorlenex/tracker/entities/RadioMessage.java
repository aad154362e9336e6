/*
 * Seven message constants for list display, playback, home and sync.
 */
package com.dorlenex.tracker.entities;

public enum RadioMessage {
	SHOW_RADIOLIST,
	SHOW_MEDIALIST,
	PLAY_RADIO,
	PLAY_MEDIA,
	SHOW_HOME,
	PUBLICRUNSYNC,
	PUBLICRUNENTRYSYNC
	}
