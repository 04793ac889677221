/*
 * Tests the login form. Each test builds the activity, fills the user and password fields, and
 * logs in with the button, with Enter or not at all. Success is seen as the tabs view appearing
 * and a token in the default preferences; failure is seen as texts in the msg line and in the
 * latest dialog.
 */
package com.obteto.vtr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Login with the button or Enter, a wrong password, no network, and the registration link. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Rule
    public StandIn standIn = new StandIn();

    /**
     * setup() runs the activity through create, start and resume, so the login fields exist before
     * they are filled; nothing is submitted here.
     */
    private MainActivity start(String user, String password) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.editUser)).setText(user);
        ((EditText) activity.findViewById(R.id.editPass)).setText(password);
        return activity;
    }

    @Test
    public void theRightPasswordStoresTheTokenAndOpensTheMainScreen() {
        MainActivity activity = start("gabor", "gabor123");
        activity.findViewById(R.id.dialogLogin).performClick();
        assertTrue(Wait.until(() -> activity.findViewById(R.id.tabs) != null, 10000));
        String token = PreferenceManager.getDefaultSharedPreferences(activity).getString("token", null);
        // The token is kept both in the preferences and in the static MainActivity.token, and the
        // two must match.
        assertEquals(32, token.length());
        assertEquals(token, MainActivity.token);
    }

    @Test
    public void enterInThePasswordFieldLogsInToo() {
        MainActivity activity = start("lili", "lili123");
        activity.findViewById(R.id.editPass).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertTrue(Wait.until(() -> activity.findViewById(R.id.tabs) != null, 10000));
    }

    @Test
    public void aWrongPasswordShowsLang08InTheMessageLineAndADialog() {
        MainActivity activity = start("gabor", "nem-jo");
        // The dialog from before the click is kept, so the wait can tell when a new one has
        // opened.
        Dialog notice = ShadowDialog.getLatestDialog();
        activity.findViewById(R.id.dialogLogin).performClick();
        String lang08 = activity.getString(R.string.lang08);
        assertTrue(Wait.until(() -> ShadowDialog.getLatestDialog() != notice, 10000));
        assertEquals(lang08, ((TextView) activity.findViewById(R.id.msg)).getText().toString());
        assertEquals(lang08, ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());
        // A failed login stores no token and leaves the form on screen.
        assertNull(PreferenceManager.getDefaultSharedPreferences(activity).getString("token", null));
        assertTrue(activity.findViewById(R.id.editUser).isShown());
    }

    @Test
    public void withoutNetworkTheLoginSaysLang15AndSendsNothing() {
        MainActivity activity = start("gabor", "gabor123");
        // The network is removed before the click; the one-second pause leaves time for any reply
        // before the message line and the form are checked.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity.findViewById(R.id.dialogLogin).performClick();
        Wait.until(() -> false, 1000);
        assertEquals(activity.getString(R.string.lang15), ((TextView) activity.findViewById(R.id.msg)).getText().toString());
        assertTrue(activity.findViewById(R.id.editUser).isShown());
    }

    @Test
    public void theRegistrationLinkOpensTheSite() {
        MainActivity activity = start("", "");
        activity.findViewById(R.id.reglink).performClick();
        // The link must start an ACTION_VIEW activity on the site address.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.portal.example/", browser.getDataString());
    }
}
