/*
 * Finds the device position once by listening to the GPS and network location providers, stores
 * each accepted fix through LocationDbAdapter, and reports progress to the caller's Handler with
 * messages whose what is a MessageValue ordinal. startLocationSearch takes the cached positions as
 * a baseline, registers one listener per enabled provider and starts NewLocationTask, which polls
 * the shared in-progress flags on a background thread, sends the final outcome, unregisters the
 * listeners and clears the flags. Each listener callback accepts a fix only if it is at least as
 * accurate as the best so far, persists it and then drops its own registration. The private
 * locationHandler re-requests network fixes and closes the optional progress dialog after a
 * timeout. startReverseGeocode separately turns a typed place name into coordinates for a manually
 * set stored location, retrying in the background.
 */
package com.dorlenex.tracker.helper;

import android.app.ProgressDialog;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.obvizo.library.i18n.T;
import com.dorlenex.tracker.entities.LastLocation;
import com.dorlenex.tracker.entities.LastLocation.Provider;
import com.dorlenex.tracker.entities.LastLocation.Status;
import com.dorlenex.tracker.fm.db.LocationDbAdapter;
import com.dorlenex.tracker.preferences.ObvizoPreferences;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class LocationHelper implements GpsStatus.Listener {

	/**
	 * Created in the constructor with the no-argument Handler constructor, so it runs on the
	 * Looper of the thread that builds the helper; it handles only MESSAGE_PROGRESSDIALOG and
	 * MESSAGE_REQUEST_NETWORK.
	 */
	private Handler locationHandler;
	private Location location;
	/**
	 * Cached position taken when a search starts; isNewLocation measures new fixes against it, and
	 * NewLocationTask stores it when neither provider answers.
	 */
	private Location locationOnStart;
	/**
	 * Volatile because NewLocationTask sets it to null from its background thread;
	 * startNetworkRequest does nothing while it is null, which ends the chain of network
	 * re-requests.
	 */
	private volatile EventLocationListener networkListener;
	private EventLocationListener gpsListener;
	/**
	 * Both flags are read by NewLocationTask's polling loops on another thread, hence volatile;
	 * while either is true, startLocationSearch will not begin a new search.
	 */
	private volatile boolean gpsRequestInProgress = false;
	private volatile boolean networkRequestInProgress = false;
	/**
	 * Accuracy limit in meters: a fix is accepted only if its accuracy is at or below this value,
	 * and each accepted fix lowers the limit to its own accuracy; reset to 10000 at every search.
	 */
	private float locationAccouracy = 10000f;
	private long locationTimestamp = 0L;
	/**
	 * Minimum age in milliseconds that the stored location must reach before startLocationSearch
	 * runs a new search.
	 */
	private long lockDuration = 500L;
	private boolean withReverseGeocoding = false;
	private boolean withProgressDialog = false;
	private ProgressDialog pd;
	private static int MESSAGE_REQUEST_NETWORK = 10;
	private static int MESSAGE_PROGRESSDIALOG = 11;
	/**
	 * Counts 2-second ticks of the dialog timeout; the tick fired when it already stands at 15
	 * closes the dialog, about 32 seconds after it was shown.
	 */
	private int progressDialogCounter = 0;
	private String progressTitle;

	private boolean inProgress = false;

	private Context context;
	private Handler handler;
	private int networkRequestCount = 0;

	/**
	 * SLOW closes the dialog only when both requests end or the timeout expires, MEDIUM also on a
	 * fix under 200 m, FAST on any accepted fix.
	 */
	private ProgressType progressDialogCloseSpeed = ProgressType.SLOW;

	public enum ProgressType {
		SLOW, MEDIUM, FAST
	};

	/**
	 * Receivers see these as Message.what ordinals, so reordering the constants changes the codes
	 * they get.
	 */
	public enum MessageValue {
		STARTED, CHANGED, FINISHEDNOTFOUND, FINISHEDALLFOUND, FINISHEDGPSFOUND, FINISHEDNETFOUND, LASTLOCATION, PROGRESS_DIALOG_CLOSED, REVERSE_ADDRESS, REVERSE_ADDRESS_ERROR
	};

	/**
	 * Without the progress-dialog flag progressTitle stays null; the callback handler may be null,
	 * in which case no messages are sent.
	 */
	public LocationHelper(Context context, long lockDuration,
			boolean withReverseGeocoding, Handler handler) {
		this.context = context;
		this.lockDuration = lockDuration;
		this.withReverseGeocoding = withReverseGeocoding;
		this.handler = handler;
		this.networkRequestCount = 0;

		locationHandler = new Handler() {
			// Funktion implementieren, um die Message zu bearbeiten
			public void handleMessage(Message msg) {
				if (msg.what == MESSAGE_PROGRESSDIALOG) {
					if (pd != null && pd.isShowing()) {
						// Reschedules itself every 2 seconds while the dialog is showing; once it
						// is closed elsewhere, the chain stops at the next tick.
						if (progressDialogCounter < 15) {
							progressDialogCounter++;
							locationHandler.sendEmptyMessageDelayed(
									MESSAGE_PROGRESSDIALOG, 2000);
						} else {
							dismissProgressDialog();
							progressDialogCounter = 0;
						}
					}
				} else if (msg.what == MESSAGE_REQUEST_NETWORK) {

					// Fired 3 seconds after a network callback, while fewer than three network
					// requests have been made.
					LocationManager locationManager = (LocationManager) LocationHelper.this.context
							.getSystemService(Context.LOCATION_SERVICE);
					startNetworkRequest(locationManager);

				}
				super.handleMessage(msg);
			}

		};

	}

	public LocationHelper(Context context, long lockDuration,
			boolean withReverseGeocoding, Handler handler,
			boolean withProgressDialog) {
		this.context = context;
		this.lockDuration = lockDuration;
		this.withReverseGeocoding = withReverseGeocoding;
		this.withProgressDialog = withProgressDialog;
		this.handler = handler;
		this.networkRequestCount = 0;
		// Unlike the other constructor, this one loads a default dialog title, since the dialog
		// can be shown.
		ObvizoPreferences pref = ObvizoPreferences.getInstance(context);
		progressTitle = pref.getText(T.MESSAGE_PLEASE_WAIT);

		locationHandler = new Handler() {
			// Funktion implementieren, um die Message zu bearbeiten
			public void handleMessage(Message msg) {
				if (msg.what == MESSAGE_PROGRESSDIALOG) {
					if (pd != null && pd.isShowing()) {
						if (progressDialogCounter < 15) {
							progressDialogCounter++;
							locationHandler.sendEmptyMessageDelayed(
									MESSAGE_PROGRESSDIALOG, 2000);
						} else {
							dismissProgressDialog();
							progressDialogCounter = 0;
						}
					}
				} else if (msg.what == MESSAGE_REQUEST_NETWORK) {

					LocationManager locationManager = (LocationManager) LocationHelper.this.context
							.getSystemService(Context.LOCATION_SERVICE);
					startNetworkRequest(locationManager);

				}
				super.handleMessage(msg);
			}

		};

	}

	public void setProgressTitle(String progressTitle) {
		this.progressTitle = progressTitle;
	}

	/**
	 * Decides whether a fix is a real move, using locationOnStart as baseline; with no baseline,
	 * or a baseline with longitude 0.0, every fix counts as new. A fix is old if it is more than
	 * 30 minutes in the past; or if it lies within 2 m of the baseline and is over 30 minutes
	 * later than it, e.g. baseline 12:00 and a fix 1 m away at 12:40; or if the stored record was
	 * already not new and the fix is within 10 m.
	 */
	private boolean isNewLocation(Location location, LastLocation lastLocation) {
		boolean isNew = true;
		boolean lastIsNew = true;

		// A missing stored record is treated as new, so only the first two rules can then mark the
		// fix as old.
		if (lastLocation != null) {
			lastIsNew = lastLocation.isNewLocation();

		}

		if (locationOnStart != null && locationOnStart.getLongitude() != 0.0) {
			if (Calendar.getInstance().getTimeInMillis()
					- location.getTime() > (30 * 60 * 1000)) {
				// location is older than 30 minutes
				isNew = false;

			} else if (locationOnStart.distanceTo(location) < 2f
					&& (location.getTime() - locationOnStart.getTime()) > (30L * 60L * 1000L)) {
				isNew = false;

			} else if (!lastIsNew && locationOnStart.distanceTo(location) < 10f) {
				isNew = false;
			}

		} else {
			isNew = true;
		}

		return isNew;
	}

	/**
	 * Returns the newer of the cached GPS and network positions, or null if neither exists; as a
	 * side effect locationTimestamp is set to the time of the returned fix.
	 */
	private Location getLastLocation() {
		LocationManager locationManager = (LocationManager) this.context
				.getSystemService(Context.LOCATION_SERVICE);
		Location gpslocation = locationManager
				.getLastKnownLocation(LocationManager.GPS_PROVIDER);

		if (gpslocation != null) {
			locationTimestamp = gpslocation.getTime();
		}

		Location networklocation = locationManager
				.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		// The network fix replaces the GPS fix only when it is strictly newer than
		// locationTimestamp.
		if (networklocation != null
				&& networklocation.getTime() > locationTimestamp) {
			gpslocation = networklocation;
			locationTimestamp = networklocation.getTime();
		}

		return gpslocation;
	}

	/**
	 * Tells the caller with PROGRESS_DIALOG_CLOSED before closing; because it checks isShowing,
	 * repeated calls from the listener, the timeout and the tasks send the message once per
	 * dialog.
	 */
	private void dismissProgressDialog() {
		if (pd != null && pd.isShowing()) {
			Message message = new Message();
			message.what = MessageValue.PROGRESS_DIALOG_CLOSED.ordinal();

			if (handler != null) {
				handler.sendMessage(message);
			}

			pd.dismiss();
		}
	}

	/**
	 * Looks up to three addresses for the coordinates; any geocoder exception is ignored, so
	 * failure yields an empty string.
	 */
	private String reverseGeocode(Location loc) {
		List<Address> addresslist;
		String returnString = "";

		if (loc != null) {
			Geocoder geocoder = new Geocoder(context, Locale.getDefault());
			addresslist = null;
			try {
				addresslist = geocoder.getFromLocation(loc.getLatitude(),
						loc.getLongitude(), 3);
			} catch (Exception e) {

			}
			if (addresslist != null) {
				returnString = getAddressString(addresslist);
			}

		}
		return returnString;
	}

	/**
	 * Joins the address lines of the first address in the list that yields text with commas, e.g.
	 * lines "Main St 1" and "Berlin" give "Main St 1,Berlin"; an address with no lines has maximum
	 * index -1, so its loop is skipped and the next address is tried.
	 */
	private String getAddressString(List<Address> addresslist) {
		StringBuffer locationBuffer = new StringBuffer();
		int relevantLines;
		for (Address address : addresslist) {
			if (locationBuffer.toString().trim().length() == 0) {
				// only take the first address that yields any text

				relevantLines = address.getMaxAddressLineIndex();

				for (int i = 0; i <= relevantLines; i++) {
					locationBuffer.append(address.getAddressLine(i));
					if (i < relevantLines) {
						locationBuffer.append(",");
					}

				}
			}

		}

		return locationBuffer.toString();
	}

	/**
	 * Turns a place name into coordinates from the first of up to three matches; the result starts
	 * as an all-zero record with epoch dates, and an IOException is thrown whenever no address
	 * text was found, which drives the retry loop in NewReverseGeocodeTask.
	 */
	private LastLocation reverseGeocode(String locAsString) throws IOException {
		LastLocation lastLocation = new LastLocation(0, 0, 0, new Date(0L),
				true, Status.AUTO, "", new Date(0L), Provider.UNKNOWN, 0f);

		if (locAsString != null && locAsString.length() > 0) {
			Geocoder geocoder = new Geocoder(context, Locale.getDefault());
			List<Address> addresslist = null;
			addresslist = geocoder.getFromLocationName(locAsString, 3);
			if (addresslist != null && addresslist.size() > 0) {
				Address reverseAddress = addresslist.get(0);

				lastLocation.setLocationString(getAddressString(addresslist));

				lastLocation.setLongitude(reverseAddress.getLongitude());
				lastLocation.setLatitude(reverseAddress.getLatitude());
				lastLocation.setHwSpeed(0f);

			}

		}
		if (lastLocation.getLocationString() == null
				|| lastLocation.getLocationString().length() == 0) {
			throw new IOException("leerer locationString");
		}

		return lastLocation;
	}

	/**
	 * Queries the web geocoder over HTTP GET with a 3-second read timeout, parses the XML reply
	 * with GoogleReverseGeocodeXmlHandler and returns its locality name; any error is logged and
	 * an empty string returned.
	 */
	private String reverseGeocodeWeb(String locAsString) {
		String localityName = "";

		try {

			// Send data http://maps.google.com/maps/geo?q=Berlin&output=xml&oe=utf8&sensor=true
			URL website;

			/* From location name to reverse geocoding */

			website = new URL(
					"http://maps.google.com/maps/geo?q="
							+ URLEncoder.encode(locAsString, "UTF-8")
							+ "&output=xml&oe=utf8&sensor=true");

			HttpURLConnection connection = (HttpURLConnection) website
					.openConnection();
			connection.setRequestMethod("GET");
			connection.setDoOutput(true);
			connection.setReadTimeout(3000);

			connection.connect();
			try {

				// Create a new InputStreamReader
				InputStreamReader isr = new InputStreamReader(
						connection.getInputStream());
				// Create a new InputSource from the InputStreamReader
				InputSource source = new InputSource(isr);

				// Create a new instance
				// of the SAX-Parser
				SAXParserFactory factory = SAXParserFactory.newInstance();
				// Do not resolve external entities from the remote feed
				try {
					factory.setFeature(
							"http://xml.org/sax/features/external-general-entities",
							false);
					factory.setFeature(
							"http://xml.org/sax/features/external-parameter-entities",
							false);
				} catch (Exception e) {
					// parser does not support these features
				}
				// Create
				// Parser
				SAXParser parser = factory.newSAXParser();
				// Create an XMLReader
				XMLReader xr = parser.getXMLReader();
				// Create Handler to handle the XML-Feed
				GoogleReverseGeocodeXmlHandler handler = new GoogleReverseGeocodeXmlHandler();
				// Create handler for the XMLReader
				xr.setContentHandler(handler);

				/*
				 * Here we go...start parsing the xml feed, that will be
				 * delivered by the website.
				 */

				// Parse the source from the InputSource.
				xr.parse(source);

				localityName = handler.getLocalityName();

			} catch (Exception ex) {
				Log.e("error", "Fehler", ex);
			}

		} catch (Exception e) {
			Log.e("error", "Fehler", e);
		}
		return localityName;

	}

	/**
	 * Does nothing if the stored location is younger than lockDuration or a search is still
	 * running; e.g. with lockDuration 60000 and a record stored 30 seconds ago, the call returns
	 * at once.
	 */
	public void startLocationSearch(boolean gpsOnly) {
		locationOnStart = getLastLocation();

		LastLocation lastLocation = LocationDbAdapter.getInstance(context)
				.getLastLocation();
		long diff = Calendar.getInstance().getTimeInMillis()
				- lastLocation.getDatum().getTime();
		// A stored date in the future would give a negative age; forcing it just above
		// lockDuration lets the search run.
		if (diff < 0) {
			diff = lockDuration + 1;
		}

		if (diff > lockDuration) {
			location = getLastLocation();
			// An empty placeholder keeps location non-null even when no cached fix exists.
			if (location == null) {
				location = new Location("");

			}

			// Marks the starting position as very coarse before any provider has answered.
			location.setAccuracy(50000f);
			if (gpsRequestInProgress == false
					&& networkRequestInProgress == false) {
				this.inProgress = true;

				if (withProgressDialog) {
					ObvizoPreferences pref = ObvizoPreferences
							.getInstance(context);

					progressDialogCounter = 0;
					locationHandler.sendEmptyMessageDelayed(
							MESSAGE_PROGRESSDIALOG, 2000);

					Helper.setDialogTheme(context);
					pd = ProgressDialog.show(context, progressTitle, pref
							.getText(T.MESSAGE_PLEASE_WAIT), true, false);
					pref.resetTheme();
				}

				// The task begins polling right away; its first check comes after one second, by
				// which time the flags below are already set.
				new NewLocationTask().execute();

				LocationManager locationManager = (LocationManager) this.context
						.getSystemService(Context.LOCATION_SERVICE);
				// Resetting the limit lets the first fix of this search be accepted even if it is
				// worse than the previous search's best.
				this.locationAccouracy = 10000f;
				// location update
				if (locationManager
						.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
					gpsRequestInProgress = true;

					gpsListener = new EventLocationListener(true);
					// Zero minimum time and distance ask for the next fix as soon as possible; the
					// listener removes itself after its first callback.
					locationManager
							.requestLocationUpdates(
									LocationManager.GPS_PROVIDER, 0, 0,
									gpsListener);
				}

				if (locationManager
						.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
						&& gpsOnly == false) {
					// The listener must exist before startNetworkRequest, which skips the request
					// when networkListener is null.
					networkListener = new EventLocationListener(false);

					startNetworkRequest(locationManager);

				}
			}
		}
	}

	public void startReverseGeocode(String filter) {
		ObvizoPreferences pref = ObvizoPreferences.getInstance(context);

		if (withProgressDialog) {
			progressDialogCounter = 0;
			locationHandler.sendEmptyMessageDelayed(MESSAGE_PROGRESSDIALOG,
					2000);

			Helper.setDialogTheme(context);
			pd = ProgressDialog.show(context, progressTitle, pref
					.getText(T.MESSAGE_PLEASE_WAIT), true, false);
			pref.resetTheme();
		}

		new NewReverseGeocodeTask(filter).execute();
	}

	/**
	 * Registers the network listener only when there is an active network connection; each request
	 * raises networkRequestCount, which onLocationChanged uses to stop after the third.
	 */
	private void startNetworkRequest(LocationManager locationManager) {
		ConnectivityManager connMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connMgr.getActiveNetworkInfo();

		// network update
		if (info != null && networkListener != null) {

			networkRequestInProgress = true;
			networkRequestCount++;

			locationManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, 0, 0, networkListener);
		}
	}

	/**
	 * One instance per provider; isGps picks which in-progress flag a callback clears and whether
	 * the network request is repeated.
	 */
	class EventLocationListener implements LocationListener {
		private boolean isGps = false;

		public EventLocationListener(boolean isGps) {
			this.isGps = isGps;

		}

		/**
		 * Every callback ends this listener's registration, so a listener handles one fix per
		 * request. With limit 10000, a 35 m fix is accepted and lowers the limit to 35, and a
		 * later 80 m fix is ignored; a fix without accuracy is always accepted and keeps the
		 * limit.
		 */
		public void onLocationChanged(Location loc) {
			Message message;
			LastLocation lastLocation;
			Provider locProvider;

			if (loc != null) {
				if (!loc.hasAccuracy()
						|| loc.getAccuracy() <= locationAccouracy) {
					if (loc.hasAccuracy()) {
						locationAccouracy = loc.getAccuracy();
					}

					locationTimestamp = loc.getTime();
					location = loc;

					try {
						// Maps the provider name, e.g. "gps" to GPS, onto the Provider enum; names
						// with no matching constant become UNKNOWN.
						locProvider = Provider.valueOf(loc.getProvider()
								.toUpperCase());
					} catch (Exception e) {
						locProvider = Provider.UNKNOWN;
					}

					ObvizoPreferences.getInstance(context);

					lastLocation = new LastLocation(location.getLongitude(),
							location.getLatitude(), location.getAccuracy(),
							new Date(location.getTime()), true, Status.AUTO, "",
							new Date(0L), locProvider, location.getSpeed());

					// check if new location
					lastLocation.setNewLocation(isNewLocation(location,
							LocationDbAdapter.getInstance(context)
									.getLastLocation()));

					LocationDbAdapter.getInstance(context).persistLastLocation(
							lastLocation);

					message = new Message();
					Bundle bundle = new Bundle();
					// CHANGED carries the stored record as JSON plus a diagnostic string with the
					// provider kind, request count and accuracy.
					bundle.putString("lastlocation", lastLocation.toJson());
					bundle.putString("info", "isgps" + isGps + " nc "
							+ networkRequestCount + "acc:"
							+ lastLocation.getAccuracy());

					message.setData(bundle);
					message.what = MessageValue.CHANGED.ordinal();

					if (handler != null) {
						handler.sendMessage(message);
					}

					if (withReverseGeocoding) {

						// Reloads the record just stored, then adds the address text; the record
						// is saved again whether or not an address was found, and REVERSE_ADDRESS
						// is sent only when one was.
						lastLocation = LocationDbAdapter.getInstance(context)
								.getLastLocation();

						String locationString = reverseGeocode(location);
						lastLocation.setLocationString(locationString);

						if (locationString != null
								&& locationString.length() > 0) {

							LocationDbAdapter.getInstance(context)
									.persistLastLocation(lastLocation);

							Message message2 = new Message();
							Bundle bundle2 = new Bundle();
							bundle2.putString("lastlocation", lastLocation
									.toJson());

							message2.setData(bundle2);
							message2.what = MessageValue.REVERSE_ADDRESS
									.ordinal();

							if (handler != null) {
								handler.sendMessage(message2);
							}

						} else {
							LocationDbAdapter.getInstance(context)
									.persistLastLocation(lastLocation);
						}

					}

					if (progressDialogCloseSpeed == ProgressType.FAST) {
						dismissProgressDialog();
					} else if (progressDialogCloseSpeed == ProgressType.MEDIUM
							&& location.getAccuracy() < 200f) {
						dismissProgressDialog();
					}

				}
			}

			// Runs after every callback, accepted or not, so each registration delivers at most
			// one fix.
			LocationManager locationManager = (LocationManager) LocationHelper.this.context
					.getSystemService(Context.LOCATION_SERVICE);
			locationManager.removeUpdates(this);

			if (isGps) {
				gpsRequestInProgress = false;
				locationManager.removeUpdates(this);
			} else {

				// Network fixes are fetched as separate requests 3 seconds apart: with the counter
				// at 1 and then 2 another request follows, and at 3 the network side is marked
				// finished.
				if (networkRequestCount < 3) {

					if (locationHandler != null) {
						locationHandler.sendEmptyMessageDelayed(
								MESSAGE_REQUEST_NETWORK, 1000 * 3);
					}
				} else {
					locationManager.removeUpdates(this);
					networkRequestInProgress = false;
				}
			}

			// When both sides are done, the search ends here without waiting for NewLocationTask.
			if (!gpsRequestInProgress && !networkRequestInProgress) {
				inProgress = false;
				dismissProgressDialog();
			}

		}

		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

	}

	public boolean isInProgress() {
		return inProgress;
	}

	// Waits for the running location requests and reports the outcome
	private class NewLocationTask extends AsyncTask {

		@Override
		protected Object doInBackground(Object... params) {
			int counter = 0;

			do {
				try {
					Thread.sleep(1000); // warte 1 Sekunde
				} catch (InterruptedException e) {
				}
				counter++;
			} while (gpsRequestInProgress && networkRequestInProgress
					&& counter < 10);
			counter = 0;
			do {
				try {
					Thread.sleep(1000); // warte 1 Sekunde
				} catch (InterruptedException e) {
				}
				counter++;
			} while ((gpsRequestInProgress || networkRequestInProgress)
					&& counter < 20);

			// The outcome message always carries the latest stored record, whichever outcome is
			// chosen.
			LastLocation lastLocation = LocationDbAdapter.getInstance(context)
					.getLastLocation();

			Message message = new Message();

			Bundle bundle = new Bundle();
			bundle.putString("lastlocation", lastLocation.toJson());

			message.setData(bundle);

			// A provider that was disabled never set its flag, so it counts as finished; e.g. GPS
			// off and a network fix received gives FINISHEDALLFOUND.
			if (gpsRequestInProgress == false
					&& networkRequestInProgress == false) {

				message.what = MessageValue.FINISHEDALLFOUND.ordinal();
			} else if (gpsRequestInProgress == true
					&& networkRequestInProgress == true) {

				// When neither provider answered, the cached start position is stored, marked as
				// not new, but only if its latitude is above 0.
				if (locationOnStart != null
						&& locationOnStart.getLatitude() > 0) {
					Provider locProvider;
					try {
						locProvider = Provider.valueOf(locationOnStart
								.getProvider().toUpperCase());
					} catch (Exception e) {
						locProvider = Provider.UNKNOWN;
					}

					LastLocation lastLocation2 = new LastLocation(
							locationOnStart.getLongitude(), locationOnStart
									.getLatitude(), locationOnStart
									.getAccuracy(), new Date(locationOnStart
									.getTime()), true, LastLocation.Status.AUTO, "",
							new Date(0L), locProvider, locationOnStart
									.getSpeed());

					lastLocation2.setNewLocation(false);
					LocationDbAdapter.getInstance(context).persistLastLocation(
							lastLocation2);

				}

				message.what = MessageValue.FINISHEDNOTFOUND.ordinal();
			} else if (gpsRequestInProgress == false) {

				message.what = MessageValue.FINISHEDGPSFOUND.ordinal();
			} else {

				message.what = MessageValue.FINISHEDNETFOUND.ordinal();
			}

			dismissProgressDialog();

			if (handler != null) {
				handler.sendMessage(message);
			}

			LocationManager locationManager = (LocationManager) LocationHelper.this.context
					.getSystemService(Context.LOCATION_SERVICE);

			// Unregistering here covers listeners that never got a callback; clearing
			// networkListener stops any network re-request still queued on locationHandler.
			try {
				if (networkListener != null) {
					locationManager.removeUpdates(networkListener);
					networkListener = null;
				}
				if (gpsListener != null) {
					locationManager.removeUpdates(gpsListener);
				}
			} catch (Exception e) {
				Log.e("error", "Fehler", e);
			}

			// Clearing the flags lets the next startLocationSearch start a new search.
			gpsRequestInProgress = false;
			networkRequestInProgress = false;

			inProgress = false;

			return null;
		}

	}

	/**
	 * Geocodes the filter text and writes the coordinates into the stored record when it has
	 * MANUAL status; on failure it retries up to 7 times, 3 seconds apart, for 8 attempts in
	 * total.
	 */
	private class NewReverseGeocodeTask extends AsyncTask {

		private String filter;
		private int redoCounter = 0; // no redo default

		public NewReverseGeocodeTask(String filter) {
			this.filter = filter;
		}

		@Override
		protected Object doInBackground(Object... params) {

			performLocationCheck();

			return null;
		}

		private void performLocationCheck() {
			try {

				LastLocation reverseLoc = reverseGeocode(filter);

				dismissProgressDialog();

				LastLocation lastLocation = LocationDbAdapter
						.getInstance(context).getLastLocation();

				// Only a MANUAL record with a non-zero longitude result is changed; it becomes
				// MANUALCHECKED with accuracy 0 and the current time.
				if (lastLocation != null
						&& lastLocation.getStatus() == LastLocation.Status.MANUAL
						&& reverseLoc != null && reverseLoc.getLongitude() != 0) {
					lastLocation.setLongitude(reverseLoc.getLongitude());
					lastLocation.setLatitude(reverseLoc.getLatitude());
					lastLocation.setLocationString(reverseLoc
							.getLocationString());
					lastLocation.setDatum(Calendar.getInstance().getTime());
					lastLocation.setStatus(LastLocation.Status.MANUALCHECKED);
					lastLocation.setAccuracy(0f);
					lastLocation.setHwSpeed(reverseLoc.getHwSpeed());
					lastLocation.setProvider(reverseLoc.getProvider());

					LocationDbAdapter.getInstance(context).persistLastLocation(
							lastLocation);
				}

				Message message = new Message();
				Bundle bundle = new Bundle();
				bundle.putString("lastlocation", lastLocation.toJson());
				message.setData(bundle);
				message.what = MessageValue.REVERSE_ADDRESS.ordinal();

				if (handler != null) {
					handler.sendMessage(message);
				}

			} catch (Exception ex) {
				Log.e("error", "Fehler", ex);
				dismissProgressDialog();
				// Retries by recursion on the same background thread; redoCounter belongs to this
				// task, so each startReverseGeocode gets its own 7 retries.
				if (redoCounter < 7) {
					redoCounter++;
					try {
						Thread.sleep(3000);
					} catch (InterruptedException e) {
						Log.e("error", "Fehler", e);
					}
					performLocationCheck();

				} else {
					LastLocation lastLocation = LocationDbAdapter.getInstance(
							context).getLastLocation();
					// After the last retry a MANUAL record is marked MANUALFAILED and the caller
					// gets REVERSE_ADDRESS_ERROR without data.
					if (lastLocation != null
							&& lastLocation.getStatus() == LastLocation.Status.MANUAL) {
						lastLocation.setDatum(Calendar.getInstance().getTime());
						lastLocation.setStatus(LastLocation.Status.MANUALFAILED);
						lastLocation.setAccuracy(0f);

						LocationDbAdapter.getInstance(context)
								.persistLastLocation(lastLocation);
					}

					Message message = new Message();
					message.what = MessageValue.REVERSE_ADDRESS_ERROR
							.ordinal();
					if (handler != null) {
						handler.sendMessage(message);
					}

				}
			}
		}

	}

	public void setProgressDialogCloseSpeed(
			ProgressType progressDialogCloseSpeed) {
		this.progressDialogCloseSpeed = progressDialogCloseSpeed;

	}

	/**
	 * Counts the satellites in the current GPS status and how many of them are used in the fix.
	 */
	public void onGpsStatusChanged(int event) {
		LocationManager locationManager = (LocationManager) this.context
				.getSystemService(Context.LOCATION_SERVICE);
		int Satellites = 0;
		int SatellitesInFix = 0;
		locationManager.getGpsStatus(null).getTimeToFirstFix();

		Iterable<GpsSatellite> listSatellites = locationManager.getGpsStatus(
				null).getSatellites();

		for (GpsSatellite sat : listSatellites) {
			if (sat.usedInFix()) {
				SatellitesInFix++;
			}
			Satellites++;
		}

	}

}
