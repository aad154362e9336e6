/*
 * Turns text into a hex string and back through one shared instance: encrypt runs the UTF-8 bytes
 * through CryptAlt.encode and hex-encodes them, and decrypt parses the hex and runs
 * CryptAlt.decode. init replaces the CryptAlt, and FMStation.toPlainUrl calls it before each
 * decrypt.
 */
package com.dorlenex.tracker.crypt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Encrypts station URLs for storage. The text's UTF-8 bytes run through the CryptAlt keystream
 * and the result is written as lower-case hex, so it contains no quote and the same text always
 * gives the same result.
 */
public class Crypt {

	private static Crypt instance;

	private CryptAlt cryptAlt;

	private Crypt() {
		init();
	}

	public static synchronized Crypt getInstance() {
		if (instance == null) {
			instance = new Crypt();
		}
		return instance;
	}

	public void init() {
		cryptAlt = new CryptAlt();
	}

	public String encrypt(String text) {
		if (text == null) {
			// Null gives an empty string rather than an exception, and decrypt does the same.
			return "";
		}
		byte[] input = text.getBytes(StandardCharsets.UTF_8);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			cryptAlt.encode(new ByteArrayInputStream(input), bos, input.length);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		StringBuilder sb = new StringBuilder();
		for (byte b : bos.toByteArray()) {
			// The mask undoes sign extension: byte -93 (0xa3) gives digits a and 3, so each byte
			// becomes exactly two characters.
			sb.append(Character.forDigit((b >> 4) & 0xf, 16));
			sb.append(Character.forDigit(b & 0xf, 16));
		}
		return sb.toString();
	}

	public String decrypt(String text) {
		if (text == null) {
			return "";
		}
		if (text.length() % 2 != 0) {
			throw new IllegalArgumentException("not an encrypted text");
		}
		byte[] input = new byte[text.length() / 2];
		for (int i = 0; i < input.length; i++) {
			int high = Character.digit(text.charAt(2 * i), 16);
			int low = Character.digit(text.charAt(2 * i + 1), 16);
			// Character.digit also accepts upper-case hex digits and returns -1 for anything else,
			// which is rejected here.
			if (high < 0 || low < 0) {
				throw new IllegalArgumentException("not an encrypted text");
			}
			input[i] = (byte) ((high << 4) | low);
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			cryptAlt.decode(new ByteArrayInputStream(input), bos, input.length);
		} catch (Exception e) {
			// Failures from CryptAlt come out as an unchecked exception that wraps the cause.
			throw new IllegalStateException(e);
		}
		return new String(bos.toByteArray(), StandardCharsets.UTF_8);
	}
}
