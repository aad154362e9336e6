/*
 * Shows the name, description, keywords, homepage and program URL of one station, looked up in
 * FmDbAdapter by the first URL of the "mediaurls" string list in the starting intent. If the
 * extras are missing, the list is empty or the lookup throws, the error is swallowed and the empty
 * FMStation created beforehand is displayed.
 */
package com.dorlenex.tracker.fm;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.obvizo.library.i18n.T;
import com.obvizo.library.i18n.Texte;
import com.dorlenex.tracker.R;
import com.dorlenex.tracker.fm.db.FmDbAdapter;
import com.dorlenex.tracker.fm.entities.FMStation;
import com.dorlenex.tracker.helper.ActionHelper;
import com.dorlenex.tracker.preferences.ObvizoPreferences;

import java.util.ArrayList;

public class FMDetail extends Activity {

	private Texte t;

	private ObvizoPreferences pref;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pref = ObvizoPreferences.getInstance(this);
		setContentView(R.layout.fm_detail);

		int orientation = getWindowManager().getDefaultDisplay().getOrientation();
		// Starts as a blank station, so the views below still have an object to read when the
		// lookup fails.
		FMStation station = new FMStation();
		
		try {
		ArrayList<String> urlList = getIntent().getExtras().getStringArrayList("mediaurls");
		
		FmDbAdapter fmdb = FmDbAdapter.getInstance(this);
	
		// initObvizoFM is called with the home setting before the lookup, in the same order FMList
		// uses before it queries stations.
		fmdb.initObvizoFM(pref.getObvizoHome());
		station = fmdb.getFMStation(urlList.get(0));
		} catch (Exception e){
		}																
					
		// Only the description and keywords labels come from Texte; the other labels are fixed
		// strings.
		t = pref.getTexte();
		
		TextView labelName = (TextView)findViewById(R.id.label_fm_name);		
		labelName.setText("Name:");		
		TextView textName = (TextView)findViewById(R.id.text_fm_name);
		textName.setText(station.getName());
		
						
		TextView labelDescription= (TextView)findViewById(R.id.label_fm_description);		
		labelDescription.setText(t.get(T.DESCRIPTION));				
		TextView textDescription= (TextView)findViewById(R.id.text_fm_description);
		textDescription.setText(station.getDescription());			
						
								
		TextView labelKeywords= (TextView)findViewById(R.id.label_fm_keywords);		
		labelKeywords.setText(t.get(T.KEYWORDS));							
		TextView textKeywords= (TextView)findViewById(R.id.text_fm_keywords);
		textKeywords.setText(station.getKeywords());
		
		TextView labelHome = (TextView)findViewById(R.id.label_fm_home);		
		labelHome.setText("Homepage");				
		TextView textHome= (TextView)findViewById(R.id.text_fm_home);
		textHome.setText(station.getHome());
		
		
		TextView labelProgram = (TextView)findViewById(R.id.label_fm_program);		
		labelProgram.setText("Program-Url");				
		TextView textProgram= (TextView)findViewById(R.id.text_fm_program);
		textProgram.setText(station.getProgram());
		
		
	}	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		ActionHelper.createOptionMenu(this, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {	
		// Every selected item goes to ActionHelper and is reported handled.
		ActionHelper.startMenuActivity(this,item.getItemId());
		return true;
	}
}
