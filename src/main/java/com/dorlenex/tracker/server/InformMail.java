/*
 * Asks the user for an email address and submits it to the server. The OK handler checks that the
 * field is non-empty, then fills a JSONBaseAdapter with the SERVER_EMAIL action id and the
 * address, requests the start.jsp controller under the configured home URL, shows a confirmation
 * toast and closes. Cancel just closes. The options menu is built and dispatched through
 * ActionHelper.
 */
package com.dorlenex.tracker.server;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.obvizo.library.i18n.T;
import com.obvizo.library.i18n.Texte;
import com.dorlenex.tracker.R;
import com.dorlenex.tracker.helper.ActionHelper;
import com.dorlenex.tracker.json.JSONAction;
import com.dorlenex.tracker.json.JSONBaseAdapter;
import com.dorlenex.tracker.media.db.FolderDbAdapter;
import com.dorlenex.tracker.media.entities.Folder;
import com.dorlenex.tracker.preferences.ObvizoPreferences;

import org.json.JSONException;

public class InformMail  extends Activity {
	
	private FolderDbAdapter dbAdapter;
	private Folder          folder; 
	private TextView        directory;
	private EditText  	    emailEdit;
	private static final int ACTIVITY_CHOOSE = 1;
	private ObvizoPreferences pref;
	private Texte t;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pref = ObvizoPreferences.getInstance(this); 
        this.setContentView(R.layout.obvizo_server_feedback);
        getWindowManager().getDefaultDisplay().getOrientation();
        t = pref.getTexte();
     	ImageButton buttonOk     = (ImageButton)findViewById(R.id.button_ok);
     	ImageButton buttonCancel = (ImageButton)findViewById(R.id.button_close);
     	emailEdit                = (EditText)findViewById(R.id.feedb_email_edit);
   	
     	buttonOk.setOnClickListener(new View.OnClickListener() {
    		public void onClick( View view ) {
    			new Bundle();
    			// An empty field shows an alert and leaves the activity open so the user can type
    			// again; only a non-empty address reaches the request.
    			if (emailEdit.getEditableText().toString() == null || emailEdit.getEditableText().toString().length() == 0) {
    				 new AlertDialog.Builder(InformMail.this).setMessage(pref.getText(T.MESSAGE_FILL_EMAIL_FIELD)  )
			        	.setPositiveButton("OK",null).show();
    			} else { 
					JSONBaseAdapter adapter = new JSONBaseAdapter();
					adapter.setActionId(JSONAction.SERVER_EMAIL.getAction());
					// A JSONException from put skips the request but not the toast and finish
					// below, so the user sees the confirmation either way.
					try {
						adapter.put("email", emailEdit.getEditableText().toString());
						adapter.setTimeout(1000);
						// The URL is the home value from preferences with
						// apps/controller/start.jsp appended as it stands; the config path is
						// passed alongside.
						adapter.getFromUrl(pref.getObvizoHome() + "apps/controller/start.jsp",pref.getConfigPath());
					} catch (JSONException e1) {
						
					}
					
					Toast.makeText(InformMail.this,pref.getText(T.MESSAGE_ANTROPIASERVER_EMAIL),Toast.LENGTH_LONG).show();
					finish();
    			}
    		}
        });
        
     	buttonCancel.setOnClickListener(new View.OnClickListener() {
  			public void onClick( View view ) { 
  				finish();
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
 	   // Returns true for every item, reporting the selection as handled once ActionHelper has
 	   // dispatched it.
 	   ActionHelper.startMenuActivity(this, item.getItemId());
 	   return true;
 }
}
