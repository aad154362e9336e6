// Stand-in for the Google Maps Android API v2 class com.google.android.gms.maps.model.Marker (not served here).
package com.google.android.gms.maps.model;

public final class Marker {

	private LatLng position;
	private final BitmapDescriptor icon;
	private final boolean draggable;
	private final String snippet;

	public Marker(MarkerOptions options) {
		position = options.getPosition();
		icon = options.getIcon();
		draggable = options.isDraggable();
		snippet = options.getSnippet();
	}

	public LatLng getPosition() {
		return position;
	}

	/** Where a drag leaves the marker. */
	public void setPosition(LatLng position) {
		this.position = position;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}

	public boolean isDraggable() {
		return draggable;
	}

	public String getSnippet() {
		return snippet;
	}
}
