/*
 * Shows the local folders from FolderDbAdapter, followed by three fixed entries: new folder, help
 * and refresh local media. A FolderListAdapter displays them. fillList rebuilds the whole list
 * when the activity is created, when a started activity returns, and when a FILL_LIST message
 * reaches the handler given to the adapter.
 */
package com.dorlenex.tracker.media;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import com.obvizo.library.i18n.T;
import com.obvizo.library.i18n.Texte;
import com.dorlenex.tracker.R;
import com.dorlenex.tracker.SearchList;
import com.dorlenex.tracker.helper.ActionHelper;
import com.dorlenex.tracker.helper.MenuHelper;
import com.dorlenex.tracker.media.adapter.FolderListAdapter;
import com.dorlenex.tracker.media.db.FolderDbAdapter;
import com.dorlenex.tracker.media.entities.Folder;
import com.dorlenex.tracker.preferences.ObvizoPreferences;

import java.util.List;

/**
 * Displays all local media folders together with entries for creating a new
 * folder, showing the help and refreshing the local media.
 */
public class MediaOverview extends SearchList {

	private static final int START_ACTIVITY = 1;
	private static final int FILL_LIST = 2;

	private List<Folder> folderList;

	/**
	 * The handler is created while the activity is constructed, so it runs on the main thread,
	 * where fillList can safely replace the list adapter.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == FILL_LIST)
			{
				fillList();
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Creates the activity and all GUI elements.
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// pref, the layout and selectedMenuEntry are set before super.onCreate, so they are
		// already in place while SearchList's onCreate runs.
		pref = ObvizoPreferences.getInstance(this);
		setContentView(R.layout.main);
		selectedMenuEntry = MenuHelper.MenuEntries.MEDIA;
		super.onCreate(savedInstanceState);

		fillList();
		ListView listView = getListView();
		listView.setTextFilterEnabled(true);
		
		listView = getListView();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Rebuilds after any started activity finishes, whatever the request or result code, so
		// added or changed folders show up.
		fillList();
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        ActionHelper.createOptionMenu(this, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	ActionHelper.startMenuActivity(this, item.getItemId());
    	return true;
    }
    
    private void fillList(){
        Texte t = pref.getTexte();

		FolderDbAdapter dbAdapter = FolderDbAdapter.getInstance(this);
		// The fixed entries are appended to this returned list, so it must accept add.
		folderList = dbAdapter.getLocalFolders(Folder.Type.LOCALDIR);
		Folder newFolder = new Folder();
		newFolder.setId(1000);
		// Fixed entries are marked by their LOCALDIR_ types rather than by coming from database
		// rows.
		newFolder.setType(Folder.Type.LOCALDIR_NEW);
		newFolder.setName(t.get(T.NEW_FOLDER));
		folderList.add(newFolder);
		newFolder = new Folder();
		newFolder.setId(1001);
		newFolder.setType(Folder.Type.LOCALDIR_HELP);
		newFolder.setName(t.get(T.HELP));
		folderList.add(newFolder);
		newFolder = new Folder();
		newFolder.setId(1001);
		newFolder.setType(Folder.Type.LOCALDIR_REFRESH);
		newFolder.setName(t.get(T.REFRESH_LOCAL_MEDIA));
		folderList.add(newFolder);
		
		// A new adapter is built on every call, so each refresh reloads all folders from the
		// database.
		FolderListAdapter folderAdapter = 
				new FolderListAdapter(this, folderList, handler);
		setListAdapter(folderAdapter);
    	
    }
}
