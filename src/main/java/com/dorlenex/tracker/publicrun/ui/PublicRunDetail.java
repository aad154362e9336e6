/*
 * Shows a public run's title, description and total track length, loaded by the run id passed in
 * the intent. When withlastspeed is set, the distance field instead shows one entry's distance
 * under a section-distance label. The OK button only closes the activity.
 */
package com.dorlenex.tracker.publicrun.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obvizo.library.i18n.T;
import com.obvizo.library.i18n.Texte;
import com.dorlenex.tracker.R;
import com.dorlenex.tracker.preferences.ObvizoPreferences;
import com.dorlenex.tracker.publicrun.db.PublicRunDbAdapter;
import com.dorlenex.tracker.publicrun.entities.PublicRun;
import com.dorlenex.tracker.publicrun.entities.PublicRunEntry;

public class PublicRunDetail extends Activity {

	private TextView labelDistance;
	private TextView textDistance;
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final ObvizoPreferences pref = ObvizoPreferences.getInstance(this);
		setContentView(R.layout.publicrun_detail);
		final Texte t = pref.getTexte();
		final Intent i = getIntent();
		// The extras are put by MapFragment; 0 and false are the defaults when an extra is absent.
		final long runId = i.getLongExtra( "runid" , 0 );
		final boolean withLastSpeed = i.getBooleanExtra("withlastspeed",false);
		final long runEntryId = i.getLongExtra( "runentryid" , 0 );
		final PublicRunDbAdapter db = PublicRunDbAdapter.getInstance(this);
		final PublicRun run = db.getPublicRunWithEntries(runId);
		final TextView textHeadline = (TextView)findViewById(R.id.text_headline);
		final TextView textDescription = (TextView)findViewById(R.id.text_description);
		textDescription.setText(run.getDescription());
		textHeadline.setText(run.getTitle());
		labelDistance = (TextView)findViewById(R.id.label_distance);
		textDistance = (TextView)findViewById(R.id.text_distance);
		labelDistance.setText(t.get(T.TRACK_LENGTH));
		textDistance.setText(String.valueOf(run.getDistanceAsString()));
		if(withLastSpeed){
			PublicRunEntry runEntry = null;
			// Entry id 0 selects the run's last entry; otherwise the entry with that id is
			// searched, and since the loop has no break, the last match wins.
			if(runEntryId == 0)
				runEntry = run.getLastRunEntry(); 
			else
				for(PublicRunEntry r : run.getRunEntryList()){
					if(r.getId() == runEntryId)
						runEntry = r;
				}
			// The label is switched as well, so the value reads as the entry's section distance
			// rather than the whole track length.
			textDistance.setText(String.valueOf(run.getDistanceAsString(runEntry.getDistance())));
			labelDistance.setText(t.get(T.SECTION_DISTANCE));
		}
		final Button buttonOK = (Button)findViewById(R.id.button1);
		buttonOK.setText("OK");
		buttonOK.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				finish();
				
			}
		});


	}
}
