/*
 * Plays the GCM delivery path by hand. push broadcasts a RECEIVE intent to the app package,
 * pauses, checks that the next started service is GCMIntentService and runs that service through
 * create and startCommand. afterCall builds the extras of a push sent after a call. yesSearches
 * follows such a push through ConfirmActivity's dialog to a newly built MainActivity and checks
 * its search page. The tests cover a cold start and repeated pushes, the No button, an event push
 * on a running main screen, and event pushes on a login screen.
 */
package com.obteto.vtr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obteto.vtr.gcm.GCMIntentService;
import com.obteto.vtr.search.adapter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * A push reaches the app through GCMBroadcastReceiver and GCMIntentService, and one sent after a
 * call opens the confirmation.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Restarts the server and resets the app's static state for each test.
     */
    @Rule
    public StandIn standIn = new StandIn();

    /** Plays the push service: broadcasts the message to the app and runs the service it starts. */
    static void push(Intent message) {
        // setPackage limits delivery to this app's receivers. The action is the one GCM receivers
        // listen for.
        RuntimeEnvironment.getApplication().sendBroadcast(message.setAction("com.google.android.c2dm.intent.RECEIVE")
                .setPackage("com.obteto.vtr"));
        // Pause so the main looper can run the receiver, which starts the service.
        Wait.until(() -> false, 200);
        // getNextStartedService removes the recorded intent. If no service was started, it returns
        // null and the next line throws.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), service.getComponent().getClassName());
        // Robolectric records started services without running them, so the service is created and
        // given start id 1 here.
        Robolectric.buildService(GCMIntentService.class, service).create().startCommand(0, 1);
    }

    /**
     * Every extra is a string, and userid and vtrid are the same for each call.
     */
    private static Intent afterCall(String hirdid, String hirdname, String number) {
        return new Intent().putExtra("hirdid", hirdid).putExtra("hirdname", hirdname).putExtra("number", number)
                .putExtra("userid", "1").putExtra("vtrid", "0");
    }

    /** A push after a call, Yes, and the new main screen's search page: the number in its box, the card below. */
    private static void yesSearches(String hirdid, String hirdname, String number) {
        push(afterCall(hirdid, hirdname, number));
        // Polls with peek, which leaves the intent in place, and then takes it with get.
        assertTrue(Wait.until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 5000));
        Intent confirm = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ConfirmActivity.class.getName(), confirm.getComponent().getClassName());

        // Built from the recorded intent so ConfirmActivity receives the push extras.
        ConfirmActivity question = Robolectric.buildActivity(ConfirmActivity.class, confirm).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Szeretnéd most megerősíteni vagy egyeztetni a megbeszélt időpontot?", shadowOf(dialog).getMessage().toString());
        // Yes must finish the question and start MainActivity with the search data.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Wait.until(() -> question.isFinishing(), 2000));
        Intent main = shadowOf(question).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());

        MainActivity front = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        ViewPager pager = (ViewPager) front.findViewById(R.id.pager);
        // the tour shows once this screen's CheckToken has rebuilt its pages
        assertTrue(Wait.until(() -> MainScreenTest.tour(front) != null, 10000));
        // Page index 2 is the search page, as in SearchTest.
        pager.setCurrentItem(2);
        assertTrue(Wait.until(() -> front.findViewById(R.id.searchcards) != null
                && ((ListView) front.findViewById(R.id.searchcards)).getAdapter().getCount() == 2, 10000));
        assertEquals(number, ((TextView) front.findViewById(R.id.searchbox)).getText().toString());
        ListView cards = (ListView) front.findViewById(R.id.searchcards);
        assertEquals(hirdname, ((adapter) ((HeaderViewListAdapter) cards.getAdapter()).getWrappedAdapter()).data.get(0).search_name);
        // The selection is kept in MainActivity's static onSelectedName and onSelectedID.
        assertEquals(hirdname, MainActivity.onSelectedName);
        assertEquals(hirdid, MainActivity.onSelectedID);
        // Returns to the first tab, so the next call in the same test finds the app running on its
        // first tab.
        pager.setCurrentItem(0);
    }

    @Test
    public void yesAfterACallSearchesTheNumberOnTheScreenInFront() throws Exception {
        // Stores a token so the main screens built later skip the login form.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("token", StandIn.login("gabor", "gabor123")).commit();
        // a cold start: no main screen before
        yesSearches("11", "Lili", "36701234567");
        // with the app running on its first tab
        yesSearches("12", "Zsófi", "36207654321");
        // Repeats the first call after a different one, so its search must replace the previous
        // number and card.
        yesSearches("11", "Lili", "36701234567");
    }

    @Test
    public void noAfterACallOnlyCloses() {
        // No push is sent here: the question is built straight from an after-call intent.
        ConfirmActivity question = Robolectric.buildActivity(ConfirmActivity.class, afterCall("11", "Lili", "36701234567")).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(Wait.until(() -> question.isFinishing(), 2000));
        // No only finishes. Nothing is started.
        assertEquals(null, shadowOf(question).getNextStartedActivity());
    }

    @Test
    public void anEventPushReachesTheMainScreen() throws Exception {
        MainScreenTest.open("lili", "lili123");
        push(new Intent().putExtra("event", "setUnread"));
        // setUnread sets the static pager adapter's notifyflag, which is polled for up to 5000 ms.
        assertTrue(Wait.until(() -> MainActivity.pageradapter.notifyflag, 5000));
    }

    @Test
    public void eventPushesOnTheLoginScreenOfAFreshStartChangeNothing() throws Exception {
        // No token is stored, so the screen is the login form.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        push(new Intent().putExtra("event", "refresh"));
        push(new Intent().putExtra("event", "setUnread"));
        Wait.until(() -> false, 500);
        // After both events and a 500 ms pause, the login form must still be showing.
        assertTrue(activity.findViewById(R.id.editUser).isShown());
    }
}
