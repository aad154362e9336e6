/*
 * Drives the token-accept screen with a view link whose key the server rejects: the app is brought
 * to its home screen, the accept screen is opened straight on that link, and Accept is pressed.
 * The test then waits for the server error dialog and confirms it. Finally it checks that no token
 * is stored and the screen finishes with RESULT_FIRST_USER.
 */
package com.dorlenex.tracker.token;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.dorlenex.tracker.Host;
import com.dorlenex.tracker.R;
import com.dorlenex.tracker.StartApp;
import com.dorlenex.tracker.token.db.TokenDbAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** A link whose key the server does not know: no token is kept. */
@RunWith(RobolectricTestRunner.class)
public class RunTokenAcceptTest {

	@Test
	public void unknownKeyIsReportedAndDropped() throws Exception {
		Host.toHome();
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.tracker-links.example/simpletracker/nosuchkey9"));
		// The link is addressed to TokenAccept by class name, so no intent resolution is involved.
		Activity accept = StartApp.start(link.setClassName(RuntimeEnvironment.getApplication(), TokenAccept.class.getName()));
		Host.click(accept, R.id.button1);
		String error = "error while connecting server. Please try again later ...";
		// The error only appears after the server answers, so this polls for up to 10;
		// String.valueOf turns a missing message into "null" instead of failing the comparison.
		Host.waitFor("the error message", 10,
				() -> error.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(error, shadowOf(dialog).getMessage().toString());
		// The stored-token and result checks below are made only after the error is confirmed.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertTrue(TokenDbAdapter.getInstance(accept).getTokenList().isEmpty());
		assertTrue(accept.isFinishing());
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(accept).getResultCode());
	}
}
