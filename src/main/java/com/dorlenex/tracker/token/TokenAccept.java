/*
 * Lets the user accept a shared sync key opened from a link and downloads that token from the
 * server. onCreate takes the key from the last segment of the intent's data URI and wires the
 * buttons. Accept stores the token locally and starts a token sync whose result comes back to the
 * handler. The handler then either starts a run sync and opens the token overview, or removes the
 * stored token after a network error.
 */
package com.dorlenex.tracker.token;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.obvizo.library.i18n.T;
import com.obvizo.library.i18n.Texte;
import com.dorlenex.tracker.R;
import com.dorlenex.tracker.helper.Helper;
import com.dorlenex.tracker.json.JSONAction;
import com.dorlenex.tracker.preferences.ObvizoPreferences;
import com.dorlenex.tracker.run.db.RunEntryDbSync;
import com.dorlenex.tracker.token.db.TokenDbAdapter;
import com.dorlenex.tracker.token.db.TokenDbSync;
import com.dorlenex.tracker.token.entities.Token;

public class TokenAccept extends SherlockActivity
{
	static final int DATE_DIALOG_ID = 0;

	private ObvizoPreferences pref;
	private Token token;
	private ProgressDialog pd;

	private Button buttonTracksFrom;
	private Button buttonValidUntil;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// The theme is set again here as well as in onCreate, before the action bar title is
		// changed.
		this.setTheme(R.style.Theme_Sherlock);
		
		getSupportActionBar().setTitle(pref.getText(T.SYNC_REQUEST));
		
        // Item id 1 is the id that onOptionsItemSelected treats as Home.
        menu.add(Menu.NONE, 1, 0, "")
        .setIcon(R.drawable.home_white)
        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
    	switch(item.getItemId())
    	{
	        case 1: // Home
	        	// Home starts the home screen and finishes this one, so Back does not return to
	        	// the pending request.
	        	Intent i = new Intent(this, com.dorlenex.tracker.ui.HomeActivity.class);
	        	startActivity(i);
	        	finish();
	            return(true);
    	}
    	
    	return(false);
    }
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setTheme(R.style.Theme_Sherlock); 
		setContentView(R.layout.token_accept);

		pref = ObvizoPreferences.getInstance(this);
        Texte t = pref.getTexte();

		// Fill token.
		token = new Token();
		// With no data URI the key stays unset, so Accept goes straight to the overview; for a URI
		// ending in "/k1" the key is "k1".
		Uri data = getIntent().getData(); 
		if(data != null)
		{
			token.setKey(data.getLastPathSegment());
		}

		TextView body = (TextView)findViewById(R.id.text_body);
		body.setText(t.get(T.QUESTION_ACCEPT_SYNC_REQUEST));

		TextView sync = (TextView)findViewById(R.id.text_sync_duration);
		sync.setText(t.get(T.TEXT_SYNC_DURATION));
		// The sync-duration text is made visible only in the full version.
		if(Helper.isFullVersion(this))
		{
			sync.setVisibility(View.VISIBLE);
		}
		
		Button buttonCancel = (Button) findViewById(R.id.button2);
        buttonCancel.setText(t.get(T.CANCEL));
        buttonCancel.setOnClickListener(new View.OnClickListener()
		{
            public void onClick(View v)
            {
            	finish();
            }
        });

        Button buttonSave = (Button) findViewById(R.id.button1);
        buttonSave.setText(t.get(T.ACCEPT));
        buttonSave.setOnClickListener(new View.OnClickListener()
		{
            public void onClick(View v)
            {
        		TokenDbAdapter dbAdapter = TokenDbAdapter.getInstance(TokenAccept.this);
            	// Only a non-empty key that is not stored yet starts a download; an empty key or a
            	// duplicate opens the overview and leaves this screen open.
            	if(token.getKey() != null && token.getKey().length() > 0 && !dbAdapter.existKey(token))
            	{
            		Helper.setDialogTheme(TokenAccept.this);
            		// The progress dialog is indeterminate and cannot be cancelled, so the user
            		// waits until the handler dismisses it.
            		pd = ProgressDialog.show(TokenAccept.this,
            				pref.getText(T.MESSAGE_PLEASE_WAIT),
            				pref.getText(T.MESSAGE_SYNC_SERVER),
            				true, false);
            		pref.resetTheme();

            		// The token is saved before the sync starts, so the handler can reload it by
            		// id afterwards.
            		dbAdapter.persistToken(token);

                    // The handler passed here receives MESSAGE_TOKENSYNC when the sync ends.
                    TokenDbSync tokenDbSync = new TokenDbSync(TokenAccept.this, true, handler);
                    tokenDbSync.performDbSync(JSONAction.TOKEN_DETAIL);            		
            	}
            	else
            	{
            		Intent i = new Intent(TokenAccept.this, TokenOverview.class);
            		startActivity(i);
            	}
            }
        });
	}
	
	private Handler handler = new Handler()
	{
        @Override
        public void handleMessage(Message message)
        {
    		switch(message.what)
    		{
    			case TokenDbSync.MESSAGE_TOKENSYNC:
    				if(pd != null && pd.isShowing())
    				{
    					pd.dismiss();
    				}

    				TokenDbAdapter dbAdapter = TokenDbAdapter.getInstance(TokenAccept.this);
    				// The row is read again because the field still holds the copy from before the
    				// sync.
    				token = dbAdapter.getToken(token.getId());

    				// A sync id above zero marks the download as successful; zero or less takes
    				// the error branch.
    				if(token.getSyncid() > 0)
    				{
    	    			// The run sync gets this handler too, but the switch only reacts to
    	    			// MESSAGE_TOKENSYNC.
    	    			RunEntryDbSync runEntryDbSync = new RunEntryDbSync(getApplicationContext(), false, this, true);
    	    			runEntryDbSync.performDbSync();
    	    			
	    				Intent i = new Intent(TokenAccept.this, TokenOverview.class);
	    				startActivity(i);
	    				finish();    					
    				}
    				else
    				{
                		Helper.setDialogTheme(TokenAccept.this);
                		// The dialog cannot be dismissed with Back, so cleanup happens only
                		// through OK.
                		new AlertDialog.Builder(TokenAccept.this).setMessage(pref.getText(T.MESSAGE_NETWORK_ERROR)).setCancelable(false).setPositiveButton(pref.getText(T.OK), new DialogInterface.OnClickListener() 
                		{
                			public void onClick(DialogInterface dialog, int whichButton) 
                			{
        	    				TokenDbAdapter dbAdapter = TokenDbAdapter.getInstance(TokenAccept.this);
        	    				// Deleting the local token on OK means a later Accept with the
        	    				// same key is not blocked by existKey.
        	    				dbAdapter.deleteToken(token);

        	    				// RESULT_FIRST_USER tells the caller the request failed.
        	    				setResult(Activity.RESULT_FIRST_USER);
        	            		finish();
                			}
                		}).show();
                		pref.resetTheme();    					
    				}
    				break;
    		}
            super.handleMessage(message);
        }
	};	
	
}
