/*
 * Publishes a recorded run as a public run. onCreate loads the run's entries by the "runid" intent
 * extra, fills in the localized texts, and wires up a send and a close button. Send requires a
 * non-empty title and otherwise shows an alert. publish() removes any public run matching the
 * first entry's position and the run distance, stores a new PublicRun with copied points, opens
 * the public runs list, finishes, and starts a database sync.
 */
package com.dorlenex.tracker.run.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.obvizo.library.i18n.T;
import com.obvizo.library.i18n.Texte;
import com.dorlenex.tracker.R;
import com.dorlenex.tracker.helper.Helper;
import com.dorlenex.tracker.preferences.ObvizoPreferences;
import com.dorlenex.tracker.publicrun.db.PublicRunDbAdapter;
import com.dorlenex.tracker.publicrun.db.PublicRunDbSync;
import com.dorlenex.tracker.publicrun.db.PublicRunEntryDbAdapter;
import com.dorlenex.tracker.publicrun.entities.PublicRun;
import com.dorlenex.tracker.publicrun.entities.PublicRunEntry;
import com.dorlenex.tracker.publicrun.ui.PublicRunsActivity;
import com.dorlenex.tracker.run.db.RunEntryDbAdapter;
import com.dorlenex.tracker.run.entities.Run;
import com.dorlenex.tracker.run.entities.RunEntry;
import com.dorlenex.tracker.ui.HomeActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Publish extends SherlockActivity {

	private TextView lableTitle;
	private EditText editTitle;
	private EditText editDescription;
	private ObvizoPreferences pref;
	/**
	 * Localized text source taken from the preferences in onCreate. onCreateOptionsMenu reads it,
	 * so that method relies on onCreate having run first.
	 */
	private Texte t;
	/**
	 * Run built from the requested run's entries; publish() reads its first entry, its distance
	 * and its create date.
	 */
	private Run run;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		setTheme(R.style.Theme_Sherlock);
		getSupportActionBar().setTitle(t.get(T.PUBLISH_TRACK));
		
		menu.add(0, 1, 0, "")
			.setIcon(R.drawable.home_white)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		return true;
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean callBack = false;
    	
    	switch(item.getItemId()) {
        // Id 1 is the only item added in onCreateOptionsMenu.
        case 1:
        	Intent i = new Intent(this, HomeActivity.class);
            this.startActivity(i);
            // Finishing removes this screen, so pressing back from home does not return to the
            // form.
            finish();
            callBack = true;
            break;
        default:
        	callBack = false;
    	}
    	
    	return callBack;
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTheme(R.style.Theme_Sherlock);
		setContentView(R.layout.run_publish);
		
		pref = ObvizoPreferences.getInstance(Publish.this);
		t = pref.getTexte();
		
		Button buttonSend = (Button)findViewById(R.id.button1);
		buttonSend.setText(t.get(T.PUBLISH));

		// A missing extra gives 0, which is passed unchanged to getRunEntryList.
		long runId = this.getIntent().getLongExtra("runid", 0);
		RunEntryDbAdapter rDb = RunEntryDbAdapter.getInstance(Publish.this);
		run = new Run(rDb.getRunEntryList(runId), Publish.this);
		
		Button buttonClose = (Button)findViewById(R.id.button2);

		lableTitle = (TextView) findViewById(R.id.label_title);
		
		 Spanned text = Html.fromHtml(t.get(T.TEXT_PUBLISH));
		 
	     // Turns e-mail addresses, phone numbers, map addresses and web URLs inside the
	     // HTML-rendered text into tappable links.
	     lableTitle.setAutoLinkMask(Linkify.EMAIL_ADDRESSES|Linkify.PHONE_NUMBERS|Linkify.MAP_ADDRESSES|Linkify.WEB_URLS );
	     lableTitle.setLinksClickable(true);
	     lableTitle.setText(text);
	     lableTitle.setFocusable(true);
	     lableTitle.requestFocus();
	     
	     
	     editTitle =(EditText) findViewById(R.id.edit_title);
	     editTitle.setHint(t.get(T.HINT_PUBLISH_TITLE));
	     editDescription =(EditText) findViewById(R.id.edit_description);
	     editDescription.setHint(t.get(T.HINT_PUBLISH_DESCRIPTION));
	     
		buttonSend.setOnClickListener(new View.OnClickListener() {
			   public void onClick( View view) {
				   
				   Bundle data = new Bundle();				  
				   // An empty title blocks publishing. The dialog theme is set before building the
				   // alert, and the normal theme is restored straight after show(), which returns
				   // without waiting for OK.
				   if(editTitle.getEditableText().toString() == null || editTitle.getEditableText().toString().length() == 0) {
					    Helper.setDialogTheme(Publish.this);
						new AlertDialog.Builder(Publish.this)
							.setMessage(pref.getText(T.MESSAGE_FILL_TITLE_FIELD))
							.setPositiveButton("OK", null)
							.show();
						pref.resetTheme();
					   
				   } else {
					   publish();
				   }
			   }});
		
		buttonClose.setOnClickListener(new View.OnClickListener() {
			   public void onClick( View view) {
				   Publish.this.finish(); 
			      }});    
	}
    
    private void publish() {
		PublicRunDbAdapter p = PublicRunDbAdapter.getInstance(Publish.this);
		try {
			// Looks for an earlier publication of this run by the first entry's longitude and
			// latitude plus the total distance. Any exception here, such as get(0) on an empty
			// entry list, is swallowed so publishing goes on.
			long oldId = p.getPublicRunId(run.getRunEntryList().get(0).getLongitude(), run.getRunEntryList().get(0).getLatitude(), run.getDistance());
			// Only a positive id means a record exists; deleting it makes republishing replace the
			// old public run instead of adding a second one.
			if(oldId > 0) { // delete existing public run
				PublicRun oldP = p.getPublicRun(oldId);
				p.deletePublicRun(oldP);
			}
		} catch(Exception e) { }
	    
		// Create public run
		PublicRun publicRun = new PublicRun();
		publicRun.setCreateDate(run.getCreateDate());
		publicRun.setLastupdate(Calendar.getInstance().getTime());
		publicRun.setDistance(run.getDistance());
		publicRun.setTitle(editTitle.getEditableText().toString());
		// The description is optional; an empty field leaves it unset.
		if(editDescription.getEditableText().toString() != null && editDescription.getEditableText().toString().length() > 0) {
			publicRun.setDescription(editDescription.getEditableText().toString());
		}
		
		List<RunEntry> runEntryList = run.getRunEntryList();
		
		// With no entries nothing is stored, and the activity stays open.
		if(runEntryList.size() > 0) {
			List<PublicRunEntry> publicRunEntryList = new ArrayList<PublicRunEntry>();
			RunEntry tmpEntry = runEntryList.get(0);
			publicRun.setLongitude(tmpEntry.getLongitude());
			publicRun.setLatitude(tmpEntry.getLatitude());
			
			// The run must be stored before the loop, because each entry takes publicRun.getId()
			// as its run id.
			p.persistPublicRun(publicRun);
			PublicRunEntryDbAdapter pe = PublicRunEntryDbAdapter.getInstance(Publish.this);
			
			final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

			for(RunEntry r : runEntryList) {
				PublicRunEntry e = new PublicRunEntry();
				e.setRunId(publicRun.getId());
				e.setCreateDate(r.getCreateDate());
				// Each copied entry keeps the original create date and position but gets a new
				// lastupdate timestamp.
				e.setLastupdate(Calendar.getInstance().getTime());
				e.setLatitude(r.getLatitude());
				e.setLongitude(r.getLongitude());
				
				publicRunEntryList.add(e);
			
				pe.persistPublicRunEntry(e);
			}
			
			Intent i = new Intent(this, PublicRunsActivity.class);
			this.startActivity(i);
			finish();
			// finish() only schedules the activity's end, so the code after it still runs and
			// starts the sync.
			PublicRunDbSync ps = new PublicRunDbSync(Publish.this, true);
			
			ps.performDbSync();
		}
	}		
	
}
