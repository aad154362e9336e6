/*
 * Shows the localized Simple Radio description as HTML with clickable links. Its Install button
 * launches the intent built by Helper.getSimpleRadioIntent.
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
import com.dorlenex.tracker.helper.Helper;

public class SimpleRadio extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		ObvizoPreferences pref = ObvizoPreferences.getInstance(this);
		setContentView(R.layout.text_1button);
		
		Texte t = pref.getTexte();
    	TextView textHeadline = (TextView)findViewById(R.id.text_headline);
		textHeadline.setText("Simple Radio");
		TextView textBody = (TextView)findViewById(R.id.text_body);
		// The text is parsed as HTML, and all Linkify patterns then turn plain addresses in it
		// into links.
		Spanned text = Html.fromHtml(t.get(T.TEXT_SIMPLE_RADIO));
		textBody.setAutoLinkMask(Linkify.ALL);
		textBody.setLinksClickable(true);
		textBody.setText(text);
		Button buttonOK = (Button)findViewById(R.id.button1);
		buttonOK.setText("Install");
		buttonOK.setOnClickListener(new android.view.View.OnClickListener() 
	    {
			// Unlike the OK button on the release notes screen, Install does not call finish, so
			// this screen stays beneath whatever the intent opens.
			public void onClick(View view) 
			{
				Intent intent = Helper.getSimpleRadioIntent(SimpleRadio.this);
				startActivity(intent);
			}
		});
	}
}
