/*
 * Base text lookup that returns an empty string for every entry. Subclasses override get.
 */
package com.obvizo.library.i18n;

public class Texte {
	public String get(T textEntry) {
		return "";
	}
}
