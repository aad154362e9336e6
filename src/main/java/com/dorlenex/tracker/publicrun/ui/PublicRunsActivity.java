/*
 * Hosts the run list and map fragments and drives both through one handler. A SHOW message
 * replaces both fragments with new instances for the run id in its data and the current map type.
 * GET_LOCATION starts a location search, and a finished-search message from LocationHelper hides
 * the progress spinner and sends SHOW again. Menu items choose the map type or request a new
 * location, and both onCreate and a configuration change begin with a SHOW message.
 */
package com.dorlenex.tracker.publicrun.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.android.gms.maps.GoogleMap;
import com.dorlenex.tracker.R;
import com.dorlenex.tracker.helper.LocationHelper;
import com.dorlenex.tracker.ui.HomeActivity;

public class PublicRunsActivity extends SherlockFragmentActivity {

	public static final int SHOW = 1;
	public static final int GET_LOCATION = 2;

	/**
	 * Last run id received by SHOW; reused after a configuration change.
	 */
	private long runid;
	/**
	 * GoogleMap map type passed to every new MapFragment; 1 is the normal map.
	 */
	private int mapType = 1;

	public Handler getHandler(){
		return activityHandler;
	}
	private Handler activityHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			switch(msg.what){
			case SHOW:
				// Empty SHOW messages, as sent by the menu and after a location search, carry no
				// data, so runid becomes 0 and MapFragment falls back to the first run for the
				// last known location.
				runid = msg.getData().getLong("runid",0);
				final PublicRunListFragment runListFragment = PublicRunListFragment.newInstance(runid);
				getSupportFragmentManager().beginTransaction().replace(R.id.layout_list, runListFragment).commit();
				final MapFragment mapFragment = MapFragment.newInstance(runid,mapType);
				getSupportFragmentManager().beginTransaction().replace(R.id.layout_map, mapFragment).commit();
				break;
			case GET_LOCATION:

				PublicRunsActivity.this.setSupportProgressBarIndeterminateVisibility(true);
				// The helper reports to this same handler; its message codes reach the default
				// branch below.
				LocationHelper locationHelper = new LocationHelper(getApplicationContext(), 0, false, activityHandler);
				locationHelper.startLocationSearch(false);
				break;
			default:
				// Message codes other than SHOW and GET_LOCATION are read as
				// LocationHelper.MessageValue ordinals.
				final LocationHelper.MessageValue value = LocationHelper.MessageValue.values()[msg.what];
				switch(value){
				case FINISHEDNOTFOUND:
				case FINISHEDALLFOUND:
				case FINISHEDGPSFOUND:
				case FINISHEDNETFOUND: PublicRunsActivity.this.setSupportProgressBarIndeterminateVisibility(false);
				activityHandler.sendEmptyMessage(SHOW); break;
				default: break;
				}

				break;
			}
		}
	};


	@Override
	public boolean onCreateOptionsMenu(final com.actionbarsherlock.view.Menu menu) {
		setTheme(R.style.Theme_Sherlock);
		getSupportActionBar().setTitle("Simple Run");
		// Item ids: 1 requests a location, 3 to 6 choose map types inside submenu 7, and 8 goes
		// home; onOptionsItemSelected switches on these numbers.
		menu.add(0, 1, 0, "").setIcon(R.drawable.mylocation).setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
		final com.actionbarsherlock.view.SubMenu subMenu = menu.addSubMenu(0,7,0,"");
		subMenu.getItem().setIcon(R.drawable.mapmode).setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
		subMenu.add(0, 3, 0, "Normal");
		subMenu.add(0, 4, 0, "Satellite");
		subMenu.add(0, 5, 0, "Terrain");
		subMenu.add(0, 6, 0, "Hybrid");        
		menu.add(0, 8, 0, "").setIcon(R.drawable.home_white).setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS);


		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final com.actionbarsherlock.view.MenuItem item) {
		switch (item.getItemId()) {
		case 1 :
			activityHandler.sendEmptyMessage(GET_LOCATION);
			return true;
		case 3 :
			// Changing the type rebuilds both fragments through SHOW, since MapFragment reads the
			// type only when it creates its view.
			mapType = GoogleMap.MAP_TYPE_NORMAL;
			activityHandler.sendEmptyMessage(SHOW);
			return true;
		case 4 :
			mapType = GoogleMap.MAP_TYPE_SATELLITE;
			activityHandler.sendEmptyMessage(SHOW);
			return true;
		case 5 :
			mapType = GoogleMap.MAP_TYPE_TERRAIN;
			activityHandler.sendEmptyMessage(SHOW);
			return true;
		case 6 :
			mapType = GoogleMap.MAP_TYPE_HYBRID;
			activityHandler.sendEmptyMessage(SHOW);
			return true;
		case 8 :
			final Intent i = new Intent(this, HomeActivity.class);
			startActivity(i);
			finish();
			return true;
		}
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(R.style.Theme_Sherlock);
		setContentView(R.layout.fragment_myruns);
		final Message msg = new Message();
		final Bundle data = new Bundle();
		data.putLong("runid", 0);
		msg.setData(data);
		msg.what = SHOW;
		activityHandler.sendMessage(msg);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setTheme(R.style.Theme_Sherlock);
		// The layout is inflated again and the fragments are rebuilt with the current runid, so
		// the chosen run is kept.
		setContentView(R.layout.fragment_myruns);
		final Message msg = new Message();
		final Bundle data = new Bundle();
		data.putLong("runid", runid);
		msg.setData(data);
		msg.what = SHOW;
		activityHandler.sendMessage(msg);
	}

}
