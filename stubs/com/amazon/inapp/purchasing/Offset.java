// Stand-in for the Amazon In-App Purchasing SDK (v1) class com.amazon.inapp.purchasing.Offset (not served here).
package com.amazon.inapp.purchasing;

/**
 * Where a purchase updates request starts in the user's purchase history.
 */
public final class Offset {

	public static final Offset BEGINNING = new Offset("BEGINNING");

	private final String value;

	private Offset(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
