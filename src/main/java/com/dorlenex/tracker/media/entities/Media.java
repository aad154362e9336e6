package com.dorlenex.tracker.media.entities;

import java.text.Normalizer;

public class Media {
	private int id = 0;

	private int folderid = 0;

	/**
	 * 0 for a scanned file; 1000 marks the "Edit all entries" row of the lists.
	 */
	private int type = 0;

	private String name = "";

	private String url = "";

	private String path = "";

	private String keywords = "";

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getFolderid() {
		return folderid;
	}

	public void setFolderid(int folderid) {
		this.folderid = folderid;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getKeywords() {
		return keywords;
	}

	public void setKeywords(String keywords) {
		this.keywords = keywords;
	}

	/**
	 * The text the searches match: path and name as "/"-separated segments, the name last, with
	 * the keywords after the name in the same segment. Lower-cased and normalized, so
	 * "Rock/2010" and "Song.mp3" give "rock/2010/song.mp3" and the path "<Home>" stays the
	 * prefix "<home>". Every segment but the last gives one letter of the searchletter.
	 */
	public String getSearchtext() {
		String text = "";
		if (path != null && path.length() > 0) {
			text = path + "/";
		}
		if (name != null) {
			text += name;
		}
		if (keywords != null && keywords.length() > 0) {
			// a slash in the keywords would add a segment after the name
			text += " " + keywords.replace('/', ' ');
		}
		return normalizeSearch(text.toLowerCase());
	}

	/**
	 * Folds umlauts (ä to ae, ö to oe, ü to ue, ß to ss) and drops the accents of other letters,
	 * so stored texts and search input compare alike. Expects lower-case text.
	 */
	public static String normalizeSearch(String text) {
		String s = Normalizer.normalize(text, Normalizer.Form.NFC);
		s = s.replace("ä", "ae").replace("ö", "oe").replace("ü", "ue").replace("ß", "ss");
		s = Normalizer.normalize(s, Normalizer.Form.NFD);
		return s.replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
	}

}
