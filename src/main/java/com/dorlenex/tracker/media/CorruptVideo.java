/*
 * Shows a localized notice about a video that could not be played, rendered from HTML with
 * clickable links, plus one button that opens the main activity. The header is hidden, and the
 * options menu is built and handled through ActionHelper.
 */
package com.dorlenex.tracker.media;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obvizo.library.i18n.T;
import com.obvizo.library.i18n.Texte;
import com.dorlenex.tracker.R;
import com.dorlenex.tracker.helper.ActionHelper;
import com.dorlenex.tracker.main;
import com.dorlenex.tracker.preferences.ObvizoPreferences;

public class CorruptVideo extends Activity {
	private static final int ACTIVITY_START = 1;

	private Texte t;

	private ObvizoPreferences pref;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pref = ObvizoPreferences.getInstance(this);
		setContentView(R.layout.text_1button);
		findViewById(R.id.layout_header).setVisibility(View.GONE);
		t = pref.getTexte();

		TextView textBody = (TextView) findViewById(R.id.text_body);
		Spanned text = Html.fromHtml(t.get(T.TEXT_CORRUPT_VIDEO_VIEW));
		SpannableString linked = new SpannableString(text);
		// Linkify.addLinks removes existing URLSpans before adding its own. The anchors produced
		// by the HTML are therefore saved with their start, end and flags, then put back
		// afterwards, so both the HTML links and plain-text URLs end up clickable.
		URLSpan[] anchors = linked.getSpans(0, linked.length(), URLSpan.class);
		int[][] bounds = new int[anchors.length][];
		for (int i = 0; i < anchors.length; i++) {
			bounds[i] = new int[] { linked.getSpanStart(anchors[i]), linked.getSpanEnd(anchors[i]),
					linked.getSpanFlags(anchors[i]) };
		}
		android.text.util.Linkify.addLinks(linked, android.text.util.Linkify.ALL);
		for (int i = 0; i < anchors.length; i++) {
			linked.setSpan(anchors[i], bounds[i][0], bounds[i][1], bounds[i][2]);
		}
		// With the auto-link mask cleared, setText does not run Linkify again, which would drop
		// the restored anchors a second time.
		textBody.setAutoLinkMask(0);
		// LinkMovementMethod is what makes the spans react to taps.
		textBody.setMovementMethod(LinkMovementMethod.getInstance());
		textBody.setLinksClickable(true);
		textBody.setText(linked);

		Button buttonClose = (Button) findViewById(R.id.button1);
		buttonClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(CorruptVideo.this, main.class);
				startActivityForResult(i, ACTIVITY_START);
			}
		});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		ActionHelper.createOptionMenu(this, menu);

		// Returning true lets the menu filled by ActionHelper be shown.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		ActionHelper.startMenuActivity(this, item.getItemId());
		return true;
	}
}
