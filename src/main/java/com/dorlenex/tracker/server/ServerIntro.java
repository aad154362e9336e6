/*
 * Shows the server introduction screen. The header text comes from the localized Texte held by
 * ObvizoPreferences, and the inform button opens InformMail so the user can submit an email
 * address. The options menu is shared with other screens through ActionHelper.
 */
package com.dorlenex.tracker.server;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obvizo.library.i18n.T;
import com.obvizo.library.i18n.Texte;
import com.dorlenex.tracker.R;
import com.dorlenex.tracker.helper.ActionHelper;
import com.dorlenex.tracker.media.db.FolderDbAdapter;
import com.dorlenex.tracker.media.entities.Folder;
import com.dorlenex.tracker.preferences.ObvizoPreferences;

public class ServerIntro  extends Activity {
	
	private FolderDbAdapter dbAdapter;
	private Folder          folder; 
	private TextView        directory;
	private EditText  	    titleEdit;
	private static final int ACTIVITY_START = 1;
	private ObvizoPreferences pref;
	private Texte t;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pref = ObvizoPreferences.getInstance(this); 
        this.setContentView(R.layout.obvizo_server);
     	// Texte must be loaded before the header is set, because the header string is looked up
     	// from it by key.
     	t = pref.getTexte();
     	TextView textHeader = (TextView)this.findViewById(R.id.text_serverintro);
     	textHeader.setText(t.get(T.TEXT_SERVERINTRO_VIEW));
    	Button buttonInform = (Button)findViewById(R.id.button_inform);
    	buttonInform.setOnClickListener(new View.OnClickListener() {
    		public void onClick( View view ) {
    			Intent i = new Intent( ServerIntro.this,InformMail.class );
    			// Started for a result with request code 1; InformMail closes itself after sending
    			// or on cancel, which returns the user to this screen.
    			startActivityForResult(i, ACTIVITY_START);
    			}
    	});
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
