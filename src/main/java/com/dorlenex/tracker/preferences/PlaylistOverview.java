/*
 * Lists the normal playlists by name and opens PlaylistEdit for a new entry or for a tapped row.
 * fillList builds the name array from a fresh cursor. Whenever PlaylistEdit returns,
 * onActivityResult calls fillList again so renames and deletions show up. A row tap re-runs the
 * same query to turn a list position into a database id.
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
import com.dorlenex.tracker.media.db.PlaylistDbAdapter;

public class PlaylistOverview extends ListActivity
{

	private static final int START_ACTIVITY = 1;
	private PlaylistDbAdapter dbAdapter;
	private Cursor playlistCursor;
	private ObvizoPreferences pref;
	
	public void onCreate(Bundle icicle) 
	{
	    super.onCreate(icicle);
	    pref = ObvizoPreferences.getInstance(this);
	    setContentView(R.layout.local_media_overview);

	    fillList();
	    
	    ImageButton buttonNew = (ImageButton)findViewById(R.id.button_new);
	    ImageButton buttonFinish = (ImageButton)findViewById(R.id.button_finish);
	    
	    buttonNew.setOnClickListener(new View.OnClickListener() 
	    {
	    	public void onClick(View view)
	    	{
	    		Intent intent = new Intent(PlaylistOverview.this, PlaylistEdit.class);
	    		intent.putExtra("_id", 0); // 0 => new playlist
				startActivityForResult(intent, START_ACTIVITY);
	    	}
	    });
	    
	    buttonFinish.setOnClickListener(new View.OnClickListener() 
	    {
	    	public void onClick(View view)
	    	{
	    		finish();
	    	}
	    });
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		Intent intent = new Intent(this, PlaylistEdit.class);
		dbAdapter = PlaylistDbAdapter.getInstance(this);
		// A position maps to an id only because getNormalPlaylists returns rows in the same order
		// fillList used to build the shown list. Column 0 is read as the id handed to
		// PlaylistEdit.
		playlistCursor = dbAdapter.getNormalPlaylists();
		playlistCursor.moveToPosition(position);
		intent.putExtra("_id", playlistCursor.getInt(0));
		playlistCursor.close();
		startActivityForResult(intent, START_ACTIVITY);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
		// The list is rebuilt for every result code. PlaylistEdit never sets a result, so a return
		// is the only signal that something may have changed.
		fillList();
	}
	
	private void fillList()
	{
		dbAdapter = PlaylistDbAdapter.getInstance(this);
		playlistCursor = dbAdapter.getNormalPlaylists();
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.row_landscape, 
				dbAdapter.getPlaylistNameArray(playlistCursor, 1, pref.getTexte()));
		setListAdapter(adapter);
		playlistCursor.close();
	}
	
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		ActionHelper.createOptionMenu(this, menu);
		return true;
    } 
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		ActionHelper.startMenuActivity(this, item.getItemId());
		return true;
	}
}
