/*
 * Tells the user that a stream failed, and as soon as the screen is created it sends the stream's
 * name with the SEND_CORRUPTSTREAM action through JSONBaseAdapter to the address built from the
 * preferences. The OK button opens HomeActivity and finishes this activity, so going back does not
 * return here.
 */
package com.dorlenex.tracker.fm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obvizo.library.i18n.T;
import com.obvizo.library.i18n.Texte;
import com.dorlenex.tracker.R;
import com.dorlenex.tracker.json.JSONAction;
import com.dorlenex.tracker.json.JSONBaseAdapter;
import com.dorlenex.tracker.preferences.ObvizoPreferences;
import com.dorlenex.tracker.ui.HomeActivity;

import org.json.JSONException;

public class FMCorruptStream extends Activity {
private ObvizoPreferences pref;
private Texte t;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pref = ObvizoPreferences.getInstance(this);
		setContentView(R.layout.text_1button);
		getIntent();
		t = pref.getTexte();
		
		
		TextView label = (TextView) findViewById(R.id.text_headline);
		// Headline and button text are fixed English strings, while the body text comes from
		// Texte.
		label.setText("Stream Problem");
		
		TextView textBody = (TextView) findViewById(R.id.text_body);
		Spanned text = Html.fromHtml(t.get(T.TEXT_FM_CORRUPT_STREAM));
		textBody.setAutoLinkMask(Linkify.ALL);
		textBody.setLinksClickable(true);
		textBody.setText(text);
		
		Button buttonOK = (Button) findViewById(R.id.button1);
		buttonOK.setText("OK");
		buttonOK.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(FMCorruptStream.this,HomeActivity.class);
				startActivity(i);								
				FMCorruptStream.this.finish();				
			}
		});
		
		// A missing "streamname" extra is reported as "unknown".
		String streamname = getIntent().getStringExtra("streamname");
		if (streamname == null) {
			streamname = "unknown";
		}
						
		// The report is sent on each onCreate, so a recreated activity sends it again.
		JSONBaseAdapter adapter = new JSONBaseAdapter(this);
		adapter.setActionId(JSONAction.SEND_CORRUPTSTREAM.getAction());
		// A JSONException while building the request is swallowed, so a failed report never
		// changes what the user sees.
		try {
			adapter.put("streamname", streamname);
			adapter.setTimeout(1000);
			adapter.getFromUrl(pref.getObvizoHome()+pref.getObvizoHomeExt(), pref.getConfigPath(),JSONBaseAdapter.ResultType.NO_CACHE);
		}  catch (JSONException je){
			
		}
		
		
	}

}
