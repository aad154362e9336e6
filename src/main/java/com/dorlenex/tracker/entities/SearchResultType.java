/*
 * Search result categories: ALL alongside media, folder, radio and playlist.
 */
package com.dorlenex.tracker.entities;

public enum SearchResultType {ALL, MEDIA, MEDIA_FOLDER, RADIO, PLAYLIST}
