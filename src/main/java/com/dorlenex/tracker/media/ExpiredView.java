/*
 * Shows the expired layout with one localized notice text taken from the preferences' text set; it
 * has no buttons or menu handlers.
 */
package com.dorlenex.tracker.media;

import android.app.Activity;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.obvizo.library.i18n.T;
import com.obvizo.library.i18n.Texte;
import com.dorlenex.tracker.R;
import com.dorlenex.tracker.media.db.FolderDbAdapter;
import com.dorlenex.tracker.media.entities.Folder;
import com.dorlenex.tracker.preferences.ObvizoPreferences;

public class ExpiredView extends Activity {
	private static final int ACTIVITY_START = 1;

	private FolderDbAdapter dbAdapter;

	private Folder folder;
	private ObvizoPreferences pref;

	private EditText titleEdit;
	private TextView directory;
	private Texte t;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.expired);
		getWindowManager().getDefaultDisplay().getOrientation();

		pref = ObvizoPreferences.getInstance(this);
		// The text set comes from preferences, so pref must be loaded before any lookup.
		t = pref.getTexte();

		TextView textHeader = (TextView) findViewById(R.id.text_expired);
		textHeader.setText(t.get(T.TEXT_EXPIRED_VIEW));
	}
}
