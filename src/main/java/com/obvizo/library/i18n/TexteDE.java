/*
 * Returns the entry's getDeutsch text, or getEnglisch when that text is empty.
 */
package com.obvizo.library.i18n;

public class TexteDE extends Texte {

	@Override
	public String get(T textEntry) {
		String result = textEntry.getDeutsch();
		if ("".equals(result)) {
			result = textEntry.getEnglisch();
		}
		return result;
	}
}
