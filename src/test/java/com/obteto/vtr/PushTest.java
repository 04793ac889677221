package com.obteto.vtr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.obteto.vtr.gcm.GCMIntentService;
import com.obteto.vtr.search.SearchFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** J8 and the push path: a push reaches the app through GCMBroadcastReceiver and GCMIntentService. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Rule
    public StandIn standIn = new StandIn();

    /** Plays the push service: broadcasts the message to the app and runs the service it starts. */
    static void push(Intent message) {
        RuntimeEnvironment.getApplication().sendBroadcast(message.setAction("com.google.android.c2dm.intent.RECEIVE")
                .setPackage("com.obteto.vtr"));
        Wait.until(() -> false, 200);
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(GCMIntentService.class, service).create().startCommand(0, 1);
    }

    private static Intent afterCall() {
        return new Intent().putExtra("hirdid", "11").putExtra("hirdname", "Lili").putExtra("number", "36701234567")
                .putExtra("userid", "1").putExtra("vtrid", "0");
    }

    @Test
    public void yesAfterACallFillsTheSearchAndSelectsTheAdvertiser() throws Exception {
        MainScreenTest.open("gabor", "gabor123");
        MainActivity.pager.setCurrentItem(2);
        assertTrue(Wait.until(() -> MainActivity.sfrag != null && SearchFragment.search != null, 10000));
        push(afterCall());
        assertTrue(Wait.until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 5000));
        Intent confirm = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ConfirmActivity.class.getName(), confirm.getComponent().getClassName());

        ConfirmActivity question = Robolectric.buildActivity(ConfirmActivity.class, confirm).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Szeretnéd most megerősíteni vagy egyeztetni a megbeszélt időpontot?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Wait.until(() -> question.isFinishing(), 2000));
        Intent main = shadowOf(question).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());

        Robolectric.buildActivity(MainActivity.class, main).setup();
        assertEquals("36701234567", SearchFragment.search.getText().toString());
        assertEquals("Lili", MainActivity.onSelectedName);
        assertEquals("11", MainActivity.onSelectedID);
    }

    @Test
    public void noAfterACallOnlyCloses() {
        ConfirmActivity question = Robolectric.buildActivity(ConfirmActivity.class, afterCall()).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(Wait.until(() -> question.isFinishing(), 2000));
        assertEquals(null, shadowOf(question).getNextStartedActivity());
    }

    @Test
    public void anEventPushReachesTheMainScreen() throws Exception {
        MainScreenTest.open("lili", "lili123");
        push(new Intent().putExtra("event", "setUnread"));
        assertTrue(Wait.until(() -> MainActivity.pageradapter.notifyflag, 5000));
    }
}
