/*
 * Shows one public run on an embedded Google MapView: the run's entries are drawn as a line with a
 * start marker and spaced markers, and the camera is fitted to them. onCreateView reads the run id
 * and map type from the arguments set by newInstance. When the id is 0 it falls back to the first
 * run listed for the last known location, and it fills the map only if a GoogleMap was obtained.
 * Marker taps open Street View at the marker, and map taps are tested against the track segments
 * to open PublicRunDetail for the matching entry. Lifecycle calls are forwarded to the MapView.
 */
package com.dorlenex.tracker.publicrun.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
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
import com.dorlenex.tracker.entities.LastLocation;
import com.dorlenex.tracker.fm.db.LocationDbAdapter;
import com.dorlenex.tracker.helper.TraceTime;
import com.dorlenex.tracker.preferences.ObvizoPreferences;
import com.dorlenex.tracker.publicrun.db.PublicRunDbAdapter;
import com.dorlenex.tracker.publicrun.entities.PublicRun;
import com.dorlenex.tracker.publicrun.entities.PublicRunEntry;

import java.text.SimpleDateFormat;
import java.util.List;

public class MapFragment extends Fragment implements GoogleMap.OnMarkerClickListener, GoogleMap.OnMapClickListener {

    /**
     * Cached in onCreateView; the click handlers use it to start activities and fillMap uses it
     * for resources.
     */
    private Activity activity;

    private final int UPDATE_MAP = 1;
    private GoogleMap mMap;
    private LatLngBounds.Builder builder;
    /**
     * Loaded in onCreateView; fillMap, the direction button and onMapClick all dereference it, so
     * it must be set before the map is filled or tapped.
     */
    private PublicRun run = null;
    private ObvizoPreferences pref;
    /**
     * Saved state kept from onCreate, which runs before onCreateView, so it can be handed to
     * MapView.onCreate there.
     */
    private Bundle mBundle;
    /**
     * A GoogleMap map type constant; 1 is MAP_TYPE_NORMAL, which is also the only type that gets
     * the green track colour in fillMap.
     */
    private int mapType;
    private MapView mMapView;
    /**
     * 0 means no run is chosen yet; both buttons act only when it is positive.
     */
    private long runid = 0;

