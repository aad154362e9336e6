/*
 * File list screen. It fetches matching paths on a background thread, shows only the last path
 * segment of each, and on a tap opens MusikPlayer with a media URL built from the full path.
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
 * Display a list of files matching the specified filter
 */
public class MusikFileList extends ListActivity {
	
    // Constants
    private static final int ACTIVITY_PLAY=0;
    
	private String url = "";
	private String prefix = "";
	private String filter = "";
	private String extendedFilter = "";
	/**
	 * Holds full paths. It is replaced by the background thread and read by onListItemClick to
	 * build the media URL.
	 */
	ArrayList<String> fileList = new ArrayList<String>();

	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // Get filter
	    Intent i = getIntent();
	    filter = i.getStringExtra("filter");
	    extendedFilter = i.getStringExtra("extendedfilter");
    	url = i.getStringExtra("url");
    	prefix = i.getStringExtra("prefix");
	    // The request runs off the main thread, and the list is shown once the reply is in.
	    new Thread() {
	    	public void run() {
		    	// getFileAndDirlist keeps the full paths, which are needed later for the media
		    	// URL.
		    	fileList = (ArrayList<String>) MusikHelper.getFileAndDirlist(52, url, prefix, filter, extendedFilter);
		    	// Show only the file name part of each path
		    	String[] fileArray = new String[fileList.size()];
		    	for(int j = 0; j < fileList.size(); j++) {
		    		try {
						// With "/mp3/a/song.mp3", lastIndexOf gives 6, so the entry is "song.mp3".
						// Without any "/", the index is -1 and the whole string stays.
						fileArray[j] = fileList.get(j).substring(fileList.get(j).lastIndexOf("/") + 1);		
					} catch (Exception e) {
				
					}
				}
	    		runOnUiThread(new Runnable() {
	    			public void run() {
	    				setListAdapter(new ArrayAdapter<String>(MusikFileList.this, android.R.layout.simple_list_item_single_choice, fileArray));
	    			}
	    		});
	    	}
	    }.start();
	    ListView listView = getListView();
        listView.setItemsCanFocus(false);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
	}
	
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        Intent i = new Intent(this, com.dorlenex.tracker.musik.MusikPlayer.class);
        String mediaurl = "http://music.example/apps/resources" + fileList.get(position);
        i.putExtra("mediaurl", mediaurl);
        startActivityForResult(i, ACTIVITY_PLAY);
    }
	
}
