/*
 * Shows a summary of one run. The run comes from the "runid" extra, or from rDb.getRunId(true)
 * when that extra is missing or 0. Its entries form a Run that supplies the headline date,
 * duration, distance and average speed. When "withlastspeed" is set, the duration and distance are
 * replaced by one entry's figures: the entry matching "runentryid", or the last entry when that id
 * is 0. The section labels and speed row are then shown; otherwise the speed row is hidden.
 */
package com.dorlenex.tracker.run.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TableRow;
import android.widget.TextView;

import com.obvizo.library.i18n.T;
import com.obvizo.library.i18n.Texte;
import com.dorlenex.tracker.R;
import com.dorlenex.tracker.preferences.ObvizoPreferences;
import com.dorlenex.tracker.run.db.RunEntryDbAdapter;
import com.dorlenex.tracker.run.entities.Run;
import com.dorlenex.tracker.run.entities.RunEntry;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class RunDetail extends Activity {

	private TextView labelDuration;
	private TextView labelDistance;
	private TextView labelTotalSpeed;
	private TextView labelLastSpeed;

	private TextView textDuration;
	private TextView textDistance;
	private TextView textTotalSpeed;
	private TextView textLastSpeed;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ObvizoPreferences pref = ObvizoPreferences.getInstance(RunDetail.this);
		setContentView(R.layout.run_detail);
		Texte t = pref.getTexte();
		
		Intent i = this.getIntent();
		// A missing extra defaults to 0, which tells the code below to ask the adapter via
		// getRunId(true).
		long runId = i.getLongExtra("runid", 0);
		boolean withLastSpeed = i.getBooleanExtra("withlastspeed", false);
		long runEntryId = i.getLongExtra("runentryid", 0);
		
		RunEntryDbAdapter rDb = RunEntryDbAdapter.getInstance(RunDetail.this);
		if(runId == 0) {
			runId = rDb.getRunId(true);
		}
		Run run = new Run(rDb.getRunEntryList(runId), RunDetail.this);
		
		TextView textHeadline = (TextView) findViewById(R.id.text_headline);
        final SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        df.format(Calendar.getInstance().getTime());
		// The headline is the run's creation time with two-digit day and month, a four-digit year,
		// and 24-hour hours and minutes.
		String headline = df.format(run.getCreateDate());
		textHeadline.setText(headline);
		
		
		TableRow tableRow = (TableRow) findViewById(R.id.row_last_speed);
		
		labelDuration = (TextView) findViewById(R.id.label_duration);
		textDuration = (TextView) findViewById(R.id.text_duration);
		labelDistance = (TextView) findViewById(R.id.label_distance);
		textDistance = (TextView) findViewById(R.id.text_distance);
		labelTotalSpeed = (TextView) findViewById(R.id.label_total_speed);
		textTotalSpeed = (TextView) findViewById(R.id.text_total_speed);
		
		// Labels for whole-run figures; the withLastSpeed branch overwrites them with section
		// labels.
		labelDistance.setText(t.get(T.DISTANCE));
		labelTotalSpeed.setText(t.get(T.TOTAL_SPEED_SHORT));
		labelDuration.setText(t.get(T.TIME));
		textDuration.setText(String.valueOf(run.getDurationAsString()));
		textDistance.setText(String.valueOf(run.getDistanceAsString()));
		textTotalSpeed.setText(String.valueOf(run.getSpeedAsString()));
		
		if(withLastSpeed) {
			
			RunEntry runEntryReport = null;
			if(runEntryId == 0) {
				runEntryReport = run.getLastRunEntry();
			} else {
				// Scans every entry and keeps the last one whose id equals runEntryId.
				for(RunEntry r : run.getRunEntryList()) {
					if(r.getId() == runEntryId) {
						runEntryReport = r;
					}
				}
			}
			
			// The Run formats the single entry's distance and duration, so section figures use the
			// same format as the whole-run figures.
			textDistance.setText(String.valueOf(run.getDistanceAsString(runEntryReport.getDistance())));
			textDuration.setText(String.valueOf(run.getDurationAsString(runEntryReport.getDuration())));
			
			labelLastSpeed = (TextView) findViewById(R.id.label_last_speed);
			labelDistance.setText(t.get(T.SECTION_DISTANCE));
			labelLastSpeed.setText(t.get(T.SECTION_SPEED));
			labelDuration.setText(t.get(T.SECTION_TIME));
			textLastSpeed = (TextView) findViewById(R.id.text_last_speed);
			textLastSpeed.setText(String.valueOf(runEntryReport.getSpeedAsString()));
		} else {
			// Hides the whole last-speed table row, label and value together.
			tableRow.setVisibility(View.GONE);
		}
		
		Button buttonOK = (Button)findViewById(R.id.button1);
		// The button text is a fixed "OK" and is not taken from the localized texts.
		buttonOK.setText("OK");
		buttonOK.setOnClickListener(new View.OnClickListener() {
		   public void onClick( View view) {
			   RunDetail.this.finish(); 
		      }});

	}

}
