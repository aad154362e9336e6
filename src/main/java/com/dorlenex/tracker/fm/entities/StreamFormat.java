/*
 * Plain list of stream format constants, with no attached data.
 */
package com.dorlenex.tracker.fm.entities;

public enum StreamFormat {MP3, WMA, AAC, OGG, RAM, TV, OTH}
