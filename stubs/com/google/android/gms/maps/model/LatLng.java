// Stand-in for the Google Maps Android API v2 class com.google.android.gms.maps.model.LatLng (not served here).
package com.google.android.gms.maps.model;

public final class LatLng {

	public final double latitude;
	public final double longitude;

	/** Like the library, clamps the latitude to -90..90 and wraps the longitude into -180..180. */
	public LatLng(double latitude, double longitude) {
		if (-180 <= longitude && longitude < 180) {
			this.longitude = longitude;
		} else {
			this.longitude = ((longitude - 180) % 360 + 360) % 360 - 180;
		}
		this.latitude = Math.max(-90, Math.min(90, latitude));
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof LatLng)) {
			return false;
		}
		LatLng other = (LatLng) o;
		return Double.doubleToLongBits(latitude) == Double.doubleToLongBits(other.latitude)
				&& Double.doubleToLongBits(longitude) == Double.doubleToLongBits(other.longitude);
	}

	@Override
	public int hashCode() {
		long bits = Double.doubleToLongBits(latitude) * 31 + Double.doubleToLongBits(longitude);
		return (int) (bits ^ (bits >>> 32));
	}

	@Override
	public String toString() {
		return "lat/lng: (" + latitude + "," + longitude + ")";
	}
}
