/*
 * Hosts a run list and a MapFragment in two layout containers. Each SHOW message replaces both
 * fragments, using the run id from the message data and the current map type. SYNC runs a database
 * sync and re-posts itself every syncIntervall until onDestroy removes it. NEW_ENTRIES leads to a
 * fresh SHOW. The options menu chooses the map type or opens related screens.
 */
package com.dorlenex.tracker.run.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.obvizo.library.i18n.T;
import com.obvizo.library.i18n.Texte;
import com.dorlenex.tracker.R;
import com.dorlenex.tracker.helper.Helper;
import com.dorlenex.tracker.preferences.ObvizoPreferences;
import com.dorlenex.tracker.publicrun.ui.PublicRunsActivity;
import com.dorlenex.tracker.run.db.RunEntryDbAdapter;
import com.dorlenex.tracker.run.db.RunEntryDbSync;
import com.dorlenex.tracker.token.TokenOverview;
import com.dorlenex.tracker.ui.HomeActivity;

public class MyRunsActivity extends SherlockFragmentActivity{
	/**
	 * Public, so that other classes holding the handler from getHandler can request a refresh.
	 */
	public static final int SHOW = 1;
	private static final int SYNC = 2;
	
	/**
	 * Three minutes by default; onCreate replaces it with 30 seconds for the full version or three
	 * minutes otherwise.
	 */
	private long syncIntervall = 60*1000*3;
	private long runid = 0;
    private int mapType = 1;
    
	
	private Handler activityHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case SHOW:
					// An empty SHOW message has no data, so runid becomes 0 and MapFragment then
					// falls back to the database's current run.
					runid = msg.getData().getLong("runid", 0);
		    		try {
						RunListFragment runListFragment = RunListFragment.newInstance(runid);
						getSupportFragmentManager().beginTransaction().replace(R.id.layout_list, runListFragment).commit();
	
		                MapFragment mapFragment = MapFragment.newInstance(runid, mapType);
		                getSupportFragmentManager().beginTransaction().replace(R.id.layout_map, mapFragment).commit();
	    			} catch (Exception e) {
	    		        // If building either fragment fails, the activity restarts itself and
	    		        // finishes this instance.
	    		        startActivity(new Intent(MyRunsActivity.this, MyRunsActivity.class));  
	    		        finish();
	        		}	
					break;
				case SYNC:
					// Inside the handler, this is the handler itself, which is passed to
					// RunEntryDbSync.
					RunEntryDbSync runEntryDbSync = new RunEntryDbSync( getApplicationContext(),false,this, false);
					runEntryDbSync.performDbSync();
					// Re-posting after each sync keeps the loop going; onDestroy removing SYNC is
					// the only way it ends.
					activityHandler.sendEmptyMessageDelayed(SYNC, syncIntervall);
					
