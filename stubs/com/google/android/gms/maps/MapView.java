// Stand-in for the Google Maps Android API v2 view com.google.android.gms.maps.MapView (not served here).
// A plain FrameLayout that draws no map; getMap() hands back the GoogleMap that keeps what it is given.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

	private GoogleMap map;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void onCreate(Bundle savedInstanceState) {
		if (map == null) {
			map = new GoogleMap();
			map.setSize(getWidth(), getHeight());
		}
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}

	public void onLowMemory() {
	}

	/** The map, or null before onCreate. */
	public GoogleMap getMap() {
		return map;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (map != null) {
			map.setSize(w, h);
		}
	}
}
