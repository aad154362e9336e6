/*
 * Adds display and integrity helpers to the stored fields of TokenDB. The two date methods print a
 * short locale date with hour and minute, or fall back to a texte entry when the date lies outside
 * a bounded range. getTokenCrypt builds a checksum from the key, name, syncid and three dates;
 * setCheckSum stores it in cs, and isValidToken recomputes it and compares, so setCheckSum must
 * run after those fields are final.
 */
package com.dorlenex.tracker.token.entities;

import android.util.Log;

import com.obvizo.library.i18n.T;
import com.obvizo.library.i18n.Texte;
import com.dorlenex.tracker.crypt.MDCrypt;

import java.security.DigestException;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Token extends TokenDB {

	/**
	 * Max dates before the calendar set to year 2998 are printed as date and time; later ones
	 * return the texte entry for T.UNLIMITED.
	 */
	public String getMaxDateAsString(Texte texte) {
		Calendar now = Calendar.getInstance();
		Calendar maxCal = Calendar.getInstance();
		maxCal.setTime(getMaxDate());
		now.set(2998, 1, 1);
		String maxDateStr;
		if (getMaxDate().before(now.getTime())) {
			DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
			maxDateStr = df.format(getMaxDate()) + " - " + maxCal.get(Calendar.HOUR_OF_DAY) + ":" + maxCal.get(Calendar.MINUTE);
		} else {
			maxDateStr = texte.get(T.UNLIMITED);
		}
		return maxDateStr;
	}
	
	/**
	 * Start dates after the epoch (new Date(0)) print as short date, " - ", hour of day and
	 * minute, for example "... - 14:30"; the epoch or earlier returns the texte entry.
	 */
	public String getStartDateAsString(Texte texte) {
		Calendar now = Calendar.getInstance();
		now.setTime(new Date(0));
		Calendar startCal = Calendar.getInstance();
		startCal.setTime(getStartDate());
		String startDateStr;
		if (getStartDate().after(now.getTime())) {
			DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
			startDateStr = df.format(getStartDate()) + " - " + startCal.get(Calendar.HOUR_OF_DAY) + ":" + startCal.get(Calendar.MINUTE);
		} else {
			startDateStr = texte.get(T.UNLIMITED);
		}
		return startDateStr;
	}
	
	public void setCheckSum() {
		setCs(getTokenCrypt());
	}

	/**
	 * Changing key, name, syncid or any of the three dates changes the input string and so the
	 * checksum; a NoSuchAlgorithmException or DigestException is logged and "" is returned.
	 */
	public String getTokenCrypt() {
		String tokenCs = "";
		MDCrypt md = new MDCrypt("MDCRYPT_SECRET");
		md.setMinutenIntervall(15);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMDDHHmm");
		try {
			String token = getKey() + getName() + getSyncid() + sdf.format(getLastupdate()) 
					+ sdf.format(getMaxDate()) + sdf.format(getStartDate());
			Calendar date = Calendar.getInstance();
			date.setTime(getLastupdate());
			tokenCs = md.crypt(date, token);
		} catch (NoSuchAlgorithmException e) {
			Log.e("error", "Fehler", e);
		} catch (DigestException e) {
			Log.e("error", "Fehler", e);
		}
		return tokenCs;
	}

	/**
	 * A null cs gives false, and so does any covered field changed since the last setCheckSum.
	 */
	public boolean isValidToken() {
		String tokenCrypt = getTokenCrypt();
		return tokenCrypt.equals(getCs());
	}
}
