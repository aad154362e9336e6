// Stand-in for the Google Maps Android API v2 class com.google.android.gms.maps.CameraUpdateFactory (not served here).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

	// Web Mercator: at zoom 0 the whole world is 256 pixels wide.
	private static final double WORLD_PX = 256;
	private static final float MAX_ZOOM = 21;

	private CameraUpdateFactory() {
	}

	public static CameraUpdate newLatLng(final LatLng latLng) {
		return new CameraUpdate(new CameraUpdate.Change() {
			public CameraPosition apply(CameraPosition current, int width, int height) {
				return CameraPosition.fromLatLngZoom(latLng, current.zoom);
			}
		});
	}

	public static CameraUpdate zoomTo(final float zoom) {
		return new CameraUpdate(new CameraUpdate.Change() {
			public CameraPosition apply(CameraPosition current, int width, int height) {
				return CameraPosition.fromLatLngZoom(current.target, zoom);
			}
		});
	}

	/**
	 * Centres the bounds and takes the largest zoom at which they fit into the view less the
	 * padding on each side. Like the library, it needs a laid-out map.
	 */
	public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
		return new CameraUpdate(new CameraUpdate.Change() {
			public CameraPosition apply(CameraPosition current, int width, int height) {
				if (width <= 0 || height <= 0) {
					throw new IllegalStateException("Map size can't be 0. Most likely, layout has not yet occured for the map view.");
				}
				double w = Math.max(1, width - 2 * padding);
				double h = Math.max(1, height - 2 * padding);
				double lonFraction = (bounds.northeast.longitude - bounds.southwest.longitude) / 360;
				double latFraction = (mercatorY(bounds.northeast.latitude) - mercatorY(bounds.southwest.latitude)) / (2 * Math.PI);
				double zoom = MAX_ZOOM;
				if (lonFraction > 0) {
					zoom = Math.min(zoom, log2(w / WORLD_PX / lonFraction));
				}
				if (latFraction > 0) {
					zoom = Math.min(zoom, log2(h / WORLD_PX / latFraction));
				}
				return CameraPosition.fromLatLngZoom(bounds.getCenter(), (float) Math.max(0, zoom));
			}
		});
	}

	private static double mercatorY(double latitude) {
		// Mercator ends at the latitude where the world map is square.
		double lat = Math.max(-85.05112878, Math.min(85.05112878, latitude));
		double sin = Math.sin(Math.toRadians(lat));
		return 0.5 * Math.log((1 + sin) / (1 - sin));
	}

	private static double log2(double x) {
		return Math.log(x) / Math.log(2);
	}
}
