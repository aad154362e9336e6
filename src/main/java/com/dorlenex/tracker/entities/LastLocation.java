package com.dorlenex.tracker.entities;

import android.location.Location;

import com.obvizo.library.i18n.T;
import com.obvizo.library.i18n.Texte;
import com.google.gson.Gson;

import java.util.Calendar;
import java.util.Date;

public class LastLocation {
	
	public enum Status {
		AUTO,
		AUTOFAILED,
		MANUAL,
		MANUALCHECKED,
		MANUALFAILED}
	
	public enum Provider {GPS, NETWORK, UNKNOWN}
	
	private double longitude;
	private double latitude;
	private float accuracy;
	private float hwSpeed;
	private Date datum;
	private Status status;
	private boolean newLocation;
	private String locationString;
	private Date parkDate;
	private Provider provider;

	/**
	 * @param longitude
	 * @param latitude
	 * @param accouracy
	 * @param datum
	 * @param newLocation
	 * @param status
	 * @param locationString
	 */
	public LastLocation(double longitude, double latitude, float accouracy,
			Date datum, boolean newLocation, Status status,
			String locationString, Date parkDate, Provider provider, float hwSpeed) {
		super();
		this.longitude = longitude;
		this.latitude = latitude;
		this.accuracy = accouracy;
		this.datum = datum;
		this.newLocation = newLocation;
		this.status = status;
		this.locationString = locationString;
		this.parkDate = parkDate;
		this.provider = provider;
		this.hwSpeed = hwSpeed;
	}

	/**
	 * @return the longitude
	 */
	public double getLongitude() {
		return longitude;
	}

	/**
	 * @param longitude
	 *            the longitude to set
	 */
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	/**
	 * @return the latitude
	 */
	public double getLatitude() {
		return latitude;
	}

	/**
	 * @param latitude
	 *            the latitude to set
	 */
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	/**
	 * @return the accuracy
	 */
	public float getAccuracy() {
		return accuracy;
	}

	/**
	 * @param accuracy
	 *            the accuracy to set
	 */
	public void setAccuracy(float accuracy) {
		this.accuracy = accuracy;
	}

	/**
	 * @return the datum
	 */
	public Date getDatum() {
		return datum;
	}

	/**
	 * @param datum
	 *            the datum to set
	 */
	public void setDatum(Date datum) {
		this.datum = datum;
	}

	/**
	 * @return the newLocation
	 */
	public boolean isNewLocation() {
		return newLocation;
	}

	/**
	 * @param newLocation
	 *            the newLocation to set
	 */
	public void setNewLocation(boolean newLocation) {
		this.newLocation = newLocation;
	}

	/**
	 * @return the status
	 */
	public Status getStatus() {
		return status;
	}

	/**
	 * @param status
	 *            the status to set
	 */
	public void setStatus(Status status) {
		this.status = status;
	}

	/**
	 * @return the locationString
	 */
	public String getLocationString() {
		return locationString;
	}

	/**
	 * @param locationString
	 *            the locationString to set
	 */
	public void setLocationString(String locationString) {
		this.locationString = locationString;
	}

	/**
	 * @return the parkDate
	 */
	public Date getParkDate() {
		return parkDate;
	}

	/**
	 * @param parkDate the parkDate to set
	 */
	public void setParkDate(Date parkDate) {
		this.parkDate = parkDate;
	}

	
	
	/**
	 * @return the provider
	 */
	public Provider getProvider() {
		return provider;
	}

	/**
	 * @param provider the provider to set
	 */
	public void setProvider(Provider provider) {
		this.provider = provider;
	}

	/**
	 * @return the hwSpeed
	 */
	public float getHwSpeed() {
		return hwSpeed;
	}

	/**
	 * @param hwSpeed the hwSpeed to set
	 */
	public void setHwSpeed(float hwSpeed) {
		this.hwSpeed = hwSpeed;
	}

	public void setLocation(Location location) {
		if(location != null){
			longitude = location.getLongitude();
			latitude  = location.getLatitude();
			accuracy  = location.getAccuracy();		
		}
	}
	
	
	public Location getLocation(){

		Location location = new Location("");
		location.setLongitude(longitude);
		location.setLatitude(latitude);
		location.setAccuracy(accuracy);
		location.setSpeed(hwSpeed);
		return location;
	}
	
	public long getRemainingMinutes(){
		long remainingMinutes = (parkDate.getTime() - Calendar.getInstance().getTimeInMillis()) / 60000l;
		
		if(remainingMinutes <= -60l){			
			if(parkDate.getTime() > 0) setParkDate(new Date(0l));
			remainingMinutes = -1000l;
		}
		
		return remainingMinutes;
	}
	
	public String getAccuracyAsMessage(Texte t){
		
		return getStatus() == LastLocation.Status.MANUAL ? t.get(T.MESSAGE_PLEASE_WAIT)
				: getStatus() == LastLocation.Status.MANUALFAILED ? t.get(T.MESSAGE_NO_RESULT) 
				: getAccuracy() > 0? "" + t.get(T.ACCURACY) +": " + Math.round(getAccuracy())+ "m" : "";		
		
	}
	
	public String toJson(){
		Gson gson = new Gson();
		String returnString = null;
		try{
			returnString = gson.toJson(this);
		}
		catch(Exception e){
			 LastLocation lastLocation =  new LastLocation(0d, 0d, 0f, new Date(0l), true, Status.AUTO, "", new Date(0l), Provider.UNKNOWN, 0f);
		     returnString =  lastLocation.toJson();
		}
	
		return returnString;
	}

	
}
