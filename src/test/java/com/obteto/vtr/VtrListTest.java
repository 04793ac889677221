package com.obteto.vtr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.obteto.vtr.vtr.VtrActivity;
import com.obteto.vtr.vtr.VtrFragment;

import io.socket.client.IO;
import io.socket.client.Socket;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The VTR list tab, its paging and sorting, pull to refresh, card actions and presence. */
@RunWith(RobolectricTestRunner.class)
public class VtrListTest {

    @Rule
    public StandIn standIn = new StandIn();

    /**
     * Linear scan of the static list adapter by vtrid string, returning -1 when the id is absent.
     * Callers use that to wait for a reload.
     */
    static int find(String vtrid) {
        for (int i = 0; i < VtrFragment.adapter.data.size(); i++) {
            if (VtrFragment.adapter.data.get(i).vtrid.equals(vtrid)) return i;
        }
        return -1;
    }

    static View card(String vtrid) {
        assertTrue(Wait.until(() -> find(vtrid) >= 0, 10000));
        // find is called again because the list may have been reloaded since the wait. A null
        // convertView makes the adapter inflate a fresh card.
        return VtrFragment.adapter.getView(find(vtrid), null, VtrFragment.listView);
    }

    /**
     * Clicks the button and then the ok of whatever dialog is newest, assuming that click opened a
     * confirmation.
     */
    static void confirm(View button) {
        button.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
    }

