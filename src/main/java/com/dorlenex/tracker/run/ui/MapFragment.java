/*
 * Draws one run's recorded points on a Google map. It draws speed-coloured line segments, a
 * full-size marker at the first point and half-size markers placed by distance. onCreateView reads
 * the run id and map type from the arguments, loads the entries from RunEntryDbAdapter and calls
 * fillMap. When the run shown is the database's current run and the run state is not NONE, a
 * Handler checks every 10 seconds and redraws when a newer entry id appears. onPause drops the
 * pending check and onResume restarts it while polling is still true. Dragging a marker writes its
 * new position back to the stored entry and redraws. Tapping the map or a marker opens other
 * activities.
 */
package com.dorlenex.tracker.run.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.dorlenex.tracker.R;
import com.dorlenex.tracker.helper.RunStateHelper;
import com.dorlenex.tracker.run.db.RunEntryDbAdapter;
import com.dorlenex.tracker.run.entities.Run;
import com.dorlenex.tracker.run.entities.RunEntry;
import com.dorlenex.tracker.run.entities.RunState;

import java.util.List;

public class MapFragment extends Fragment implements GoogleMap.OnMarkerClickListener, GoogleMap.OnMapClickListener,
		GoogleMap.OnMarkerDragListener {
	private Activity activity;
	private MapView mMapView;
	private List<RunEntry> runEntryList;
	private LatLngBounds.Builder builder;
	private long runid;
	private int mapType;
	/**
	 * Only message code the handler acts on; onPause and onResume remove and re-post it by this
	 * code.
	 */
	private final int UPDATE_MAP = 1;
	private Bundle mBundle;
	private GoogleMap mMap = null;
	/**
	 * Highest entry id already drawn; the handler redraws only when the database reports a larger
	 * one.
	 */
	private long lastId = 0;
	/**
	 * Set when polling starts in onCreateView and cleared by the handler once the run state is
	 * NONE. onResume needs it because onPause removes the pending message that keeps the loop
	 * going.
	 */
	private boolean polling = false;
	
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == UPDATE_MAP) {
				try {
					RunEntryDbAdapter db = RunEntryDbAdapter.getInstance(activity);
					long aktLastId = db.getLastRunEntryId();
					// Example: lastId 40 and the database now reports 42, so lastId becomes 42,
					// the list is reloaded and the map redrawn; a report of 40 leaves the map as
					// it is.
					if (aktLastId > lastId) {
						lastId = aktLastId;
						runEntryList = db.getLastRunEntryList();
						mMap.clear();
						fillMap();
					}
				} catch (Exception e) {
					Log.e("error", "Fehler", e);
				}
				// Rescheduled outside the try, so a failed refresh does not end the 10-second
				// polling loop. Polling stops once the run state is NONE.
				if (RunStateHelper.getRunState(activity) != RunState.State.NONE) {
					mHandler.sendEmptyMessageDelayed(UPDATE_MAP, 10000);
				} else {
					polling = false;
				}
			}
		}
	};
	
	/**
	 * Arguments go into a Bundle so the fragment can be recreated by the system; onCreateView
	 * reads them back with defaults 0 and 1.
	 */
	public static MapFragment newInstance(long runid, int mapType) {
		MapFragment f = new MapFragment();

		Bundle args = new Bundle();
        args.putLong("runid", runid);
        args.putInt("maptype", mapType);
        f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View inflatedView = inflater.inflate(R.layout.fragment_maps, container, false);
		activity = getActivity();
		try {
			MapsInitializer.initialize(activity);
		} catch (GooglePlayServicesNotAvailableException e1) {
			Log.e("error", "Fehler", e1);
		}

		mMapView = (MapView) inflatedView.findViewById(R.id.map);
		// mBundle is the saved state stored by onCreate, which runs before onCreateView.
		mMapView.onCreate(mBundle);
	
		// A map kept from an earlier view creation is cleared and reused; later steps check mMap
		// for null before touching it.
		if (mMap == null) {
			mMap = ((MapView) inflatedView.findViewById(R.id.map)).getMap();
		} else {
			mMap.clear();
		}
		runid = 0;
		try {
			// getArguments() is null for a fragment built without newInstance, so the catch leaves
			// runid at 0.
			runid = getArguments().getLong("runid", 0);
		} catch (Exception e) {
			runid = 0;
		}
		
		mapType = 1;
		try {
			// Value goes straight to setMapType, where 1 is GoogleMap.MAP_TYPE_NORMAL.
			mapType = getArguments().getInt("maptype", 1);
		} catch (Exception e) {
			mapType = 1;
		}
		if (mMap != null) {
			mMap.setMapType(mapType);
		}
		
        RunEntryDbAdapter db = RunEntryDbAdapter.getInstance(activity);
        RunState.State state = RunStateHelper.getRunState(activity);
        long lastRunid = db.getRunId(true);
        
    	// A run id of 0 means "no run chosen", so the run reported by getRunId(true) is shown
    	// instead.
    	if (runid == 0) runid = lastRunid;
        // Polls only while showing that same run and a run state other than NONE. lastId is seeded
        // first so the first tick redraws only if entries were added since this load.
        if (runid == lastRunid && state != RunState.State.NONE) {
        	lastId = db.getLastRunEntryId();
        	polling = true;
        	mHandler.sendEmptyMessageDelayed(UPDATE_MAP, 10000);
        }
		runEntryList = db.getRunEntryList(runid);   
		// Closed after loading; the handler and the drag callback fetch the adapter again through
		// getInstance.
		db.close();

		ImageButton buttonDetail = (ImageButton)inflatedView.findViewById(R.id.buttonDetail);
		buttonDetail.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Without a resolved run id (0) the button does nothing.
				if (runid > 0) {
			    	Intent i = new Intent(activity, RunDetail.class);
			    	i.putExtra("withlastspeed", false);
			    	i.putExtra("runid", runid);
			        activity.startActivity(i);
			    }
			}
		});
		ImageButton buttonPublish = (ImageButton)inflatedView.findViewById(R.id.buttonGlobal);
		buttonPublish.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (runid > 0) {
			    	Intent i = new Intent(activity, Publish.class);
			    	i.putExtra("runid", runid);
			        activity.startActivity(i);
			    }
			}
		});
		if (mMap != null) {
			fillMap();
		}

		return inflatedView;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.mBundle = savedInstanceState;
	}

	/**
	 * Needs runEntryList and mMap to be non-null. Rebuilds every overlay and the camera bounds
	 * from runEntryList, so any caller that changes the list calls it again.
	 */
	private void fillMap() {
		float accu = 0;
		float accu1 = 0;
		for (RunEntry runEntry : runEntryList) {
			accu = accu + runEntry.getAccuracy();
			if (runEntry.getAccuracy() > 20)
				accu1 = accu1 + runEntry.getAccuracy();
		}

		this.builder = new LatLngBounds.Builder();
		// Cleared first so that redraws from the handler or a drag do not stack overlays.
		mMap.clear();
		RunEntry firstEntry = null;
		Drawable iconBig = activity.getResources().getDrawable(R.drawable.map_icon);
		BitmapDrawable bd = (BitmapDrawable) (iconBig.getCurrent());
		Bitmap b = bd.getBitmap();
		
		// The half-size copy is used for the markers after the first point; the first marker uses
		// the full bitmap.
		Bitmap bhalfsize = Bitmap.createScaledBitmap(b, b.getWidth()/2, b.getHeight()/2, false);
		BitmapDescriptor iconSmall = BitmapDescriptorFactory.fromBitmap(bhalfsize);

		LatLng position = null;
		Location location = null;
		Location oldLocation = null;

		Run run = new Run(runEntryList, activity);
		// Compared against Location.distanceTo, which returns meters. Markers are about 150 m
		// apart, or 300 m once the run distance exceeds 5000.
		int markerDistance = 150;
		if (run.getDistance() > 5000) {
			markerDistance = 300;
		} else {
			if (run.getDistance() > 5000) markerDistance = 500;
		}
		
		int counter = 0;
		for (RunEntry runEntry : runEntryList) {
			counter = counter + 1;

			if (firstEntry == null) {
				firstEntry = runEntry;

				position = new LatLng(runEntry.getLatitude(), runEntry.getLongitude());
				
		    	// Anchor starts at 0,0. On the second entry the first point lies farther than
		    	// markerDistance from it, so the anchor moves to the first point.
		    	oldLocation = new Location("");
		    	oldLocation.setLatitude(0);
		    	oldLocation.setLongitude(0);
				
		    	location = new Location("");
		    	location.setLatitude(runEntry.getLatitude());
		    	location.setLongitude(runEntry.getLongitude());
		    	
				// The snippet carries the entry id, which onMarkerDragEnd uses to look up the
				// stored entry.
				MarkerOptions marker = new MarkerOptions().position(position).icon(BitmapDescriptorFactory.fromBitmap(bd.getBitmap())).draggable(true).snippet(String.valueOf(runEntry.getId()));
				mMap.addMarker(marker);
			} else {
		    	// The anchor moves to the previous point if that point lay beyond markerDistance.
		    	// With 150 m and points at 0, 100, 200 and 300 m along a line, the point at 200 m
		    	// gets a marker and becomes the anchor on the next step. The point at 300 m is
		    	// only 100 m from it, so it is marked only because it is the last.
		    	if (location.distanceTo(oldLocation) > markerDistance) {
		    		oldLocation = location;
		    	}
				LatLng oldPosition = position;
				location = new Location("");
				location.setLatitude(runEntry.getLatitude());
				location.setLongitude(runEntry.getLongitude());
				position = new LatLng(runEntry.getLatitude(), runEntry.getLongitude());
				// Ratio of this point's speed to the run's overall speed. Example with a run speed
				// of 3.0: a point speed of 3.3 gives 1.1 (green), 2.4 gives 0.8 (amber), and 1.8
				// gives 0.6 (red).
				double prozSpeed = runEntry.getSpeed()/run.getSpeed();

				
				int color;
				// On satellite, terrain and hybrid maps every segment is red.
				if (mapType != GoogleMap.MAP_TYPE_NORMAL) {
					color = Color.RED;
				} else {
					if (prozSpeed > 1.0)
						color = Color.rgb(49, 125, 69);
					else if (prozSpeed > 0.7)
						color = Color.rgb(166, 137, 60);
					else
						color = Color.RED;
				}
				mMap.addPolyline(new PolylineOptions().add(position,oldPosition).width(5).color(color));


				// The final entry always gets a marker, whatever its distance from the anchor.
				if (location.distanceTo(oldLocation) > markerDistance || counter == runEntryList.size()) {
					
			    	MarkerOptions marker = new MarkerOptions().position(position).icon(iconSmall).draggable(true).snippet(String.valueOf(runEntry.getId()));
					mMap.addMarker(marker);
				}
			}
			this.builder.include(position);
		}
		
		// newLatLngBounds needs a laid-out map. While the view still has zero width, the fit to
		// all points with 100 px padding waits for the first camera change, and the listener then
		// removes itself.
		if (runEntryList.size() > 1) {
			mMap.setOnMarkerDragListener(this);
			if (mMapView.getWidth() == 0) {
				mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
				    @Override
				    public void onCameraChange(CameraPosition arg0) {
				    	mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 100));
						mMap.setOnCameraChangeListener(null);
				    }
				});
			}
		} else {
			// A single point is centred at zoom 15; an empty list leaves the camera untouched.
			if (firstEntry != null) {
			    CameraUpdate center=
			            CameraUpdateFactory.newLatLng(new LatLng(firstEntry.getLatitude(), firstEntry.getLongitude()));
			    CameraUpdate zoom=CameraUpdateFactory.zoomTo(15);
	
			    mMap.moveCamera(center);
			    mMap.animateCamera(zoom);	
			}
		}
		
		mMap.setOnMarkerClickListener(this);
		mMap.setOnMapClickListener(this);
	}
	@Override
	public void onResume() {
		super.onResume();
		mMapView.onResume();
		if (polling) {
			// Removes any pending message first, so that only one 10-second chain runs.
			mHandler.removeMessages(UPDATE_MAP);
			mHandler.sendEmptyMessageDelayed(UPDATE_MAP, 10000);
		}
	}

	@Override
	public void onPause() {
		mHandler.removeMessages(UPDATE_MAP);
		mMapView.onPause();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		if (mMapView != null) {
			mMapView.onDestroy();
		}
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		if (mMapView != null) {
			mMapView.onLowMemory();
		}
	}
	
	@Override
	public boolean onMarkerClick(Marker marker) {
		Intent i  = 
			    new Intent(android.content.Intent.ACTION_VIEW,
			    Uri.parse("google.streetview:cbll="+Double.toString(marker.getPosition().latitude )+","+Double.toString(marker.getPosition().longitude)+ "&cbp=1,yaw,,pitch,zoom"));
		try {
			activity.startActivity(i);
		} catch (Exception e) {
			Log.e("error", "Fehler", e);
		}
	    // Returning false keeps the map's default marker handling in addition to the street view
	    // intent.
	    return false;
	}
	
	/**
	 * Walks consecutive pairs of entries and returns the entry that ends the last segment crossed
	 * by the ray. It returns null when no segment is crossed or there are fewer than two entries.
	 */
	private RunEntry isPointInPolygon(LatLng point, List<RunEntry> vertices)  { 
		RunEntry runEntry = null; 
	    for (int j = 0; j < vertices.size()-1; j++) {
			if (rayCastIntersect(point, vertices.get(j), vertices.get(j+1))) runEntry = vertices.get(j+1); 
	    }
		return runEntry; 
	}

	// Checks whether a horizontal ray from the point crosses the segment between the two entries
	private boolean rayCastIntersect (LatLng point, RunEntry vertA, RunEntry vertB) {
		double aY = vertA.getLatitude(); 
		double bY = vertB.getLatitude(); 
		double aX = vertA.getLongitude(); 
		double bX = vertB.getLongitude(); 
		double pY = point.latitude; 
		double pX = point.longitude; 
		
		// Segments lying wholly above or below the point's latitude cannot be hit, nor can
		// segments lying wholly at smaller longitudes.
		if ((aY >pY && bY >pY) || (aY < pY && bY < pY) || (aX <pX && bX <pX)) { 
			return false; 
		} 
		
		// A segment of constant longitude would make the slope divide by zero; it counts as hit
		// when it lies east of the point.
		if (aX == bX) {
			return aX > pX;
		}
		// Finds the longitude where the segment's line reaches the point's latitude. Example:
		// A(0,0), B(2,2) and point (1, 0.5) give m=1, bee=0 and x=1, and 1 > 0.5 counts as a hit.
		double m = (aY - bY)/(aX - bX); 
		double bee = (-aX)*m + aY; 
		double x = (pY - bee)/m; 
		
		return x > pX; 
		}

	public void onMapClick(LatLng point) {
		// A tap that hits a segment opens RunDetail for the run, with the id of that segment's end
		// entry.
		RunEntry runEntry = isPointInPolygon(point, runEntryList);
		if (runEntry != null) {
	    	Intent i = new Intent(activity, RunDetail.class);
	    	i.putExtra("withlastspeed", true);
	    	i.putExtra("runid", runid);
	    	i.putExtra("runentryid", runEntry.getId());
	        activity.startActivity(i);
		}
	}

	@Override
	public void onMarkerDragStart(Marker marker) {
		LatLng position = marker.getPosition();
	}

	@Override
	public void onMarkerDrag(Marker marker) {
		LatLng position = marker.getPosition();
	}

	@Override
	public void onMarkerDragEnd(Marker marker) {
		LatLng position = marker.getPosition();
		RunEntryDbAdapter db = RunEntryDbAdapter.getInstance(activity);
		// Snippets were set to entry ids in fillMap, so the dragged marker maps back to its stored
		// entry.
		RunEntry runEntry = db.getRunEntry(Long.valueOf(marker.getSnippet()));
		runEntry.setLongitude(position.longitude);
		runEntry.setLatitude(position.latitude);
		// Accuracy is set to 0 for the moved point before it is saved.
		runEntry.setAccuracy(0);
		db.persistRunEntry(runEntry);
		// Reloads the whole run and redraws it, which also rebuilds every marker at its new place.
		runEntryList = db.getRunEntryList(runid);
		db.close();
		fillMap();
	}


}
