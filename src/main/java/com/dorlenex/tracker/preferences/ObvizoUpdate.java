/*
 * Shows a screen telling the user an update is available, with localised HTML text and a button
 * that opens the app store search for this package. The theme and texts come from a fresh
 * preferences instance.
 */
package com.dorlenex.tracker.preferences;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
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

public class ObvizoUpdate extends Activity {
  private ObvizoPreferences pref;
  private Texte               t;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Built before super.onCreate because the constructor applies the stored theme to this
    // activity, and it must be set before the layout is inflated.
    pref = ObvizoPreferences.getInstance(this);

    super.onCreate(savedInstanceState);
    setContentView(R.layout.text_1button);

    t = pref.getTexte();

    TextView headline = (TextView) findViewById(R.id.text_headline);
    headline.setText("Simple Run Update");
    TextView body = (TextView) findViewById(R.id.text_body);

    // The localised text is HTML. Linkify.ALL turns URLs, emails and phone numbers in it into
    // clickable links.
    Spanned text = Html.fromHtml(t.get(T.TEXT_OBVIZO_UPDATE));

    body.setAutoLinkMask(Linkify.ALL);
    body.setLinksClickable(true);
    body.setText(text);

    Button updateButton = (Button) findViewById(R.id.button1);
    updateButton.setText("Update");
    updateButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pname:com.dorlenex.tracker")));
      }
    });
  }
}
