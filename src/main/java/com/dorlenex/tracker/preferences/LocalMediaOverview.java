/*
 * Lists the local-directory folders from the folder database and opens LocalMediaEdit either to
 * add a folder, passing id 0, or to edit the tapped one. The list is rebuilt from a fresh query on
 * create and whenever an edit screen returns, whatever its result code. A tap runs the same query
 * again and reads the id at the tapped position, so the row order must match the query order.
 */
package com.dorlenex.tracker.preferences;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;

import com.dorlenex.tracker.R;
import com.dorlenex.tracker.helper.ActionHelper;
import com.dorlenex.tracker.media.db.FolderDbAdapter;
import com.dorlenex.tracker.media.entities.Folder;

/*This class shows all Folders to handle Local Music Files*/
public class LocalMediaOverview  extends ListActivity {
	private ObvizoPreferences pref;
	private FolderDbAdapter dbAdapter;
	private static final int START_ACTIVITY=1;
	private Cursor folderCursor;
	
	@Override
	public void onCreate(Bundle icicle) {
	    super.onCreate(icicle);
	    pref = ObvizoPreferences.getInstance(this);
		setContentView(R.layout.local_media_overview);
	    pref.getTexte();
	    fillList();
	    
	    ImageButton buttonNew = (ImageButton) findViewById(R.id.button_new);
		ImageButton buttonFinish = (ImageButton) findViewById(R.id.button_finish);
		
		buttonNew.setOnClickListener(new View.OnClickListener() {  
			public void onClick(View view) {  
				Intent i = new Intent(LocalMediaOverview.this, LocalMediaEdit.class);
				i.putExtra("_id", 0);
				LocalMediaOverview.this.startActivityForResult(i,START_ACTIVITY);
			}  
		});
		
		buttonFinish.setOnClickListener(new View.OnClickListener() {  
			public void onClick(View view) {  
				finish();
			}  
		});
		
	}

	@Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent i = new Intent(this, LocalMediaEdit.class);
		dbAdapter= FolderDbAdapter.getInstance(LocalMediaOverview.this);
		// The tapped position is mapped to an id through a new cursor whose column 0 holds the id;
		// the cursor is closed before the editor starts.
		folderCursor= dbAdapter.getFolders(Folder.Type.LOCALDIR);
		folderCursor.moveToPosition(position);
		i.putExtra("_id", folderCursor.getInt(0));
		folderCursor.close();
		startActivityForResult(i, START_ACTIVITY);
   }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		fillList();
	}
	
	private void fillList() {
		dbAdapter = FolderDbAdapter.getInstance(this);
		// Get all of the local folders from the database and create the item list
		folderCursor=dbAdapter.getFolders(Folder.Type.LOCALDIR);
		// Column 1 of every row is copied into an array, so the cursor can be closed right away
		// and the adapter holds plain strings.
		String[] mStrings=dbAdapter.cursorToArray(folderCursor,1);
				
		ArrayAdapter<String> notes = new ArrayAdapter<String>(this,
	                R.layout.row_landscape, mStrings);
	        setListAdapter(notes);
	    folderCursor.close();
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		ActionHelper.createOptionMenu(this, menu);
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		ActionHelper.startMenuActivity(this, item.getItemId());
		return true;
	}
}
