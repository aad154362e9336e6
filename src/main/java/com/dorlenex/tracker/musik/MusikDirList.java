/*
 * Directory list screen. It reads url, prefix and filters from the launching Intent, fetches up to
 * 60 directory names on a background thread, shows them, and opens MusikFileList for a tapped
 * directory.
 */
package com.dorlenex.tracker.musik;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Display a list of directories matching the specified filter
 */
public class MusikDirList extends ListActivity {
	
    // Constants
    private static final int ACTIVITY_CREATE=0;
    /**
     * Same value 0 as ACTIVITY_CREATE; results under either code are not read in this class.
     */
    private static final int ACTIVITY_FILELIST=0;
    
	private String url = "";
	private String prefix = "";
	private String filter = "";
	private String extendedFilter = "";

	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // Get filter
	    Intent i = getIntent();
	    // getStringExtra returns null for a missing extra, replacing the empty-string defaults;
	    // Musik and this class always send all four.
	    filter = i.getStringExtra("filter");
	    extendedFilter = i.getStringExtra("extendedfilter");
    	url = i.getStringExtra("url");
    	prefix = i.getStringExtra("prefix");
	    // The request runs off the main thread, and the list is shown once the reply is in.
	    new Thread() {
	    	public void run() {
	    		ArrayList<String> fileList = (ArrayList<String>) MusikHelper.getDirlist(53, url, prefix, filter, extendedFilter);
	    		final String[] fileArray = fileList.toArray(new String[fileList.size()]);
	    		// Adapters must be set on the UI thread, so the finished array is handed back
	    		// through runOnUiThread.
	    		runOnUiThread(new Runnable() {
	    			public void run() {
	    				setListAdapter(new ArrayAdapter<String>(MusikDirList.this, android.R.layout.simple_list_item_single_choice, fileArray));
	    			}
	    		});
	    	}
	    }.start();
	    // Runs right away while the list is still empty; the choice mode stays in place when the
	    // adapter arrives later.
	    ListView listView = getListView();
        listView.setItemsCanFocus(false);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
	}
	
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        Intent i = new Intent(this, MusikFileList.class);
        // The shown directory name becomes the file list's filter, with no extended filter.
        String dir = (String)l.getItemAtPosition(position);
        i.putExtra("filter", dir);
        i.putExtra("extendedfilter", "");
    	i.putExtra("url", url);
    	i.putExtra("prefix", prefix);
        startActivityForResult(i, ACTIVITY_FILELIST);
    }
	
}
