package com.dorlenex.tracker.fm.entities;

/**
 * A station in a radio playlist or in the play history, with the station's country.
 */
public class FMPlaylistEntry {
	private int id;
	private String name = "";
	private String url = "";
	private String country = "";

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
	/**
	 * The plain URL. Playlist entries and the last-played list hold it plain already, the
	 * most-played list holds it encrypted.
	 */
	public String getDecrUrl() {
		return FMStation.toPlainUrl(url);
	}
	public Country getCountry() {
		return FMStation.toCountry(country);
	}
	public void setCountry(String country) {
		this.country = country;
	}
}
