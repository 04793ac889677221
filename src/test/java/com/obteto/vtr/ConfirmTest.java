/*
 * Drives the confirmations page through the real MainActivity, signed in as different accounts. It
 * checks the rows that the shared ConfirmFragment.adapter draws and what the server reports
 * afterwards. Rows are found by nickname in adapter.data and drawn afresh through getView. Answers
 * go through a row button and the dialogs it opens, and server state is read back with JSONParser
 * after a fresh login.
 */
package com.obteto.vtr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obteto.vtr.confirm.ConfirmFragment;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The confirmations page, answered by an advertiser, read by a user, off when disabled. */
@RunWith(RobolectricTestRunner.class)
public class ConfirmTest {

    @Rule
    public StandIn standIn = new StandIn();

    private MainActivity activity;

    /**
     * Waits up to ten seconds for the nickname to reach the adapter's data, then inflates a new
     * row for it with a null convertView, so the view reflects the data at that moment.
     */
    private View row(String becenev) {
        assertTrue(Wait.until(() -> find(becenev) >= 0, 10000));
        ListView list = (ListView) activity.findViewById(R.id.confirmlist);
        return ConfirmFragment.adapter.getView(find(becenev), null, list);
    }

    /**
     * Returns the index of the first entry with that becenev, or -1 when none matches.
     */
    private int find(String becenev) {
        for (int i = 0; i < ConfirmFragment.adapter.data.size(); i++) {
            if (ConfirmFragment.adapter.data.get(i).becenev.equals(becenev)) return i;
        }
        return -1;
    }

    private static boolean shown(View row, int id) {
        return row.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Clicks the row's button, presses OK on the dialog that opens, and returns whatever dialog is
     * latest afterwards; for a decline this is the reason dialog.
     */
    private static Dialog answer(View row, int button) {
        row.findViewById(button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.ok).performClick();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Logs in with the name plus "123" as the password to get a fresh token, and calls the get
     * endpoint directly, apart from the app.
     */
    private static JSONObject get(String user, String mode) throws Exception {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("token", StandIn.login(user, user + "123")));
        params.add(new BasicNameValuePair("mode", mode));
        return new JSONParser().makeHttpRequest("http://localhost:8180/get", "GET", params);
    }

    @Test
    public void anAdvertiserConfirmsAVisitThenRecommendsTheGuest() throws Exception {
        activity = MainScreenTest.open("lili", "lili123");
        // The future visit offers only nembesz; the past one offers ottvolt and nemvoltott.
        View future = row("Péter");
        assertTrue(shown(future, R.id.nembesz));
        assertEquals(View.GONE, future.findViewById(R.id.ottvolt).getVisibility());
        View past = row("Gábor");
        assertEquals(View.GONE, past.findViewById(R.id.nembesz).getVisibility());
        assertTrue(shown(past, R.id.ottvolt) && shown(past, R.id.nemvoltott));

        answer(past, R.id.ottvolt);
        // The row changes only after the list reloads from the server, so the test waits for the
        // status in the data before drawing the row again.
        assertTrue(Wait.until(() -> find("Gábor") >= 0 && ConfirmFragment.adapter.data.get(find("Gábor")).status.equals("ottvolt"), 10000));
        View answered = row("Gábor");
        assertTrue(shown(answered, R.id.ajanlom) && shown(answered, R.id.nemajanlom));
        assertEquals(View.GONE, answered.findViewById(R.id.ottvolt).getVisibility());

        answer(answered, R.id.ajanlom);
        // drawn again before the list reloads, the row offers no second recommendation
        View sent = ConfirmFragment.adapter.getView(find("Gábor"), null, (ListView) activity.findViewById(R.id.confirmlist));
        assertEquals(View.GONE, sent.findViewById(R.id.ajanlom).getVisibility());
        // The recommendation is checked on the guest's own vtrlist answer, whose user.ajanlasok
        // must read "4"; an exception while polling counts as not yet.
        assertTrue(Wait.until(() -> {
            try {
                return get("gabor", "vtrlist").getJSONObject("user").getString("ajanlasok").equals("4");
            } catch (Exception e) {
                return false;
            }
        }, 10000));
    }

    @Test
    public void decliningNeedsAReasonOfFiveCharacters() throws Exception {
        activity = MainScreenTest.open("zsofi", "zsofi123");
        Dialog reason = answer(row("Gábor"), R.id.nemajanlom);
        ((EditText) reason.findViewById(R.id.input)).setText("nem");
        reason.findViewById(R.id.ok).performClick();
        assertTrue(reason.isShowing());
        assertEquals("Az indoklás túl rövid!", ((TextView) reason.findViewById(R.id.message)).getText().toString());
        ((EditText) reason.findViewById(R.id.input)).setText("Nem jött el");
        reason.findViewById(R.id.ok).performClick();
        assertTrue(!reason.isShowing());
        // The decline shows on the decliner's list2, where the entry with uid "1" must have
        // ajanlasok "-1"; a missing entry or an exception keeps polling.
        assertTrue(Wait.until(() -> {
            try {
                JSONArray list = get("zsofi", "vtrlist").getJSONArray("list2");
                for (int i = 0; i < list.length(); i++) {
                    if (list.getJSONObject(i).getString("uid").equals("1")) return list.getJSONObject(i).getString("ajanlasok").equals("-1");
                }
            } catch (Exception e) {
            }
            return false;
        }, 10000));
    }

    @Test
    public void aUserSeesTheStatusTexts() throws Exception {
        activity = MainScreenTest.open("gabor", "gabor123");
        View waiting = row("Lili");
        assertEquals("Várakozik", ((TextView) waiting.findViewById(R.id.status)).getText().toString());
        assertEquals(View.GONE, waiting.findViewById(R.id.nembesz).getVisibility());
        assertEquals("Megerősítette, hogy ott voltál", ((TextView) row("Zsófi").findViewById(R.id.status)).getText().toString());
    }

    @Test
    public void aDisabledAdvertiserSeesTheDisabledStateInsteadOfTheList() throws Exception {
        activity = MainScreenTest.open("mark", "mark123");
        // Waits until the disabled view is actually shown, not just present, then checks that the
        // list itself is gone.
        assertTrue(Wait.until(() -> activity.findViewById(R.id.disabled) != null && activity.findViewById(R.id.disabled).isShown(), 10000));
        assertEquals(View.GONE, activity.findViewById(R.id.confirmlist).getVisibility());
    }
}
