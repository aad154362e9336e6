/*
 * Edits the name of one playlist, loaded through the "_id" int extra, or deletes it. Save refuses
 * an empty title with a message dialog, and otherwise writes the new name and closes. Delete asks
 * for confirmation before removing the playlist and closing. Cancel closes without saving. Each
 * dialog is shown between Helper.setDialogTheme and pref.resetTheme.
 */
package com.dorlenex.tracker.fm;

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
import com.dorlenex.tracker.fm.db.FmPlaylistDbAdapter;
import com.dorlenex.tracker.helper.ActionHelper;
import com.dorlenex.tracker.helper.Helper;
import com.dorlenex.tracker.media.entities.Playlist;
import com.dorlenex.tracker.preferences.ObvizoPreferences;

public class PlaylistEdit extends Activity {
	private ObvizoPreferences pref;
	private FmPlaylistDbAdapter dbAdapter;
	private Playlist playlist;
	private EditText titleEdit;
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pref = ObvizoPreferences.getInstance(this);        
        setContentView(R.layout.playlist_edit);
        
        dbAdapter = FmPlaylistDbAdapter.getInstance(this);
        Bundle bundl = getIntent().getExtras();
        // getInt returns 0 when "_id" is absent, and that id is then looked up.
        playlist = dbAdapter.getPlaylist(bundl.getInt("_id"));
        ImageButton buttonSave = (ImageButton) findViewById(R.id.button_save);
        ImageButton buttonDelete = (ImageButton) findViewById(R.id.button_delete);
        ImageButton buttonCancel = (ImageButton) findViewById(R.id.button_close);
        titleEdit = (EditText) findViewById(R.id.playl_title_edit);
        // The field starts with the stored name, so saving without edits writes the same name
        // back.
        titleEdit.setText(playlist.getName());
        
        buttonSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new Bundle();
				// Only a zero-length title is refused; a title of spaces passes and is saved.
				if(titleEdit.getEditableText().toString() == null || titleEdit.getEditableText().toString().length() == 0) {
					Helper.setDialogTheme(PlaylistEdit.this);
				    new AlertDialog.Builder(PlaylistEdit.this)
				    .setMessage(pref.getText(T.MESSAGE_FILL_TITLE_FIELD))
			        .setPositiveButton("OK", null).show();
					// show() does not block, so the theme is reset while the dialog is still on
					// screen.
					pref.resetTheme();
				} else {
					playlist.setName(titleEdit.getEditableText().toString()); // from titleField
					// The playlist object loaded in onCreate is updated with its new name, then
					// the screen closes.
					dbAdapter.updatePlaylist(playlist);
					finish();
				}
			}
        });    

        buttonDelete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Helper.setDialogTheme(PlaylistEdit.this);
				new AlertDialog.Builder(PlaylistEdit.this)
                .setIcon(R.drawable.alert_dialog_icon)
                .setTitle(pref.getText(T.QUESTION_ENTRY_REMOVED))
                .setPositiveButton(pref.getText(T.OK), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {				    			     
				    	// Deletion happens only after OK; the message is shown after finish has
				    	// been called.
				    	dbAdapter.deletePlaylist(playlist);
				    	finish();
				    	Helper.showMessage(PlaylistEdit.this, pref.getText(T.MESSAGE_ENTRY_REMOVED));
                    }
                })
                .setNegativeButton(pref.getText(T.CANCEL), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // User clicked Cancel, therefore nothing to do
                    }
                })
                .show();
				// Runs right after the confirmation dialog appears, before the user answers it.
				pref.resetTheme();
			}
        });

        buttonCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Closes without writing any change to the database.
				finish();
			}
        });
        
    }
	   
    // for Menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	ActionHelper.createOptionMenu(this, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Every option item is routed to ActionHelper, and returning true marks it as handled.
    	ActionHelper.startMenuActivity(this, item.getItemId());
    	return true;
    }
    
}
