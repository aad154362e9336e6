/*
 * Shows a help page for the sync feature, with a headline and texts for an introduction and three
 * steps, all taken from the app's translated strings. Each text is parsed as HTML so markup inside
 * the translations shows as formatting. OK goes back to the token overview.
 */
package com.dorlenex.tracker.token;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obvizo.library.i18n.T;
import com.obvizo.library.i18n.Texte;
import com.dorlenex.tracker.R;
import com.dorlenex.tracker.preferences.ObvizoPreferences;

public class TokenHelp extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ObvizoPreferences pref = ObvizoPreferences.getInstance(this);
		
		setContentView(R.layout.token_help);

        Texte t = pref.getTexte();

		TextView text = (TextView)findViewById(R.id.text_headline);
		// The word "Sync" is fixed in code, and only the "help" word comes from the translations.
		text.setText(Html.fromHtml("Sync " + t.get(T.HELP)));

		TextView text1 = (TextView)findViewById(R.id.text_token_help_intro);
		// Html.fromHtml turns tags in the translated text into styled spans, so a tag is shown as
		// formatting rather than as literal text.
		text1.setText(Html.fromHtml(t.get(T.TEXT_TOKEN_HELP_INTRO)));

		TextView text2 = (TextView)findViewById(R.id.text_token_help_add);
		text2.setText(Html.fromHtml(t.get(T.TEXT_TOKEN_HELP_STEP1)));

		TextView text3 = (TextView)findViewById(R.id.text_token_help_send);
		text3.setText(Html.fromHtml(t.get(T.TEXT_TOKEN_HELP_STEP2)));

		TextView text4 = (TextView)findViewById(R.id.text_token_help_mail);
		text4.setText(Html.fromHtml(t.get(T.TEXT_TOKEN_HELP_STEP3)));

		Button buttonOK = (Button) findViewById(R.id.button1);
        // The label is fixed in code and is not looked up in the translations like the other
        // texts.
        buttonOK.setText("OK");
        buttonOK.setOnClickListener(new View.OnClickListener()
		{
            public void onClick(View v)
            {
				// An overview still on the back stack is brought to the top (else a new one starts) and this
				// screen finishes, so it leaves the back stack.
				Intent i = new Intent(TokenHelp.this, TokenOverview.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(i);
				finish();
            }
        });
	}
}
