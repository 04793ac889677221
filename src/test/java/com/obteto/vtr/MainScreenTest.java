/*
 * Drives MainActivity under Robolectric against the server that the StandIn rule starts for each
 * test. open logs in over HTTP, stores the token in the default shared preferences, builds the
 * activity and waits until the token check has filled the user and the tour overlay is showing.
 * tour, icon and dialogMessage read the view tree, the static tab views and the latest dialog, so
 * the tests can click tabs, tour steps, the toolbar and back, send connectivity and push
 * broadcasts, and check icons, dialog texts, preferences and the confirm list. PushTest and
 * SearchTest reuse open and tour. Wait.until with a condition that is never true serves as a fixed
 * pause.
 */
package com.obteto.vtr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.obteto.vtr.confirm.ConfirmFragment;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Tabs and their icons, the tour, logout, the exit and offline dialogs, and pushes. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Gives each test a freshly started server and reset static app state. JUnit requires the
     * field to be public.
     */
    @Rule
    public StandIn standIn = new StandIn();

    /**
     * Works only while the rule's server runs. After 10000 ms without the user's nickname or the
     * tour, the assertion fails.
     */
    static MainActivity open(String user, String password) throws Exception {
        String token = StandIn.login(user, password);
        // commit writes synchronously, so the token is stored before the activity's creation reads
        // the preferences.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("token", token).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A non-empty nickname shows that the server answered the token check, and a non-null tour
        // shows that the overlay was added.
        assertTrue(Wait.until(() -> MainActivity.User.becenev.length() > 0 && tour(activity) != null, 10000));
        return activity;
    }

    /**
     * Looks only at the direct children of the content frame. null means the tour is not showing,
     * and the tests use that as "tour closed".
     */
    static ShowcaseView tour(MainActivity activity) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof ShowcaseView) return (ShowcaseView) content.getChildAt(i);
        }
        return null;
    }

    /**
     * Returns the drawable resource id the tab's icon was created from, read through its shadow.
     * tab indexes the static tabViews list, so an index at or above its size throws.
     */
    static int icon(int tab) {
        return shadowOf(((ImageButton) MainActivity.tabs.tabViews.get(tab)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Reads the R.id.message text of the most recent dialog, so the dialog under test must be the
     * last one opened.
     */
    static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString();
    }

    @Test
    public void aUserGetsFourTabsRedWhenSelectedAndAFourStepTour() throws Exception {
        // The user account gets four tabs. The first starts selected, with the red icon.
        MainActivity activity = open("gabor", "gabor123");
        assertEquals(4, MainActivity.tabs.tabViews.size());
        assertEquals(R.drawable.ic_done_red, icon(0));
        assertEquals(R.drawable.ic_chat_gray, icon(1));
        assertEquals(R.drawable.ic_settings_gray, icon(3));
        MainActivity.tabs.tabViews.get(3).performClick();
        // Pauses 300 ms so the tab selection can swap the icons before they are read.
        Wait.until(() -> false, 300);
        assertEquals(R.drawable.ic_settings_red, icon(3));
        assertEquals(R.drawable.ic_done_gray, icon(0));
        // The tour stays after each of three clicks and goes on the fourth, so it has four steps.
        // Finishing it sets the nevershowmain preference.
        for (int i = 0; i < 3; i++) {
            tour(activity).performClick();
            assertTrue(tour(activity) != null);
        }
        tour(activity).performClick();
        assertNull(tour(activity));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("nevershowmain", false));
    }

    @Test
    public void anAdvertiserGetsThreeTabsAndAThreeStepTourThatIsNotShownAgain() throws Exception {
        MainActivity activity = open("lili", "lili123");
        assertEquals(3, MainActivity.tabs.tabViews.size());
        assertEquals(R.drawable.ic_settings_gray, icon(2));
        // The advertiser's tour closes after three clicks.
        for (int i = 0; i < 3; i++) tour(activity).performClick();
        assertNull(tour(activity));
        Robolectric.buildActivity(MainActivity.class).setup();
        // A second MainActivity has just been built. The 2000 ms pause gives it time to act before
        // the tour is checked again.
        Wait.until(() -> false, 2000);
        assertNull(tour(activity));
    }

    @Test
    public void logoutAsksThenClearsTheTokenAndShowsTheLoginForm() throws Exception {
        MainActivity activity = open("gabor", "gabor123");
        // The logout button asks first. Its ok clears the stored token and brings back the login
        // form on the same activity.
        activity.findViewById(R.id.kilepes).performClick();
        assertEquals("Biztosan kijelentkezel a fiókból?", dialogMessage());
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        assertNull(PreferenceManager.getDefaultSharedPreferences(activity).getString("token", null));
        assertTrue(activity.findViewById(R.id.editUser).isShown());
    }

    @Test
    public void backAndTheToolbarAskBeforeClosing() throws Exception {
        MainActivity activity = open("gabor", "gabor123");
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.vtr_toolbar);
        // Clicks every ImageButton child of the toolbar, which includes the navigation button,
        // since that button has no id to look up.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        assertEquals("Biztos hogy elhagyod ezt az egyeztetést?", dialogMessage());
        // Cancel must leave the activity running. Back then opens a different question whose ok
        // finishes the activity.
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertEquals("Biztosan bezárod az alkalmazást?", dialogMessage());
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void losingTheNetworkShowsTheOfflineDialog() throws Exception {
        MainActivity activity = open("gabor", "gabor123");
        // A null active network makes the ConnectivityManager shadow report no connection. The
        // connectivity-change broadcast then lets the app notice it.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        // Pause so the receiver can open the offline dialog before it is read.
        Wait.until(() -> false, 300);
        Dialog offline = ShadowDialog.getLatestDialog();
        assertEquals("Offline", ((TextView) offline.findViewById(R.id.title)).getText().toString());
        assertEquals(activity.getString(R.string.lang15), dialogMessage());
    }

    @Test
    public void pushesMarkTheChatTabUnreadAndRefreshTheLists() throws Exception {
        MainActivity activity = open("lili", "lili123");
        LocalBroadcastManager push = LocalBroadcastManager.getInstance(activity);
        // Sends the local broadcast action and event extra that the app's push handling listens
        // for. setUnread should turn the chat tab, index 1, to its notify icon.
        push.sendBroadcast(new Intent("_newPush").putExtra("event", "setUnread"));
        assertTrue(Wait.until(() -> icon(1) == R.drawable.ic_chat_red_notify, 2000));

        // The server's data gives this advertiser 2 confirm entries. A different account then
        // books through the server's user_set mode directly, so the app learns of the third entry
        // only through the refresh event.
        assertTrue(Wait.until(() -> ConfirmFragment.adapter.data.size() == 2, 10000));
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("mode", "user_set"));
        params.add(new BasicNameValuePair("token", StandIn.login("peter", "peter123")));
        params.add(new BasicNameValuePair("lid", "11"));
        params.add(new BasicNameValuePair("date", "2030-01-02 18:30"));
        new JSONParser().makeHttpRequest("http://localhost:8180/get", "GET", params);
        push.sendBroadcast(new Intent("_newPush").putExtra("event", "refresh"));
        assertTrue(Wait.until(() -> ConfirmFragment.adapter.data.size() == 3, 10000));
    }
}