    /**
     * Stores the run id and map type in the arguments bundle, which the framework keeps when it
     * re-creates the fragment.
     */
    public static MapFragment newInstance(final long runid, final int mapType) {
        final MapFragment f = new MapFragment();
        final Bundle args = new Bundle();
        args.putLong("runid", runid);
        args.putInt("maptype", mapType);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        final View inflatedView = inflater.inflate(R.layout.fragment_maps, container, false);
        activity = getActivity();
        try {
            MapsInitializer.initialize(activity);
        } catch (GooglePlayServicesNotAvailableException e) {
        }
        runid = 0;
        // Without arguments getArguments() returns null and the call throws; the catch blocks then
        // keep the defaults, run 0 and the normal map type.
        try {
            runid = getArguments().getLong("runid", 0);
        } catch (final Exception e) {
            runid = 0;
        }
        mapType = 1;
        try {
            mapType = getArguments().getInt("maptype", 1);
        } catch (final Exception e) {
            mapType = 1;
        }
        // Gets the MapView from the XML layout and creates it
        mMapView = (MapView) inflatedView.findViewById(R.id.map);
        // MapView must receive onCreate before setUpMapIfNeeded asks it for the map.
        mMapView.onCreate(mBundle);
        setUpMapIfNeeded(inflatedView);
        if (mMap != null) {
            mMap.setMapType(mapType);
        }
        final PublicRunDbAdapter db = PublicRunDbAdapter.getInstance(activity);
        // With no run requested, the first run of the list for the last known location is shown;
        // if that list is empty, runid stays 0 and both buttons do nothing.
        if (runid == 0) {
            final LastLocation l = LocationDbAdapter.getInstance(activity).getLastLocation();
            final List<PublicRun> runList = db.getPublicRunList(l);
            if ((runList != null) && (runList.size() > 0)) {
                runid = runList.get(0).getId();
            }
        }
        // Loaded with its entries, which fillMap draws and onMapClick hit-tests.
        run = db.getPublicRunWithEntries(runid);
        final ImageButton buttonDetail = (ImageButton) inflatedView.findViewById(R.id.buttonDetail);
        buttonDetail.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                if (runid > 0) {
                    final Intent i = new Intent(activity, PublicRunDetail.class);
                    i.putExtra("withlastspeed", false);
                    i.putExtra("runid", runid);
                    activity.startActivity(i);
                }
            }
        });
        final ImageButton buttonDirection = (ImageButton) inflatedView.findViewById(R.id.buttonGlobal);
        buttonDirection.setImageResource(R.drawable.ic_menu_directions);
        buttonDirection.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                if (runid > 0) {
                    // Starts navigation to the run's own coordinates; when no app handles the URI,
                    // startActivity throws and the error is only logged.
                    final Intent i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("google.navigation:ll=" + Double.toString(run.getLatitude()) + "," + Double.toString(run.getLongitude()) + "&mode=w"));
                    try {
                        activity.startActivity(i);
                    } catch (final Exception e) {
                        Log.e("error", "Fehler", e);
                    }
                }
            }
        });
        // fillMap draws on mMap, so it is skipped when no map could be obtained.
        if (mMap != null) {
            fillMap();
        }
        return inflatedView;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBundle = savedInstanceState;
    }

    /**
     * Joins consecutive entries into line segments, adds each position to the bounds builder, then
     * sets the camera and registers this fragment for marker and map clicks.
     */
    private void fillMap() {
        builder = new LatLngBounds.Builder();
        PublicRunEntry firstEntry = null;
        LatLng position = null;
        LatLng oldPosition = null;
        final Drawable iconBig = activity.getResources().getDrawable(R.drawable.map_icon);
        final BitmapDrawable bd = (BitmapDrawable) iconBig.getCurrent();
        final Bitmap b = bd.getBitmap();
        // Spaced markers use the map icon scaled to half size; the start marker keeps the full
        // bitmap.
        final Bitmap bhalfsize = Bitmap.createScaledBitmap(b, b.getWidth() / 2, b.getHeight() / 2, false);
        final BitmapDescriptor iconSmall = BitmapDescriptorFactory.fromBitmap(bhalfsize);
        Location location = null;
        Location oldLocation = null;
        // Minimum spacing in metres, as measured by Location.distanceTo, between spaced markers:
        // 150, or 300 when the run distance exceeds 5000.
        int markerDistance = 150;
        if (run.getDistance() > 5000) {
            markerDistance = 300;
        } else if (run.getDistance() > 5000) {
            markerDistance = 500;
        }
        new SimpleDateFormat("yyyy-MM-dd HH:mm");
        final List<PublicRunEntry> runEntryList = run.getRunEntryList();
        final TraceTime tt = new TraceTime();
        tt.log(" before ");
        tt.log(" after");
        int counter = 0;
        for (final PublicRunEntry runEntry : runEntryList) {
            counter = counter + 1;
            if (firstEntry == null) {
                firstEntry = runEntry;
                position = new LatLng(runEntry.getLatitude(), runEntry.getLongitude());
                // oldLocation tracks the last marker; starting it at (0,0) normally makes the
                // start point farther than the spacing, so the second iteration moves oldLocation
                // onto the start.
                oldLocation = new Location("");
                oldLocation.setLatitude(0.0);
                oldLocation.setLongitude(0.0);
                location = new Location("");
                location.setLatitude(runEntry.getLatitude());
                location.setLongitude(runEntry.getLongitude());
                final MarkerOptions optionsStart = new MarkerOptions().position(position).icon(BitmapDescriptorFactory.fromBitmap(bd.getBitmap()));
                mMap.addMarker(optionsStart);
            } else {
                // location still holds the previous point here, and it is farther than the spacing
                // exactly when that point received a marker, so oldLocation follows the markers.
                if (location.distanceTo(oldLocation) > markerDistance) {
                    oldLocation = location;
                }
                oldPosition = position;
                location = new Location("");
                location.setLatitude(runEntry.getLatitude());
                location.setLongitude(runEntry.getLongitude());
                position = new LatLng(runEntry.getLatitude(), runEntry.getLongitude());
                int color = Color.rgb(49, 125, 69);
                if (mapType != GoogleMap.MAP_TYPE_NORMAL) {
                    color = Color.RED;
                }
                // Each segment joins the previous and the current entry; it is green on the normal
                // map and red on every other type.
                mMap.addPolyline(new PolylineOptions().add(position, oldPosition).width(5).color(color));
                // Example with 150 m spacing along a straight line: after the start, points at
                // 100, 200 and 320 m give no marker, a marker (oldLocation moves there next
                // iteration), then no marker at 120 m from it; the final entry always gets one.
                if ((location.distanceTo(oldLocation) > markerDistance) || (counter == run.getRunEntryList().size())) {
                    final MarkerOptions optionsStop = new MarkerOptions().position(position).icon(iconSmall);
                    mMap.addMarker(optionsStop);
                }
            }
            builder.include(position);
        }
        // With two or more points, fitting the bounds waits for the first camera change, when the
        // map has a size, which newLatLngBounds without explicit dimensions needs. The listener
        // removes itself so later panning is not overridden, and 100 is the padding in pixels.
        if (run.getRunEntryList().size() > 1) {
            mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

                @Override
                public void onCameraChange(final CameraPosition cameraPosition) {
                    mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 100));
                    mMap.setOnCameraChangeListener(null);
                }
            });
        } else if (firstEntry != null) {
            final CameraUpdate center = CameraUpdateFactory.newLatLng(new LatLng(firstEntry.getLatitude(),
                    firstEntry.getLongitude()));
            final CameraUpdate zoom = CameraUpdateFactory.zoomTo(15);
            mMap.moveCamera(center);
            mMap.animateCamera(zoom);
        }
        mMap.setOnMarkerClickListener(this);
        mMap.setOnMapClickListener(this);
    }

    /**
     * Obtains the map from the MapView if it has not been obtained yet,
     * then clears it.
     */
    private void setUpMapIfNeeded(final View inflatedView) {
        // Do a null check to confirm that we have not already instantiated the
        // map.
        if (mMap == null) {
            // Try to obtain the map from the MapView.
            mMap = ((MapView) inflatedView.findViewById(R.id.map)).getMap();
            // Check if we were successful in obtaining the map.
            if (mMap != null) {
                setUpMap();
            }
        }
        if (mMap != null) {
            // Cleared on every call so filling the same map again does not stack old lines and
            // markers.
            mMap.clear();
        }
    }

    /**
     * Hook for one-time map setup once {@link #mMap} is available.
     */
    private void setUpMap() {
    }

    @Override
    public void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    @Override
    public void onPause() {
        // The MapView is paused before the fragment itself.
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
    public boolean onMarkerClick(final Marker marker) {
        final Intent i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("google.streetview:cbll=" + Double.toString(marker.getPosition().latitude) + "," + Double.toString(marker.getPosition().longitude) + "&cbp=1,yaw,,pitch,zoom"));
        try {
            activity.startActivity(i);
        } catch (final Exception e) {
            Log.e("error", "Fehler", e);
        }
        // Returning false keeps the map's default marker handling, such as centring on the marker,
        // in addition to the Street View intent.
        return false;
    }

    /**
     * Checks every segment between consecutive entries and returns the end entry of the last
     * segment that the eastward ray from the tap crosses; returns null when none is crossed or the
     * list has fewer than two entries.
     */
    private PublicRunEntry isPointInPolygon(final LatLng tap, final List<PublicRunEntry> vertices) {
        PublicRunEntry runEntry = null;
        for (int j = 0; j < vertices.size() - 1; j++) {
            if (rayCastIntersect(tap, vertices.get(j), vertices.get(j + 1))) {
                runEntry = vertices.get(j + 1);
            }
        }

        return runEntry;
    }

    /**
     * Tests whether a ray from the tap toward increasing longitude, at the tap's latitude, crosses
     * segment a–b, treating latitude and longitude as flat y and x.
     */
    private boolean rayCastIntersect(final LatLng tap, final PublicRunEntry vertA, final PublicRunEntry vertB) {

        final double aY = vertA.getLatitude();
        final double bY = vertB.getLatitude();
        final double aX = vertA.getLongitude();
        final double bX = vertB.getLongitude();
        final double pY = tap.latitude;
        final double pX = tap.longitude;

        if (((aY > pY) && (bY > pY)) || ((aY < pY) && (bY < pY)) || ((aX < pX) && (bX < pX))) {
            return false; // a and b can't both be above or below pt.y, and a or
            // b must be east of pt.x
        }

        // A north–south segment has no finite slope; it counts as hit when it lies east of the
        // tap.
        if (aX == bX) {
            return aX > pX;
        }
        final double m = (aY - bY) / (aX - bX); // Rise over run
        final double bee = (-aX) * m + aY; // y = mx + b
        // Longitude where the segment's line reaches the tap's latitude. Example with a=(0,0),
        // b=(2,2) as (lat,lon) and tap (1,0): m=1, bee=0, x=1 > 0, so it is hit. An east–west
        // segment exactly at the tap's latitude gives 0/0 = NaN and returns false.
        final double x = (pY - bee) / m;

        return x > pX;
    }

    @Override
    public void onMapClick(final LatLng point) {
        // Any tap whose eastward ray crosses a segment opens the detail view for that segment's
        // end entry, showing its section distance.
        final PublicRunEntry e = isPointInPolygon(point, run.getRunEntryList());
        if (e != null) {
            final Intent i = new Intent(activity, PublicRunDetail.class);
            i.putExtra("withlastspeed", true);
            i.putExtra("runid", runid);
            i.putExtra("runentryid", e.getId());
            activity.startActivity(i);
        }
    }


}
