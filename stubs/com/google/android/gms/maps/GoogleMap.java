// Stand-in for the Google Maps Android API v2 class com.google.android.gms.maps.GoogleMap (not served here).
// It renders nothing; it keeps what it is given so that it can be read back.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {

	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;
	public static final int MAP_TYPE_TERRAIN = 3;
	public static final int MAP_TYPE_HYBRID = 4;

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnMarkerDragListener {
		void onMarkerDragStart(Marker marker);

		void onMarkerDrag(Marker marker);

		void onMarkerDragEnd(Marker marker);
	}

	private final Handler handler = new Handler(Looper.getMainLooper());

	private int mapType = MAP_TYPE_NORMAL;
	private final List<Marker> markers = new ArrayList<Marker>();
	private final List<Polyline> polylines = new ArrayList<Polyline>();
	private CameraPosition cameraPosition = CameraPosition.fromLatLngZoom(new LatLng(0, 0), 2);
	private int width;
	private int height;

	private OnCameraChangeListener onCameraChangeListener;
	private OnMarkerClickListener onMarkerClickListener;
	private OnMapClickListener onMapClickListener;
	private OnMarkerDragListener onMarkerDragListener;

	GoogleMap() {
	}

	public void setMapType(int type) {
		mapType = type;
	}

	public int getMapType() {
		return mapType;
	}

	public void clear() {
		markers.clear();
		polylines.clear();
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		markers.add(marker);
		return marker;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(options);
		polylines.add(polyline);
		return polyline;
	}

	/** The markers added since the last clear(), in order. */
	public List<Marker> getMarkers() {
		return Collections.unmodifiableList(markers);
	}

	/** The polylines added since the last clear(), in order. */
	public List<Polyline> getPolylines() {
		return Collections.unmodifiableList(polylines);
	}

	public void moveCamera(CameraUpdate update) {
		cameraPosition = update.apply(cameraPosition, width, height);
		cameraChanged();
	}

	/** Nothing is drawn, so the animation ends at once in the new position. */
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public CameraPosition getCameraPosition() {
		return cameraPosition;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		onCameraChangeListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		onMarkerClickListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		onMapClickListener = listener;
	}

	public void setOnMarkerDragListener(OnMarkerDragListener listener) {
		onMarkerDragListener = listener;
	}

	public OnCameraChangeListener getOnCameraChangeListener() {
		return onCameraChangeListener;
	}

	public OnMarkerClickListener getOnMarkerClickListener() {
		return onMarkerClickListener;
	}

	public OnMapClickListener getOnMapClickListener() {
		return onMapClickListener;
	}

	public OnMarkerDragListener getOnMarkerDragListener() {
		return onMarkerDragListener;
	}

	/** Called by MapView when its size changes: the map's first layout counts as a camera change. */
	void setSize(int width, int height) {
		this.width = width;
		this.height = height;
		if (width > 0 && height > 0) {
			cameraChanged();
		}
	}

	/**
	 * As in the library, the camera listener hears of a change afterwards on the main thread,
	 * with the listener set at that time.
	 */
	private void cameraChanged() {
		handler.post(new Runnable() {
			public void run() {
				OnCameraChangeListener listener = onCameraChangeListener;
				if (listener != null) {
					listener.onCameraChange(cameraPosition);
				}
			}
		});
	}
}
