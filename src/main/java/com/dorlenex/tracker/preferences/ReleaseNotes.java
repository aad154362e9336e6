/*
 * Shows the localized release notes as HTML with clickable links. Its OK button closes this screen
 * and opens the main activity.
 */
package com.dorlenex.tracker.preferences;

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
import com.dorlenex.tracker.main;

public class ReleaseNotes extends Activity
{
	private ObvizoPreferences pref;
	private Texte t;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		pref = ObvizoPreferences.getInstance(this);
		setContentView(R.layout.text_1button);
		
		t = pref.getTexte();
    	TextView textHeadline = (TextView)findViewById(R.id.text_headline);
		textHeadline.setText("Releasenotes");
		TextView textBody = (TextView)findViewById(R.id.text_body);
		// The notes are parsed as HTML, and all Linkify patterns also run on the text, so plain
		// addresses in it become clickable.
		Spanned text = Html.fromHtml(t.get(T.TEXT_RELEASE_NOTES_VIEW));
		textBody.setAutoLinkMask(Linkify.ALL);
		textBody.setLinksClickable(true);
		textBody.setText(text);
		Button buttonOK = (Button)findViewById(R.id.button1);
		buttonOK.setText("OK");
		buttonOK.setOnClickListener(new android.view.View.OnClickListener() 
	    {
			public void onClick(View view) 
			{
				// Calling finish before starting main means this screen is not left on the back
				// stack once main opens.
				finish();
				Intent intent = new Intent(ReleaseNotes.this, main.class);
				startActivity(intent);
			}
		});
	}
}
