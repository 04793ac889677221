/*
 * Checks what MainActivity shows on start: a notice dialog with the login form behind it when no
 * token is stored, or the main screen when one is, after which the token check fills
 * MainActivity.User asynchronously.
 */
package com.obteto.vtr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The notice on every start, then the login form or, with a stored token, the main screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Needed even without a token, since a stored-token test logs in over HTTP.
     */
    @Rule
    public StandIn standIn = new StandIn();

    @Test
    public void withoutTokenTheLoginFormShowsBehindTheNotice() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The notice is the latest dialog, shown over the login form.
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        assertEquals("Kilépés", ((TextView) notice.findViewById(R.id.title)).getText().toString());
        assertTrue(activity.findViewById(R.id.editUser).isShown());
        assertTrue(activity.findViewById(R.id.editPass).isShown());
        assertTrue(activity.findViewById(R.id.dialogLogin).isShown());
        // The tab bar does not exist until a token is present.
        assertNull(activity.findViewById(R.id.tabs));
    }

    @Test
    public void withStoredTokenTheMainScreenOpensAndTheTokenIsChecked() throws Exception {
        // Logs in over HTTP and stores the token before the activity is built, so creation takes
        // the main-screen path.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("token", StandIn.login("gabor", "gabor123")).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(activity.findViewById(R.id.editUser));
        assertNotNull(activity.findViewById(R.id.tabs));
        // The user's id arrives only when the server answers the token check, so it is polled for
        // up to 10000 ms.
        assertTrue(Wait.until(() -> MainActivity.User.id == 1, 10000));
        assertEquals("Gábor", MainActivity.User.becenev);
        assertEquals(4, MainActivity.tabs.tabViews.size());
    }
}
