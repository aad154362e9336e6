package com.dorlenex.tracker.crypt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Algorithmus zum Ver- und Entschlüsseln von Strings 
 */
public class CryptAlt {
	
	/** Array welches zum Verschlüsseln genutzt wird */
	private int[] keyArray;
	
	/** Der Anfangswert für den Algorithmus */
	private int initialKeyValue			= 0x2d;
	
	/** Standard Länge, wenn keine Stream-Länge übergeben wurde */
	private int defaultStreamLength  	= 0x1af2; //6898
	
	/** Multiplikator für die Interne Berechnung des EncodeKeys */
	private int multiplicator			= 0x1a7; //423
	
	/**
	 * Konstruktor
	 */
	public CryptAlt(){
		//Werte für das Standard KeyArray (Platzhalter)
		keyArray = new int[] {0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 
				0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0 };
	}
	
	/**
	 * Konstruktor mit eigenem Key-Array
	 * 
	 * @param customKeyArray
	 */
	public CryptAlt(int[] customKeyArray){
		keyArray = customKeyArray;
	}
	
	/**
	 * Verschlüsselt den InputStream mit der übergebenen Stream-Länge und schreibt 
	 * das Ergebnis in den OutputStream
	 * 
	 * @param input
	 * @param output
	 * @param streamLength
	 * @throws Exception
	 */
	public void encode(InputStream input, OutputStream output, int streamLength) throws Exception{
		if(input != null){
			int keyArrayLength = keyArray.length;
			int keyValue = initialKeyValue * streamLength;
			int counter = 0;
			int keyPointer = 0;
			int keyPart = 0;
			
			while(true){
				int charPart = input.read();
				if(charPart == -1) break;
				
				keyPart = (Math.abs((keyArray[keyPointer] * keyValue + (counter+1) * streamLength * multiplicator) % 255));
				int encodeByte =  (charPart ^ keyPart);
				int encodeBytevalidate =  (charPart ^ keyPart);
				
				// die entschlüsselte Zeichenposition muss wieder unser Eingangsbyte liefern
				int tmpbyte = encodeBytevalidate ^ keyPart;
				if(!(tmpbyte == charPart)) {
					System.out.println("keyvalue" + keyValue);
					System.out.println("keypart" + keyPart);
					System.out.println("charpart" + charPart);
					System.out.println("encodebyte" + encodeByte);
					System.out.println("encodetmpbyte" + encodeBytevalidate);
					System.out.println("tmpbyte" + tmpbyte);
				}
				
				
				output.write((byte) encodeByte);
				
				if(charPart == 0x00 && keyPart == 0x00){
					keyValue = 1;
				}
				else if(charPart == 0x00){
					keyValue = keyPart;
				}
				else if(keyPart == 0x00){
					keyValue = charPart;	
				}
				else{
					keyValue = keyPart * charPart;	
				}
				
				if(keyPointer < keyArrayLength-1){
					keyPointer++;
				}
				else{
					keyPointer = 0;
				}
				
				counter++;
			}
			
		}	
	}
	
	/**
	 * Verschlüsselt den InputStream und schreibt das Ergebnis in den OutputStream
	 * 
	 * @param input die zu verschlüsselten Daten als eingehender Stream
	 * @param output der Stream, in den das Ergebis geschrieben wird
	 */
	public void encode(InputStream input, OutputStream output)throws Exception {
		encode(input, output, defaultStreamLength);
	}
	
	/**
	 * Verschlüsselt einen String mit seiner Byte-Länge als Stream-Länge
	 * 
	 * @param input der zu verschlüsselnde String
	 */
	public String encode(String input) throws Exception{
		byte[] returnArray = null;
		
		if(input != null && !input.equals("")){
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ByteArrayInputStream bis = new ByteArrayInputStream(input.getBytes());
			encode(bis, bos, input.getBytes().length);
			returnArray = bos.toByteArray();
			bis.close();
			bos.close();
		}
		
		if(returnArray == null) return "";
		return new String(returnArray);
	}
	
	/**
	 * Entschlüsselt den InputStream mit der übergebenen Stream-Länge und schreibt 
	 * das Ergebnis in den OutputStream
	 * 
	 * @param input
	 * @param output
	 * @param streamLength
	 * @throws Exception
	 */
	public void decode(InputStream input, OutputStream output, int streamLength) throws Exception{
		if(input != null){
			int keyArrayLength = keyArray.length;
			int keyValue = initialKeyValue * streamLength;
			int counter = 0;
			int keyPointer = 0;
			int keyPart = 0;
			
			while(true){
				int charPart = input.read();
				if(charPart == -1) break;
				
				keyPart = (Math.abs((keyArray[keyPointer] * keyValue + (counter+1) * streamLength * multiplicator) % 255));
				int decodeByte =  (charPart ^ keyPart);
				
				output.write((byte) decodeByte);
				
				int keyvalue = keyPart * decodeByte;
				if (decodeByte != 0x00) {
					keyvalue = keyPart * decodeByte;
				}
				
				if(decodeByte == 0x00 && keyPart == 0x00){
					keyValue = 1;
				}
				else if(decodeByte == 0x00){
					keyValue = keyPart;
				}
				else if(keyPart == 0x00){
					keyValue = decodeByte;	
				}
				else{
					keyValue = keyPart * decodeByte;	
				}
				
				if(keyPointer < keyArrayLength-1){
					keyPointer++;
				}
				else{
					keyPointer = 0;
				}
				
				counter++;
			}
			
		}	
	}
	
	/**
	 * Entschlüsselt den InputStream und schreibt das Ergebnis in den OutputStream
	 * 
	 * @param input die zu entschlüsselten Daten als eingehender Stream
	 * @param output der Stream, in den das Ergebis geschrieben wird
	 */
	public void decode(InputStream input, OutputStream output) throws Exception{
		decode(input, output, defaultStreamLength);
	}
	
	/**
	 * Entschlüsselt ein Array mit seiner Länge als Stream-Länge
	 * 
	 * @param input das zu entschlüsselnde Array
	 */
	public String decode(byte[] input){
		String decodeString = "";
		
		if(input != null){
			try {
				if(input.length != 0){
					ByteArrayInputStream bis = new ByteArrayInputStream(input);
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					decode(bis, bos, input.length);
					decodeString = bos.toString();
					bis.close();
					bos.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return decodeString;
	}
	
	/**
	 * Entschlüsselt einen String mit seiner Byte-Länge als Stream-Länge
	 * 
	 * @param input der Zu entschlüsselden String
	 */
	public String decode(String input){		
		return decode(input.getBytes());
	}
}
