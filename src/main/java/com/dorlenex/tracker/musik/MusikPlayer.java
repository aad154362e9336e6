package com.dorlenex.tracker.musik;

import com.dorlenex.tracker.media.VideoViewDemo;

/**
 * Plays the "mediaurl" extra (an http mp3) with the VideoView player.
 */
public class MusikPlayer extends VideoViewDemo {
}
