/*
 * Creates a new sync token from a name, a start time and a validity span, then registers it with
 * the server. onCreate fills the two label lists, sets defaults for both dates, and wires pickers
 * that write the chosen dates into the token. Save persists the token and starts a token sync
 * whose result reaches the handler. If the reloaded token has a key, a run sync starts and the
 * overview opens. Otherwise the token is deleted and a network error is shown.
 */
package com.dorlenex.tracker.token;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.obvizo.library.i18n.T;
import com.obvizo.library.i18n.Texte;
import com.dorlenex.tracker.R;
import com.dorlenex.tracker.adapter.PopupMenuListAdapter;
import com.dorlenex.tracker.entities.MenuEntry;
import com.dorlenex.tracker.helper.Helper;
import com.dorlenex.tracker.json.JSONAction;
import com.dorlenex.tracker.preferences.ObvizoPreferences;
import com.dorlenex.tracker.run.db.RunEntryDbSync;
import com.dorlenex.tracker.token.db.TokenDbAdapter;
import com.dorlenex.tracker.token.db.TokenDbSync;
import com.dorlenex.tracker.token.entities.Token;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TokenDetail extends SherlockActivity
{
	static final int DATE_DIALOG_ID = 0;

	private ObvizoPreferences pref;
	private Token token;
	private ProgressDialog pd;

	private Button buttonTracksFrom;
	private Button buttonValidUntil;
	private EditText editName;
	/**
	 * The label index matches the `which` cases of the start-date picker: 0 now, 1 today, 2
	 * yesterday, 3 last 7 days, 4 unlimited.
	 */
	private List<String> fromTexte = new ArrayList<String>();
	/**
	 * The label index matches the validity cases: 0 six hours, 1 one day, 2 seven days, 3 one year
	 * (365 days).
	 */
	private List<String> untilTexte = new ArrayList<String>();
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.setTheme(R.style.Theme_Sherlock);

		// The theme is set again before the title is changed, as in onCreate.
		getSupportActionBar().setTitle(pref.getText(T.NEW_SYNC));
		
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
	        	// Home starts the home screen and finishes this one.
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
		setContentView(R.layout.token_detail);

		pref = ObvizoPreferences.getInstance(this);
        final Texte t = pref.getTexte();
        
		// Set dropdown texts.
        fromTexte.add(t.get(T.NOW));
        fromTexte.add(t.get(T.TODAY));
        fromTexte.add(t.get(T.YESTERDAY));
        fromTexte.add(t.get(T.LAST_7_DAYS));
        fromTexte.add(t.get(T.UNLIMITED));
       
        untilTexte.add("6 " + t.get(T.HOURS));
        untilTexte.add("1 " + t.get(T.DAY));
        untilTexte.add("7 " + t.get(T.DAYS));
        untilTexte.add("1 " + t.get(T.YEAR));
        
		// The token starts empty; the name field shows whatever name the new token carries.
		token = new Token();

		editName = (EditText)findViewById(R.id.edit_name);
		editName.setText(token.getName());
		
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
        buttonSave.setText(t.get(T.SAVE));
        buttonSave.setOnClickListener(new View.OnClickListener()
		{
            public void onClick(View v)
            {
            	// An empty name only shows a prompt, so nothing is stored or sent.
            	if(editName.getEditableText().toString() != null && editName.getEditableText().toString().length() != 0)
            	{
            		token.setName(editName.getEditableText().toString());
            		
            		TokenDbAdapter dbAdapter = TokenDbAdapter.getInstance(TokenDetail.this);
    				// The token is saved before the sync starts, so the handler can reload it by
    				// id.
    				dbAdapter.persistToken(token);
                    
            		Helper.setDialogTheme(TokenDetail.this);
            		// The progress dialog is indeterminate and cannot be cancelled; only the
            		// handler dismisses it.
            		pd = ProgressDialog.show(TokenDetail.this,
            				pref.getText(T.MESSAGE_PLEASE_WAIT),
            				pref.getText(T.MESSAGE_SYNC_SERVER),
            				true, false);
            		pref.resetTheme();
            		
                    // TOKEN_DBSYNC sends the new token; the handler below reacts to
                    // MESSAGE_TOKENSYNC.
                    TokenDbSync tokenDbSync = new TokenDbSync(TokenDetail.this, true, handler);
                    tokenDbSync.performDbSync(JSONAction.TOKEN_DBSYNC);
            	}
            	else
            	{
            		Helper.setDialogTheme(TokenDetail.this);

            		new AlertDialog.Builder(TokenDetail.this)
            		.setMessage(pref.getText(T.MESSAGE_FILL_TITLE_FIELD))
            		.setPositiveButton("OK", null)
            		.show();
            		
            		pref.resetTheme();
            	}
            }
        });

        buttonTracksFrom = (Button) findViewById(R.id.button_valid_from);
        // The default start is label 0 (now), and the next line stores the current time to match
        // it.
        buttonTracksFrom.setText(pref.getText(T.TRACKS_FROM) + ":   " + fromTexte.get(0));
		token.setStartDate(Calendar.getInstance().getTime());
        buttonTracksFrom.setOnClickListener(new View.OnClickListener()
		{
    		public void onClick(View v)
            {
        		ArrayList<MenuEntry> menuList = new ArrayList<MenuEntry>();
        		menuList.add(new MenuEntry(R.drawable.blank_line, fromTexte.get(0)));
        		menuList.add(new MenuEntry(R.drawable.blank_line, fromTexte.get(1)));
        		menuList.add(new MenuEntry(R.drawable.blank_line, fromTexte.get(2)));
        		menuList.add(new MenuEntry(R.drawable.blank_line, fromTexte.get(3)));
        		menuList.add(new MenuEntry(R.drawable.blank_line, fromTexte.get(4)));

        		final PopupMenuListAdapter adapter = new PopupMenuListAdapter(TokenDetail.this,menuList);

        		new AlertDialog.Builder(TokenDetail.this)
        		.setTitle(t.get(T.VALIDITY))
        		.setAdapter(adapter,  new DialogInterface.OnClickListener()
        		{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
			    		// Each choice starts from the current time at the moment of the click.
			    		Calendar fromDate = Calendar.getInstance();
						
			            switch(which)
			            {
			            	case 0:
			            		// NOW
			            		break;
			            	case 1:
			            		// TODAY
			            		fromDate.set(Calendar.HOUR_OF_DAY, 0);
			            		fromDate.set(Calendar.MINUTE, 0);
			            		break;
			            	case 2:
			            		// YESTERDAY
			            		fromDate.set(Calendar.HOUR_OF_DAY, 0);
			            		fromDate.set(Calendar.MINUTE, 0);
			            		// Midnight of today minus one calendar day, so 14:35 on the 10th
			            		// becomes 00:00 on the 9th.
			            		fromDate.add(Calendar.DAY_OF_MONTH, -1);
			            		break;
			            	case 3:
			            		// LAST 7 DAYS
			            		fromDate.set(Calendar.HOUR_OF_DAY, 0);
			            		fromDate.set(Calendar.MINUTE, 0);
			            		// Midnight of today minus seven days, so the span covers the past
			            		// seven whole days plus today.
			            		fromDate.add(Calendar.DAY_OF_MONTH, -7);
			            		break;
			            	case 4:
			            		// UNLIMITED
			            		fromDate.setTimeInMillis(0);
			            		break;
			            }

			            token.setStartDate(fromDate.getTime());
						
						// The label is read by `which`, so it stays in step with the date chosen
						// above.
						buttonTracksFrom.setText(pref.getTexte().get(T.TRACKS_FROM) + ":   " + fromTexte.get(which));
						
			    		// The theme is set again after the picker dialog closes.
			    		setTheme(R.style.Theme_Sherlock);
					}
        		})
        		.show();
            }
        });
        
        buttonValidUntil = (Button) findViewById(R.id.button_valid_until);
        Calendar validUntil = Calendar.getInstance();
        // The default validity depends on the version: the full version gets 365 days (label 3),
        // any other version gets 6 hours (label 0).
        if(Helper.isFullVersion(this))
        {
        	validUntil.add(Calendar.DAY_OF_MONTH, 365);
            buttonValidUntil.setText(pref.getText(T.VALIDITY) + ": " + untilTexte.get(3));
        }
        else
        {
        	validUntil.add(Calendar.HOUR, 6);
            buttonValidUntil.setText(pref.getText(T.VALIDITY) + ": " + untilTexte.get(0));
        }
        
        // The max date is set even if the user never opens the picker, so every saved token has
        // one.
        token.setMaxDate(validUntil.getTime());
        
        buttonValidUntil.setOnClickListener(new View.OnClickListener()
		{
            public void onClick(View v)
            {
        		ArrayList<MenuEntry> menuList = new ArrayList<MenuEntry>();
        		menuList.add(new MenuEntry(R.drawable.blank_line, untilTexte.get(0)));
        		menuList.add(new MenuEntry(R.drawable.blank_line, untilTexte.get(1)));
        		menuList.add(new MenuEntry(R.drawable.blank_line, untilTexte.get(2)));
        		menuList.add(new MenuEntry(R.drawable.blank_line, untilTexte.get(3)));

        		final PopupMenuListAdapter adapter = new PopupMenuListAdapter(TokenDetail.this,menuList);

        		new AlertDialog.Builder(TokenDetail.this)
        		.setTitle(t.get(T.VALIDITY))
        		.setAdapter(adapter,  new DialogInterface.OnClickListener()
        		{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Outside the full version only the 6-hour choice applies; any other
						// choice opens the billing screen and leaves the max date and label
						// unchanged.
						if(!Helper.isFullVersion(TokenDetail.this) && which > 0)
						{
							Intent i = new Intent(TokenDetail.this, Helper.getBillingClass(TokenDetail.this));
							startActivity(i);
						}
						else
						{
							// The end is counted from the moment of the click, not from the start
							// date; choosing 1 at 12:00 gives 12:00 the next day.
							Calendar validUntil = Calendar.getInstance();
							switch(which)
							{
								case 0:
									validUntil.add(Calendar.HOUR, 6);
									break;
								case 1:
									validUntil.add(Calendar.DAY_OF_MONTH, 1);
									break;
								case 2:
									validUntil.add(Calendar.DAY_OF_MONTH, 7);
									break;
								case 3:
									validUntil.add(Calendar.DAY_OF_MONTH, 365);
									break;
							}
							token.setMaxDate(validUntil.getTime());

							// The label index matches the case applied above.
							buttonValidUntil.setText(pref.getText(T.VALIDITY) + ": " + untilTexte.get(which));
						}
						
			    		setTheme(R.style.Theme_Sherlock);
					}
        		})
        		.show();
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
    				// The dialog may already be gone, so it is dismissed only while it is still
    				// showing.
    				if(pd != null && pd.isShowing())
    				{
    					pd.dismiss();
    				}

    				TokenDbAdapter dbAdapter = TokenDbAdapter.getInstance(TokenDetail.this);
    				// The row is read again, because the sync may have written the key into the
    				// stored token and the field still holds the old copy.
    				token = dbAdapter.getToken(token.getId());
    				
    				// A null or empty key means the server did not register the token.
    				if(token.getKey() == null || token.getKey().length() == 0)
    				{
    					// The token is deleted before the error dialog appears, so a failed token
    					// never stays stored.
    					dbAdapter.deleteToken(token);

                		Helper.setDialogTheme(TokenDetail.this);
                		new AlertDialog.Builder(TokenDetail.this).setMessage(pref.getText(T.MESSAGE_NETWORK_ERROR)).setCancelable(false).setPositiveButton(pref.getText(T.OK), new DialogInterface.OnClickListener() 
                		{
                			public void onClick(DialogInterface dialog, int whichButton) 
                			{
                				// RESULT_FIRST_USER tells the caller the creation failed.
                				setResult(Activity.RESULT_FIRST_USER);
                				finish();
                			}
                		}).show();
                		pref.resetTheme();
    				}
    				else
    				{
        				// The run sync gets this handler too, but only MESSAGE_TOKENSYNC is
        				// handled here.
        				RunEntryDbSync runEntryDbSync = new RunEntryDbSync(getApplicationContext(), false, this, true);
        				runEntryDbSync.performDbSync();
        				
        				startActivity(new Intent(getApplication(), TokenOverview.class));
        				finish();    					
    				}
    				break;
    		}
            super.handleMessage(message);
        }
	};
}
