package com.dorlenex.tracker.crypt;

import java.security.DigestException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class MDCrypt {

	public final static int HEX = 1;
	public final static int INT = 2;
	
	//Einzustellende Parameter
	private String keyString	= "dummykey";
	private String algorithm    = "MD5";
	private int minutenIntervall = 30; //in Minuten
	private String datumsformat = "yyyy.MM.dd-HH:mm";
	private int encoding		= MDCrypt.HEX; 
	
	
	//interne Variablen
	final char digits[] ={'0', '1', '2', '3', '4', '5', '6', '7','8', '9', 'a', 'b', 
							'c', 'd', 'e', 'f'};
	
	/**
	 * Default-Konstruktor
	 */
	public MDCrypt() {
		super();
	}
	
	/**
	 * @param inencoding
	 */
	public MDCrypt(int inencoding){
		super();
		encoding = inencoding;
	}

	/**
	 * @param key
	 */
	public MDCrypt(String key) {
		super();
		keyString = key;
	}
	
	public MDCrypt(String key, int inencoding){
		super();
		keyString = key;
		encoding = inencoding;
	}
	

	/**
	 * Einstellen des Verschlüsselungsalgorithmus
	 * @param inAlgorithm
	 */
	public void setAlgorithm(String inAlgorithm){
		algorithm = inAlgorithm;
	}
	
	/**
	 * Einstellen des Zeitintervalls
	 * @param inminutenIntervall
	 */
	public void setMinutenIntervall(int inminutenIntervall){
		minutenIntervall = inminutenIntervall;
	}
	
	/**
	 * Erzeugt den Kryptostring mit dem übergebenen Schlüssel ohne Datum
	 * @return
	 * @throws NoSuchAlgorithmException
	 * @throws DigestException
	 */
	private String crypt() throws NoSuchAlgorithmException, DigestException{
		return(crypt(keyString));
	}
	
	/**
	 * Erzeugt den Kryptostring mit dem übergebenen Schlüssel ohne Datum. 
	 * Als parameter wird der Schlüssel zusätzlich zum KeyString übergeben 
	 * @param addString
	 * @return
	 * @throws NoSuchAlgorithmException
	 * @throws DigestException
	 */
	public String crypt(String addString) throws NoSuchAlgorithmException, DigestException{
		String cryptString;
		cryptString = keyString + addString;
		
		MessageDigest md = MessageDigest.getInstance(algorithm);
		byte[] keyArray = cryptString.getBytes();
		md.update(keyArray);
		byte[] cryptArray = md.digest();
		
		return encoding == MDCrypt.HEX ? hexEncode(cryptArray) : intEncode(cryptArray);
	}

	/**
	 * Erzeugt den Kryptostring mit dem übergebenen Schlüssel mit Datum
	 * @return
	 * @throws NoSuchAlgorithmException
	 * @throws DigestException
	 */
	public String crypt(Calendar inDatum) throws NoSuchAlgorithmException, DigestException{
		Calendar datum = (Calendar) inDatum.clone();
		int min = datum.get(Calendar.MINUTE);
		min = min - (min % minutenIntervall);
		datum.set(Calendar.MINUTE, min);
		
		SimpleDateFormat formatter = new SimpleDateFormat(datumsformat);
		return(crypt(formatter.format(datum.getTime())));
	}
	
	/**
	 * Erzeugt den Kryptostring mit dem übergebenen Schlüssel mit Datum
	 * @return
	 * @throws NoSuchAlgorithmException
	 * @throws DigestException
	 */
	public String crypt(Calendar inDatum, String addString) throws NoSuchAlgorithmException, DigestException{
		Calendar datum = (Calendar) inDatum.clone();
		int min = datum.get(Calendar.MINUTE);
		min = min - (min % minutenIntervall);
		datum.set(Calendar.MINUTE, min);
		
		SimpleDateFormat formatter = new SimpleDateFormat(datumsformat);
		String cryptString = addString + formatter.format(datum.getTime());
		return(crypt(cryptString));
	}
	
	/**
	 * Prüfung, ob der Kryptostring gültig ist
	 * @param cryptString
	 * @return
	 * @throws NoSuchAlgorithmException
	 * @throws DigestException
	 */
	public boolean isValidCrypt(String cryptString,  TimeZone tz) throws Exception{
		boolean returnValue = false;
		Calendar datum = Calendar.getInstance();		
		if(tz != null) datum.setTimeZone(tz);

		if(cryptString != null && !cryptString.equals("")){
			int min = datum.get(Calendar.MINUTE);
			min = min - (min % minutenIntervall);
			datum.set(Calendar.MINUTE, min);
			
			String compareCrypt = crypt(datum);
			if(cryptString.equals(compareCrypt)){
				returnValue = true;
			}
			else{
				datum.add(Calendar.MINUTE, -minutenIntervall);
				String compareCrypt1 = crypt(datum);
				if(cryptString.equals(compareCrypt1)){
					returnValue = true;
				}
				else{
					datum.add(Calendar.MINUTE, minutenIntervall);		
					datum.add(Calendar.MINUTE, minutenIntervall);
					compareCrypt1 = crypt(datum);
					if(cryptString.equals(compareCrypt1)){
						returnValue = true;
					}					
				}
			}
		}
		
		return returnValue;	
	}
	
	/**
	 * Prüfung, ob der Kryptostring gültig ist
	 * @param cryptString
	 * @return
	 * @throws NoSuchAlgorithmException
	 * @throws DigestException
	 */
	public boolean isValidCrypt(String cryptString, String addString,  TimeZone tz) throws Exception{
		boolean returnValue = false;
		Calendar datum = Calendar.getInstance();		
		if(tz != null) datum.setTimeZone(tz);

		SimpleDateFormat formatter = new SimpleDateFormat(datumsformat);
		
		if(cryptString != null && !cryptString.equals("")
				&& addString != null && !addString.equals("")){
			int min = datum.get(Calendar.MINUTE);
			min = min - (min % minutenIntervall);
			datum.set(Calendar.MINUTE, min);
			
			String compareCrypt = crypt(datum, addString);
			if(cryptString.equals(compareCrypt)){
				returnValue = true;
			}
			else{
				datum.add(Calendar.MINUTE, -minutenIntervall);				
				String compareCrypt1 = crypt(datum, addString);
				if(cryptString.equals(compareCrypt1)){
					returnValue = true;
				}
				else{
					datum.add(Calendar.MINUTE, minutenIntervall);		
					datum.add(Calendar.MINUTE, minutenIntervall);
					compareCrypt1 = crypt(datum, addString);
					if(cryptString.equals(compareCrypt1)){
						returnValue = true;
					}					
				}
			}
		}
		
		return returnValue;	
	}

	/*
	 * Konvertieren des Byte Arrays in einen String
	 */
	public final String intEncode(byte[] bytes)
    {
		StringBuffer outString = new StringBuffer();
		for(int i=0; i<bytes.length; i++){
			outString.append(Byte.toString(bytes[i]));
		}
        return outString.toString();
    }
	
	/*
	 * Konvertieren des Byte Arrays in einen String
	 */
	public final String hexEncode(byte[] bytes)
    {
		// new StringBuffer with bytes.length * 2 characters inital capacity
        StringBuffer outString = new StringBuffer(bytes.length * 2);
		// for all the bytes
        for(int i = 0; i < bytes.length; i++)
        {
            int b = bytes[i];
			// get the upper nibble
            outString.append(digits[(b & 0xf0) >> 4]);
			// get the lower nibble
            outString.append(digits[b & 0xf]);
        }
        return outString.toString();
    }

	}
