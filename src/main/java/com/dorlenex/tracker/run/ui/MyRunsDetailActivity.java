/*
 * Shows one run's map inside the shared runs layout. onCreate hides the list and detail panes and
 * puts a MapFragment built with newInstance(0, 1) into the map pane. The action bar has three icon
 * items that are always shown. After a configuration change, the content view switches to another
 * layout and a SHOW message goes to the activity's own handler, which then puts a new MapFragment
 * into the stations container.
 */
package com.dorlenex.tracker.run.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dorlenex.tracker.R;
import com.dorlenex.tracker.preferences.ObvizoPreferences;

public class MyRunsDetailActivity extends SherlockFragmentActivity {

	private ObvizoPreferences pref;
	/**
	 * Code the handler compares with msg.what. It is public static and not final, so any class can
	 * change it; both the sender and the handler read its current value when they use it.
	 */
	public static int SHOW = 0;
	
	/**
	 * Created with the no-argument constructor, so it is bound to the creating thread's Looper
	 * (the main thread) and its fragment transaction runs on the UI thread.
	 */
	private Handler activityHandler = new Handler() {

		@Override
		public void handleMessage(android.os.Message msg) {
			if(msg.what == SHOW) {	
				MapFragment myFragment = new MapFragment();
				// Uses replace rather than add, so repeated SHOW messages leave a single map
				// fragment in layout_stations.
				getSupportFragmentManager().beginTransaction().replace(R.id.layout_stations, myFragment ).commit();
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
		// Item 1 expands into a collapsible edit-text action view. Its id falls into the default
		// branch of onOptionsItemSelected, which returns false.
		menu.add(0, 1, 0, "")
				.setIcon(R.drawable.ic_search)
				.setActionView(R.layout.collapsible_edittext)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		
		menu.add(0, 2, 0, "")
		.setIcon(R.drawable.media_white)
		.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		menu.add(0, 3, 0, "")
		.setIcon(R.drawable.home_white)
		.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean callBack = true;
    	// Ids 2 and 3 return true (consumed) without doing anything; any other id, including 1,
    	// returns false so the framework may keep handling it.
    	switch(item.getItemId()) {
    	case 2:
    	case 3:
    		break;
    	default:
    		callBack = false;
    	}
    	return callBack;
    } 
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        pref = ObvizoPreferences.getInstance(MyRunsDetailActivity.this);
        setTheme(R.style.Theme_Sherlock);
        setContentView(R.layout.fragment_myruns);	
        
        
		// Hides the list and detail panes so only the map pane of the shared layout is visible.
		LinearLayout layout_list = (LinearLayout) findViewById(R.id.layout_list);
		layout_list.setVisibility(View.GONE);
		LinearLayout layout_list_detail = (LinearLayout) findViewById(R.id.layout_detail);
		layout_list_detail.setVisibility(View.GONE);
		
		layout_list_detail = (LinearLayout) findViewById(R.id.layout_detail);
		LinearLayout layout_map = (LinearLayout) findViewById(R.id.layout_map);

		MapFragment mapFragment = MapFragment.newInstance(0, 1);
		getSupportFragmentManager().beginTransaction().replace(R.id.layout_map, mapFragment).commit();
    }

   	@Override
	public void onConfigurationChanged(Configuration newConfig) {
   		super.onConfigurationChanged(newConfig);

        pref = ObvizoPreferences.getInstance(MyRunsDetailActivity.this);
        setTheme(R.style.Theme_Sherlock);
        // Setting a new layout throws away the views built in onCreate. The map is rebuilt through
        // the handler instead of directly, so that transaction runs after this callback has
        // returned.
        setContentView(R.layout.fragment_main);	
	
		Message m = new Message();
		Bundle bundle = new Bundle();
		bundle.putLong("runid", 0);
		m.setData(bundle);
		m.what = SHOW;
		this.activityHandler.sendMessage(m);
	}

}
