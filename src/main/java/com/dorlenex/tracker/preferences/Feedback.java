/*
 * Shows a localized feedback prompt with clickable links and a text field, and sends the typed
 * text to the server in the background. Send with non-empty text starts UpdateTask and shows a
 * confirmation at once, before the request ends. Empty text raises an alert instead. UpdateTask
 * posts the text as a SEND_FEEDBACK JSON action and then finishes the activity, so the screen
 * closes after the request attempt; Close finishes it directly.
 */
package com.dorlenex.tracker.preferences;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obvizo.library.i18n.T;
import com.obvizo.library.i18n.Texte;
import com.dorlenex.tracker.R;
import com.dorlenex.tracker.helper.Helper;
import com.dorlenex.tracker.json.JSONAction;
import com.dorlenex.tracker.json.JSONBaseAdapter;

import org.json.JSONException;

public class Feedback extends Activity {

	private TextView feedbackLabel;
	private EditText feedbackEdit;

	private Texte t;

	private ProgressDialog pd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pref = ObvizoPreferences.getInstance(this);
		setContentView(R.layout.obvizo_feedback);
		this.t = pref.getTexte();

		Button buttonSend = (Button) findViewById(R.id.button1);
		Button buttonClose = (Button) findViewById(R.id.button2);
		
		TextView textHeadline = (TextView) findViewById(R.id.text_headline);
		textHeadline.setText(t.get(T.FEEDBACK));
		
		feedbackLabel = (TextView) findViewById(R.id.feedb_text_label);
		Spanned text = Html.fromHtml(t.get(T.TEXT_FEEDBACK));
		// The link mask is set before setText because TextView applies auto-linking when the text
		// is set.
		feedbackLabel.setAutoLinkMask(Linkify.ALL);
		feedbackLabel.setLinksClickable(true);
		feedbackLabel.setText(text);
		// Initial focus goes to the label rather than the edit field.
		feedbackLabel.setFocusable(true);
		feedbackLabel.requestFocus();
		
		feedbackEdit = (EditText) findViewById(R.id.feedb_text_edit);
		

		buttonSend.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {

				Bundle bundle = new Bundle();

				if (feedbackEdit.getEditableText().toString() != null
						&& feedbackEdit.getEditableText().toString().length() != 0) {
					new UpdateTask().execute();
					Helper.showMessage(Feedback.this, t.get(T.MESSAGE_OBVIZO_FEEDBACK));
					
				} else {
					// The dialog theme is set just before the alert is built and reset right after
					// show() returns.
					Helper.setDialogTheme(Feedback.this);
					new AlertDialog.Builder(Feedback.this)
					.setMessage(pref.getText(T.MESSAGE_FILL_FEEDBACK_FIELD))
					.setPositiveButton("OK", null).show();
					pref.resetTheme();
				}

			

			}
		});
		buttonClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {

				finish();

			}
		});

	}
	
	private class UpdateTask extends AsyncTask {

		@Override
		protected Object doInBackground(Object... params) {
			JSONBaseAdapter jsonAdapter= new JSONBaseAdapter();
			jsonAdapter.setActionId(JSONAction.SEND_FEEDBACK.getAction());
			try {
				// The text is read from the field when the task runs, not when Send was pressed.
				jsonAdapter.put("feedback", feedbackEdit.getEditableText().toString());
				jsonAdapter.setTimeout(1000);
				// A JSONException from put or the request is dropped; either way the activity
				// finishes below.
				jsonAdapter.getFromUrl(pref.getObvizoHome() + pref.getObvizoHomeExt(), pref.getConfigPath());
			} catch (JSONException e) {
			}
			
			finish();
			return null;
		}
		
	}

	private ObvizoPreferences pref;

}
