/*
 * Lets the user rename or delete one stored playlist. onCreate loads the playlist whose id arrives
 * as the "_id" intent extra and shows its name in the title field. It then wires three buttons:
 * save writes the edited name back through PlaylistDbAdapter, delete asks for confirmation before
 * removing the row, and close leaves without changes. Each path that changes the database finishes
 * the activity, which hands control back to the caller.
 */
package com.dorlenex.tracker.preferences;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.obvizo.library.i18n.T;
import com.dorlenex.tracker.R;
import com.dorlenex.tracker.helper.ActionHelper;
import com.dorlenex.tracker.helper.Helper;
import com.dorlenex.tracker.media.db.PlaylistDbAdapter;
import com.dorlenex.tracker.media.entities.Playlist;

public class PlaylistEdit extends Activity
{
	private EditText titleEdit;
	private PlaylistDbAdapter dbAdapter;
	private Playlist playlist;
	private ObvizoPreferences pref;
	
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		pref = ObvizoPreferences.getInstance(this);
		setContentView(R.layout.playlist_edit);
		
		dbAdapter = PlaylistDbAdapter.getInstance(this);
		Bundle extras = getIntent().getExtras();
		// The intent must carry extras, since getExtras is used without a check. Both button
		// handlers act on this one loaded playlist object.
		playlist = dbAdapter.getPlaylist(extras.getInt("_id"));
		
		ImageButton buttonSave = (ImageButton)findViewById(R.id.button_save);
		ImageButton buttonDelete = (ImageButton)findViewById(R.id.button_delete);
		ImageButton buttonCancel = (ImageButton)findViewById(R.id.button_close);
		titleEdit = (EditText)findViewById(R.id.playl_title_edit);
		titleEdit.setText(playlist.getName());
		
		buttonSave.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View view)
			{
				Bundle bundle = new Bundle();
				
				// An empty title keeps the activity open with a prompt and writes nothing. Any
				// non-empty text, even a single space, is saved.
				if (titleEdit.getEditableText().toString() == null ||
						titleEdit.getEditableText().toString().length() == 0)
				{
					// The dialog theme is applied only while the dialog is built and is reset
					// right after, so the rest of the activity keeps its normal theme.
					Helper.setDialogTheme(PlaylistEdit.this);
					new AlertDialog.Builder(PlaylistEdit.this).setMessage(pref.getText(T.MESSAGE_FILL_TITLE_FIELD))
						.setPositiveButton("OK", null).show();
					pref.resetTheme();
				}
				else
				{
					playlist.setName(titleEdit.getEditableText().toString());
					dbAdapter.updatePlaylist(playlist);
					finish();
				}
			}
		});
		
		buttonDelete.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View view)
			{
				Helper.setDialogTheme(PlaylistEdit.this);
				new AlertDialog.Builder(PlaylistEdit.this)
				.setIcon(R.drawable.alert_dialog_icon)
				.setTitle(pref.getText(T.QUESTION_ENTRY_REMOVED))
				.setPositiveButton(pref.getText(T.OK), new DialogInterface.OnClickListener()
				{
				    public void onClick(DialogInterface dialog, int whichButton)
				    {
				    	// The row is deleted before finish is called, and the confirmation message
				    	// is shown with this activity as context after that.
				    	dbAdapter.deletePlaylist(playlist);
				    	finish();
				    	Helper.showMessage(PlaylistEdit.this, pref.getText(T.MESSAGE_ENTRY_REMOVED));
				    }
				})
				.setNegativeButton(pref.getText(T.CANCEL), new DialogInterface.OnClickListener() 
				{
				    // Cancel only closes the dialog and leaves the playlist untouched.
				    public void onClick(DialogInterface dialog, int whichButton)
				    {
				    }
				})
				.show();
				pref.resetTheme();
			}
		});
		
		buttonCancel.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View view)
			{
				finish();
			}
		});
	}

	/**
	 * Menu creation and item handling both go through ActionHelper, so this screen shares the
	 * app-wide option menu.
	 */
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
