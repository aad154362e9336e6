/*
 * Lets the user switch the app language between English and German, with the screen itself
 * labelled in the current language. Each button stores its code ("en" or "de") through pref and
 * then starts the next screen. During first run that is NoSdcard or FirstRun, depending on whether
 * a card is present; otherwise it is HomeActivity. The two handlers differ only in the code and
 * must be kept in step.
 */
package com.dorlenex.tracker.preferences;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obvizo.library.i18n.T;
import com.obvizo.library.i18n.Texte;
import com.dorlenex.tracker.FirstRun;
import com.dorlenex.tracker.NoSdcard;
import com.dorlenex.tracker.R;
import com.dorlenex.tracker.ui.HomeActivity;

public class Language extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.pref = ObvizoPreferences.getInstance(this);
		setContentView(R.layout.pref_language);
		
		// A missing extra counts as not first run, which leads to HomeActivity.
		isFirstrun = getIntent().getBooleanExtra("firstrun", false);

		Texte t = pref.getTexte();

		TextView language = (TextView) findViewById(R.id.text_headline);
		// Labels are set once here, so they keep the old language even after a button changes it.
		language.setText(t.get(T.LANGUAGE));

		Button buttonGerman = (Button) findViewById(R.id.button_german);
		buttonGerman.setText(t.get(T.LANG_GERMAN));
		Button buttonEnglish = (Button) findViewById(R.id.button_english);
		buttonEnglish.setText(t.get(T.LANG_ENGLISH));
		buttonEnglish.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// pref is set in onCreate and is fetched again here only if it is null.
				if (pref == null ) {
					pref = ObvizoPreferences.getInstance(Language.this);
				}
				pref.setLanguage("en");
				if (isFirstrun) {
					// During first run, a missing card sends the user to NoSdcard instead of FirstRun.
					if (!pref.hasSdcard()) {
						Intent i = new Intent(Language.this, NoSdcard.class);
						startActivityForResult(i, ACTIVITY_CREATE);						
					} else {
						Intent i = new Intent(Language.this, FirstRun.class);
						startActivityForResult(i, ACTIVITY_CREATE);
					}
				} else {
					Intent i = new Intent(Language.this, HomeActivity.class);
					// This screen is not finished, so it stays beneath the one started here.
					startActivityForResult(i, ACTIVITY_CREATE);
					
				}
			}
		});

		buttonGerman.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (pref == null ) {
					pref = ObvizoPreferences.getInstance(Language.this);
				}
				pref.setLanguage("de");
				if (isFirstrun) {
					if (!pref.hasSdcard()) {
						Intent i = new Intent(Language.this, NoSdcard.class);
						startActivityForResult(i, ACTIVITY_CREATE);						
					} else {
						Intent i = new Intent(Language.this, FirstRun.class);
						startActivityForResult(i, ACTIVITY_CREATE);
					}
				} else {
					Intent i = new Intent(Language.this, HomeActivity.class);
					startActivityForResult(i, ACTIVITY_CREATE);
					
				}
			}
		});

	}

	private static final int ACTIVITY_CREATE = 0;

	private ObvizoPreferences pref;

	private boolean isFirstrun = false;

}
