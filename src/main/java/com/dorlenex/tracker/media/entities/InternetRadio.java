package com.dorlenex.tracker.media.entities;

/**
 * An own station: a name and a stream URL, stored in table internetradio.
 */
public class InternetRadio {
	private int id = 0;

	private String name = "";

	private String url = "";

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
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
}
