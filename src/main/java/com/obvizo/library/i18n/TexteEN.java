/*
 * Returns the entry's getEnglisch text unchanged, with no fallback.
 */
package com.obvizo.library.i18n;

public class TexteEN extends Texte {

	@Override
	public String get(T textEntry) {
		return textEntry.getEnglisch();
	}
}
