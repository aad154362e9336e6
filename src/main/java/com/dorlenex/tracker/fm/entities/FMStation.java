package com.dorlenex.tracker.fm.entities;

import com.dorlenex.tracker.crypt.Crypt;

/**
 * A station of the directory. The server sends it as JSON, so the field names are the JSON keys.
 * The url is kept encrypted; getDecrUrl gives the plain stream URL. Country and format are kept as
 * sent (ISO code, format name) and read back as enums: an unknown country is OTH, a missing format
 * is MP3.
 */
public class FMStation extends SyncDB implements Comparable<FMStation> {
	private int id;
	private String url = "";
	private String name = "";
	private String description = "";
	private String keywords = "";
	private String genre = "";
	private String home = "";
	private String program = "";
	private String country = "";
	private String format = StreamFormat.MP3.name();

	public FMStation() {
		super();
	}

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	/** The plain URL. Lists filled from the server's station ids (related, by country) hold it plain already. */
	public String getDecrUrl() {
		return toPlainUrl(url);
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getKeywords() {
		return keywords;
	}
	public void setKeywords(String keywords) {
		this.keywords = keywords;
	}
	public String getGenre() {
		return genre;
	}
	public void setGenre(String genre) {
		this.genre = genre;
	}
	public String getHome() {
		return home;
	}
	public void setHome(String home) {
		this.home = home;
	}
	public String getProgram() {
		return program;
	}
	public void setProgram(String program) {
		this.program = program;
	}
	public Country getCountry() {
		return toCountry(country);
	}
	public void setCountry(String country) {
		this.country = country;
	}
	public StreamFormat getFormat() {
		if (format == null || format.length() == 0) {
			return StreamFormat.MP3;
		}
		try {
			return StreamFormat.valueOf(format);
		} catch (IllegalArgumentException e) {
			return StreamFormat.OTH;
		}
	}
	public void setFormat(String format) {
		this.format = format;
	}
	public void setFormat(StreamFormat format) {
		this.format = format.name();
	}

	/** A URL as stored, plain: an encrypted one is decrypted, a plain one (with "://") kept. */
	static String toPlainUrl(String url) {
		if (url.contains("://")) {
			return url;
		}
		Crypt crypt = Crypt.getInstance();
		crypt.init();
		return crypt.decrypt(url);
	}

	/**
	 * The country for an ISO code; null, empty or unknown codes give OTH.
	 */
	static Country toCountry(String iso) {
		if (iso != null) {
			for (Country c : Country.values()) {
				if (c.name().equals(iso)) {
					return c;
				}
			}
		}
		return Country.OTH;
	}

	@Override
	public int compareTo(FMStation another) {
		return name.compareToIgnoreCase(another.getName());
	}
}