    /**
     * Ids joined by single spaces in list order, for example "14 2 5 8 9 10", so whole pages can
     * be compared as one string.
     */
    static String ids() {
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < VtrFragment.adapter.data.size(); i++) ids.append(VtrFragment.adapter.data.get(i).vtrid).append(' ');
        return ids.toString().trim();
    }

    /**
     * Returns before the connection is made. Callers wait on events or presence rather than on
     * this call.
     */
    static Socket client(String user) throws Exception {
        IO.Options opts = new IO.Options();
        // forceNew gives each client its own connection, so two users in one test do not share a
        // manager.
        opts.forceNew = true;
        opts.path = "/chat";
        opts.query = "token=" + StandIn.login(user, user + "123");
        Socket socket = IO.socket("http://localhost:8180", opts);
        socket.connect();
        return socket;
    }

    @Test
    public void anAdvertiserAnswersACardAndOpensTheChat() throws Exception {
        MainActivity activity = MainScreenTest.open("lili", "lili123");
        // Card 4 is a VTR with the partner whose user id is 2, as the intent extras checked below
        // show.
        View card = card("4");
        assertEquals("Péter", ((TextView) card.findViewById(R.id.title)).getText().toString());
        assertEquals(View.VISIBLE, card.findViewById(R.id.ottvolt).getVisibility());
        confirm(card.findViewById(R.id.ottvolt));
        // The card's own text changes right after the confirmation, before any reload.
        assertEquals("Köszönjük a visszajelzésed!", ((TextView) card.findViewById(R.id.text)).getText().toString());
        assertTrue(Wait.until(() -> find("4") >= 0 && VtrFragment.adapter.data.get(find("4")).ottvolt.equals("1"), 10000));
        View answered = card("4");
        assertEquals("Ott volt", ((TextView) answered.findViewById(R.id.text)).getText().toString());
        assertEquals(View.VISIBLE, answered.findViewById(R.id.ajanlom).getVisibility());

        confirm(answered.findViewById(R.id.ajanlom));
        // Forces a reload, so the recommendation count comes from the server rather than from the
        // card.
        VtrFragment.adapter.reFresh();
        assertTrue(Wait.until(() -> find("4") >= 0 && VtrFragment.adapter.data.get(find("4")).ajanlasok.equals("1"), 10000));
        assertEquals(View.VISIBLE, card("4").findViewById(R.id.megsemajanlom).getVisibility());

        card("4").findViewById(R.id.frame).performClick();
        ShadowActivity.IntentForResult chat = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(VtrActivity.class.getName(), chat.intent.getComponent().getClassName());
        assertEquals(4, chat.intent.getIntExtra("vtrid", 0));
        assertEquals(2, chat.intent.getIntExtra("userid", 0));
        // The list is emptied first, so only the reload that the result triggers can bring card 4
        // back.
        VtrFragment.adapter.clear();
        shadowOf(activity).receiveResult(chat.intent, Activity.RESULT_OK, new Intent());
        assertTrue(Wait.until(() -> find("4") >= 0, 10000));
    }

    @Test
    public void pagesFollowTheOffsetAndKeepList1OnTheFirstPageOnly() throws Exception {
        MainScreenTest.open("zsofi", "zsofi123");
        assertTrue(ids(), Wait.until(() -> VtrFragment.adapter.data.size() == 6, 10000));
        // The first page holds 6 cards.
        assertEquals("14 2 5 8 9 10", ids());
        // Drawing position 5, the last card of the first page, loads the next page. That adds 3
        // and makes 9.
        VtrFragment.adapter.getView(5, null, VtrFragment.listView);
        assertTrue(Wait.until(() -> VtrFragment.adapter.data.size() == 9, 10000));
        assertEquals("14 2 5 8 9 10 11 12 13", ids());
        // Drawing the last of the 9 loads nothing more, checked after a fixed pause of 1.5 s.
        VtrFragment.adapter.getView(8, null, VtrFragment.listView);
        Wait.until(() -> false, 1500);
        assertEquals(9, VtrFragment.adapter.data.size());
    }

    @Test
    public void theDateTabSortsByDateAndAPullRefreshes() throws Exception {
        MainScreenTest.open("gabor", "gabor123");
        // The default tab orders the list differently from the Dátum tab selected next.
        assertTrue(Wait.until(() -> ids().startsWith("1 2 3 6 11"), 10000));
        PagerSlidingTabStrip inner = (PagerSlidingTabStrip) MainActivity.vfrag.getView().findViewById(R.id.tabs);
        assertEquals("Dátum", ((TextView) inner.tabViews.get(1)).getText().toString());
        inner.tabViews.get(1).performClick();
        assertTrue(Wait.until(() -> ids().startsWith("2 3 6 11 12"), 10000));

        // The list is emptied, so the ids seen afterwards can only come from the refresh the pull
        // starts.
        VtrFragment.adapter.data.clear();
        ListView list = VtrFragment.listView;
        long t = SystemClock.uptimeMillis();
        // A drag from y = 10 down to y = 400 over 300 ms stands for a pull on the list.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 50, 200, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_MOVE, 50, 400, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 50, 400, 0));
        assertTrue(Wait.until(() -> ids().startsWith("2 3 6 11 12"), 10000));
    }

    @Test
    public void withoutVtrsThePlaceholderShows() throws Exception {
        MainScreenTest.open("eva", "eva123");
        // Without any VTR, the adapter still holds one item, the placeholder row.
        assertTrue(ids(), Wait.until(() -> VtrFragment.adapter.data.size() == 1, 10000));
        View empty = VtrFragment.adapter.getView(0, null, VtrFragment.listView);
        assertEquals("Nincs megjeleníthető elem", ((TextView) empty).getText().toString());
    }

    @Test
    public void aUserCancelsAnAcceptedDateAndCallsAfterTheDialog() throws Exception {
        MainActivity activity = MainScreenTest.open("gabor", "gabor123");
        // The active list lives in the main list's header view, not in the page itself.
        ListView active = (ListView) VtrFragment.listView.getHeaderView().findViewById(R.id.vtractivelist);
        assertTrue(Wait.until(() -> active.getAdapter().getCount() == 1, 10000));
        assertEquals("1", ((com.obteto.vtr.vtr.VtrActiveAdapter) active.getAdapter()).data.get(0).vtrid);

        View card = card("2");
        assertEquals(View.VISIBLE, card.findViewById(R.id.lemond).getVisibility());
        confirm(card.findViewById(R.id.lemond));
        // Status "7" is what the lemond action leaves on the card once the list reloads.
        assertTrue(Wait.until(() -> find("2") >= 0 && VtrFragment.adapter.data.get(find("2")).o_status.equals("7"), 10000));
        assertEquals("Vendég lemondta", ((TextView) card("2").findViewById(R.id.status)).getText().toString());

        confirm(card("2").findViewById(R.id.telszam));
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The call goes out only after the confirmation, as an ACTION_CALL to the partner's
        // number.
        assertEquals("tel:+3620/765-4321", call.getDataString());
    }

    @Test
    public void presenceAndNotifyArePushedOverTheSocket() throws Exception {
        MainScreenTest.open("lili", "lili123");
        // The page's socket must be connected before the other user joins, or the presence push
        // could be missed.
        assertTrue(Wait.until(() -> find("4") >= 0 && MainActivity.vfrag.socket.connected(), 10000));
        Socket peter = client("peter");
        peter.emit("join", new JSONObject().put("device", "desktop"));
        assertTrue(Wait.until(() -> VtrFragment.adapter.data.get(find("4")).online.equals("1"), 10000));
        View card = card("4");
        assertEquals("Elérhető", ((TextView) card.findViewById(R.id.lastseen)).getText().toString());
        assertEquals(R.drawable.desktop_green, shadowOf(((ImageView) card.findViewById(R.id.device_icon)).getBackground()).getCreatedFromResId());
        peter.disconnect();
        // Disconnecting the other client switches the card back to offline, with the grey icon.
        assertTrue(Wait.until(() -> VtrFragment.adapter.data.get(find("4")).online.equals("0"), 10000));
        card = card("4");
        assertEquals(R.drawable.desktop_grey, shadowOf(((ImageView) card.findViewById(R.id.device_icon)).getBackground()).getCreatedFromResId());
        assertTrue(((TextView) card.findViewById(R.id.lastseen)).getText().toString().startsWith("Legutóbb 20"));

        Socket gabor = client("gabor");
        gabor.emit("join", new JSONObject().put("hirdid", 11).put("userid", 1).put("vtrid", 1).put("device", "mobile"));
        gabor.emit("getmessages", new JSONObject().put("chatid", 111).put("vtrid", 1));
        // A message in a chat this screen is not showing sets the pager adapter's notifyflag.
        gabor.emit("message", new JSONObject().put("msg", "Szia!").put("msgid", "42").put("chatid", 111));
        assertTrue(Wait.until(() -> MainActivity.pageradapter.notifyflag, 10000));
        gabor.disconnect();

        // a new view of the page brings its own socket, and the old one goes
        Socket old = MainActivity.vfrag.socket;
        MainActivity.vfrag.reFreshView();
        assertTrue(Wait.until(() -> MainActivity.vfrag.socket != old && !old.connected(), 10000));
    }

    @Test
    public void anAdvertiserMayPenaliseALateCancellationAfterItsTime() throws Exception {
        MainScreenTest.open("lili", "lili123");
        assertTrue(Wait.until(() -> find("4") >= 0 && MainActivity.vfrag.socket.connected(), 10000));
        // Péter cancels the date that was 30 hours ago
        Socket peter = client("peter");
        // The other user cancels VTR 4 over his own socket, and the list learns of it by the push.
        peter.emit("lemond", new JSONObject().put("vtrid", 4));
        assertTrue(Wait.until(() -> find("4") >= 0 && VtrFragment.adapter.data.get(find("4")).o_status.equals("7"), 10000));
        View card = card("4");
        // The penalty button shows on the cancelled card, and confirming it stores bunti "1".
        assertEquals(View.VISIBLE, card.findViewById(R.id.bunti).getVisibility());
        confirm(card.findViewById(R.id.bunti));
        assertTrue(Wait.until(() -> find("4") >= 0 && VtrFragment.adapter.data.get(find("4")).bunti.equals("1"), 10000));
        assertEquals("Megbüntetted a vendéget", ((TextView) card("4").findViewById(R.id.text)).getText().toString());
        peter.disconnect();
    }
    @Test
    public void theHeaderLetsGoOfANegotiationThePartnerEnds() throws Exception {
        MainActivity activity = MainScreenTest.open("gabor", "gabor123");
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        assertTrue(Wait.until(() -> activity.findViewById(R.id.vtractivelist) != null
                && ((ListView) activity.findViewById(R.id.vtractivelist)).getAdapter().getCount() == 1, 10000));
        ListView active = (ListView) activity.findViewById(R.id.vtractivelist);
        Socket lili = client("lili");
        boolean[] gaborOnline = {false};
        // The flag is raised once an online payload names the user whose screen is open, so the
        // cancel is only sent after he is present.
        lili.on("online", args -> gaborOnline[0] = args[0].toString().contains("Gábor"));
        lili.emit("join", new JSONObject().put("hirdid", 11).put("userid", 1).put("vtrid", 1).put("device", "desktop"));
        assertTrue(Wait.until(() -> gaborOnline[0], 10000));
        lili.emit("cancel", new JSONObject());
        // The cancel pushed by the partner removes the only entry from the header's active list.
        assertTrue(Wait.until(() -> active.getAdapter().getCount() == 0, 10000));
        // the header's list was told: a layout of it finds the count it knows
        active.layout(0, 0, active.getWidth(), active.getHeight() + 1);
        lili.disconnect();
    }
}
