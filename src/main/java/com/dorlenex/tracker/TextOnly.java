/*
 * Shows a headline and an HTML body taken from the starting intent, with one OK button; the
 * intent's startHome flag decides whether OK opens HomeActivity before this screen closes.
 */
package com.dorlenex.tracker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dorlenex.tracker.preferences.ObvizoPreferences;
import com.dorlenex.tracker.ui.HomeActivity;

public class TextOnly extends Activity {

  private boolean startHome = false;

  /** Called when the activity is first created. */
  @Override
  protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    ObvizoPreferences.getInstance(this);
    setContentView(R.layout.text_1button);

    // insert headline and body
    Intent i = getIntent();
    String headline = i.getStringExtra("headline");
    String body = i.getStringExtra("body");
    startHome = i.getBooleanExtra("startHome", false);

    TextView textHeadline = (TextView) findViewById(R.id.text_headline);
    textHeadline.setText(headline);

    TextView textBody = (TextView) findViewById(R.id.text_body);
    // The body is parsed as HTML first, and the auto-link mask then makes web addresses, email
    // addresses, phone numbers and map addresses in the text clickable.
    Spanned text = Html.fromHtml(body);
    textBody.setAutoLinkMask(Linkify.ALL);
    textBody.setLinksClickable(true);
    textBody.setText(text);

    Button buttonOK = (Button) findViewById(R.id.button1);
    buttonOK.setText("OK");
    buttonOK.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        if (startHome) {
          Intent i = new Intent(TextOnly.this, HomeActivity.class);
          startActivity(i);
        }
        // finish runs in both cases, so this screen never stays on the back stack after OK.
        finish();

      }
    });
  }

}