					break;
				case RunEntryDbSync.NEW_ENTRIES:
					activityHandler.sendEmptyMessage(SHOW);
					break;
			}
		}
		
	};
	
	public Handler getHandler() {
		return activityHandler;
	}
	
    @Override  
    public boolean onCreateOptionsMenu(Menu menu) {
    	setTheme(R.style.Theme_Sherlock);
    	getSupportActionBar().setTitle("Simple Run");
    	
    	Texte t = ObvizoPreferences.getInstance(getApplicationContext()).getTexte();

    	// Item ids 3 to 6 in this submenu select map types 1 to 4 in onOptionsItemSelected.
    	SubMenu subMenu = menu.addSubMenu(Menu.NONE, 7, 0, "");
    	subMenu.getItem().setIcon(R.drawable.mapmode).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		subMenu.add(Menu.NONE, 3, 0,"Normal");
		subMenu.add(Menu.NONE, 4, 0,"Satellite");
		subMenu.add(Menu.NONE, 5, 0,"Terrain");
		subMenu.add(Menu.NONE, 6, 0,"Hybrid");
    	
	    menu.add(Menu.NONE, 8, 0, "").setIcon(R.drawable.home_white).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

	    SubMenu subMenu2 = menu.addSubMenu(Menu.NONE, 9, 0, "");
	    subMenu2.getItem().setIcon(R.drawable.ic_menu).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    subMenu2.add(Menu.NONE, 10, 0, t.get(T.TRACK)+" Info");
	    subMenu2.add(Menu.NONE, 11, 0, t.get(T.PUBLISH_TRACK));
		subMenu.add(Menu.NONE, 12, 0,t.get(T.SYNCHRONIZE));
		subMenu.add(Menu.NONE, 13, 0,t.get(T.TRACKS_AROUND));
	    subMenu2.add(Menu.NONE, 14, 0, t.get(T.HELP)); 
    	return true;
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
	    	case 3:
	    		// Map types 1 to 4 match GoogleMap's normal, satellite, terrain and hybrid
	    		// constants. The empty SHOW that follows rebuilds the map with the new type.
	    		mapType = 1;
	    		activityHandler.sendEmptyMessage(SHOW);
	    		break;
	    	case 4:
	    		mapType = 2;
	    		activityHandler.sendEmptyMessage(SHOW);
	    		break;
	    	case 5:
	    		mapType = 3;
	    		activityHandler.sendEmptyMessage(SHOW);
	    		break;
	    	case 6:
	    		mapType = 4;
	    		activityHandler.sendEmptyMessage(SHOW);
	    		break;
	    	case 8:
	    		Intent i = new Intent(this, HomeActivity.class);
	            startActivity(i);
	            finish();
	            break;
	    	case 10:
	    		// Run-specific actions need a run id above 0, and only SHOW messages set that
	    		// field.
	    		if (runid > 0) {
	            	Intent i1 = new Intent(this, RunDetail.class);
	            	i1.putExtra("withlastspeed", false);
	            	i1.putExtra("runid", runid);
	                startActivity(i1);
	            }
	            break;
	    	case 11:
	    		if (runid > 0) {
	            	Intent i2 = new Intent(this, Publish.class);
	            	i2.putExtra("runid", runid);
	                startActivity(i2);
	                finish();
	            }

				break;
			case 12:
		    	Intent i3 = new Intent(this, TokenOverview.class);
		        startActivity(i3);
		    	
				break;
			case 13:
		    	Intent i4 = new Intent(this, PublicRunsActivity.class);
		        startActivity(i4);
		    	
				break;
			case 14:
		        startActivity(new Intent(this, MapHelp.class));
		        finish();
	            break;
	           
			default:
				ret = false;
		}

		return ret;
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(R.style.Theme_Sherlock);
		RunEntryDbAdapter db = new RunEntryDbAdapter();
		db.open(getApplicationContext());
		for(int i = 0;i<10;i++) {
			db.getNewRunId();
		}
		setContentView(R.layout.fragment_myruns);
		Message msg = new Message();
		Bundle data = new Bundle();
		runid = 0;
		data.putLong("runid", 0);
		msg.setData(data);
		
		// Sets the sync period before the first SYNC is posted below.
		if (Helper.isFullVersion(this)) {
			syncIntervall = 1000*30;
		} else {
			syncIntervall = 1000*60*3;
		}
		// The code 1 is SHOW, and the run id 0 lets MapFragment pick the database's current run.
		// The first sync follows half a second later.
		msg.what = 1;
		activityHandler.sendMessage(msg);
		activityHandler.sendEmptyMessageDelayed(SYNC, 500);


	}
	@Override
	protected void onDestroy() {
		// Only SYNC is removed, which stops the sync loop along with the activity.
		activityHandler.removeMessages(SYNC);
		super.onDestroy();
	}
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setTheme(R.style.Theme_Sherlock);
		// The layout is inflated again, and SHOW is re-posted with the current run id so both
		// fragments attach to the new containers without losing the selected run.
		setContentView(R.layout.fragment_myruns);
		Message msg = new Message();
		Bundle data = new Bundle();
		data.putLong("runid", runid);
		msg.setData(data);
		msg.what = 1;
		activityHandler.sendMessage(msg);
	}
}
