// Stand-in for the Google Maps Android API v2 class com.google.android.gms.maps.CameraUpdate (not served here).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/**
 * A change of the camera, applied by GoogleMap to its current position and view size.
 */
public final class CameraUpdate {

	interface Change {
		CameraPosition apply(CameraPosition current, int width, int height);
	}

	private final Change change;

	CameraUpdate(Change change) {
		this.change = change;
	}

	CameraPosition apply(CameraPosition current, int width, int height) {
		return change.apply(current, width, height);
	}
}
