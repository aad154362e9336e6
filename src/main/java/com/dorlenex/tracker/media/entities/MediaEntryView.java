package com.dorlenex.tracker.media.entities;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.dorlenex.tracker.fm.entities.Country;

/**
 * A suggestion row that carries the entry it shows, so a click can tell what was chosen.
 */
public class MediaEntryView extends TextView {
	private MediaEntry mediaEntry;

	public MediaEntryView(Context context) {
		super(context);
	}

	public MediaEntryView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MediaEntryView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MediaEntry getMediaEntry() {
		return mediaEntry;
	}

	public void setMediaEntry(MediaEntry mediaEntry) {
		this.mediaEntry = mediaEntry;
	}

	public static class MediaEntry {
		private int id = 0;

		private String text = "";

		private Country country;

		public enum EntryTyp {
			STATION,
			MEDIA_PLAYLIST,
			FOLDER,
			FILE,
			RADIO_PLAYLIST,
			MORE
		};

		private EntryTyp entryTyp;

		public int getId() {
			return id;
		}

		public void setId(int id) {
			this.id = id;
		}

		public String getText() {
			return text;
		}

		public void setText(String text) {
			this.text = text;
		}

		public Country getCountry() {
			return country;
		}

		public void setCountry(Country country) {
			this.country = country;
		}

		/**
		 * Takes the ISO code stored with a station (e.g. "DEU"); a missing or unknown code gives
		 * OTH.
		 */
		public void setCountry(String country) {
			try {
				this.country = Country.valueOf(country);
			} catch (Exception e) {
				this.country = Country.OTH;
			}
		}

		public EntryTyp getEntryTyp() {
			return entryTyp;
		}

		public void setEntryTyp(EntryTyp entryTyp) {
			this.entryTyp = entryTyp;
		}
	}

}
