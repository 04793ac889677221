/*
 * Drives VtrActivity, the chat and date negotiation screen, under Robolectric, with the StandIn
 * rule supplying the server behind it. start writes the login token into the default preferences
 * and passes the chat's ids as intent extras. open then waits until the first answer has drawn the
 * title and either a history or a status. partner connects a second socket.io client as the other
 * party, joins the same chat and records each event it hears in partnerHeard, which heard searches
 * by prefix. propose walks the date, time and length dialogs in order, and the tests combine these
 * helpers to check how each side's actions and pushed events redraw the screen.
 */
package com.obteto.vtr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.obteto.vtr.vtr.MessageAdapter;
import com.obteto.vtr.vtr.VtrActivity;

import io.socket.client.Socket;

import java.time.Duration;
import java.util.Calendar;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

/** The chat and negotiation screen against the stand-in's socket.io. */
@RunWith(RobolectricTestRunner.class)
public class VtrChatTest {

    @Rule
    public StandIn standIn = new StandIn();

    /**
     * Set by start and read by every helper below, so a helper called before start would fail on a
     * null activity.
     */
    private VtrActivity activity;
    /**
     * Kept so a test can pause, stop and destroy the same activity as the system would.
     */
    private ActivityController<VtrActivity> controller;
    /**
     * Filled from the partner socket's own threads and read from the test thread, hence a
     * concurrent queue. Entries look like "accept {...}".
     */
    private final Queue<String> partnerHeard = new ConcurrentLinkedQueue<String>();

    /** Starts the chat screen; its login reply is still to come. */
    private VtrActivity start(String token, int vtrid, int chatid, int hirdid, int userid, int rang) {
        // commit rather than apply, so the token is stored before the activity reads it during
        // setup.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("token", token).commit();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VtrActivity.class).putExtra("vtrid", vtrid)
                .putExtra("chatid", chatid).putExtra("hirdid", hirdid).putExtra("userid", userid).putExtra("userang", rang);
        // setup runs the activity through create, start and resume, so the socket work begins
        // here. Replies arrive later and are polled for by the callers.
        controller = Robolectric.buildActivity(VtrActivity.class, intent).setup();
        return activity = controller.get();
    }

    private VtrActivity open(String user, int vtrid, int chatid, int hirdid, int userid, int rang, String partner) throws Exception {
        // Each fixture account's password is its name followed by 123, and StandIn.login returns
        // the token start stores.
        start(StandIn.login(user, user + "123"), vtrid, chatid, hirdid, userid, rang);
        // the history, or for a chat without one the status of its VTR, shows that getmessages was answered
        assertTrue(Wait.until(() -> text(R.id.title).equals(partner)
                && (messages().getAdapter().getItemCount() > 0 || text(R.id.status).length() > 0), 10000));
        return activity;
    }

    /** The other side of the chat, as a bare socket.io client that notes what it hears. */
    private Socket partner(String user, int hirdid, int userid, int vtrid, int chatid) throws Exception {
        // Connects with the partner's own token on the /chat path, as the list screen's presence
        // tests do.
        Socket socket = VtrListTest.client(user);
        // Listeners are attached before join is emitted, so no reply to the join can be missed.
        for (String event : new String[] {"message", "newdate", "accept", "reject", "cancel", "login", "note_left"}) {
            // Only the first argument of each event is kept, after the event name and one space.
            // The substring(8) further down relies on that layout.
            socket.on(event, args -> partnerHeard.add(event + " " + args[0]));
        }
        // hirdid, userid, vtrid and the chatid in the next emit must match the extras the activity
        // was started with, or the two clients end up in different chats.
        socket.emit("join", new JSONObject().put("hirdid", hirdid).put("userid", userid).put("vtrid", vtrid).put("device", "desktop"));
        socket.emit("getmessages", new JSONObject().put("chatid", chatid).put("vtrid", vtrid));
        // The partner hearing the activity's login event shows that both sides are now in the same
        // chat.
        assertTrue(Wait.until(() -> heard("login"), 5000));
        return socket;
    }

    /**
     * Matches by prefix only, so heard("message") is true for any message line, whatever its
     * payload.
     */
    private boolean heard(String start) {
        for (String line : partnerHeard) if (line.startsWith(start)) return true;
        return false;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private RecyclerView messages() {
        return (RecyclerView) activity.findViewById(R.id.messages);
    }

    /** The row at a position as the adapter draws it. */
    private View row(int position) {
        MessageAdapter adapter = (MessageAdapter) messages().getAdapter();
        // A fresh holder of the row's own view type is created and bound, so the row can be read
        // whether or not the RecyclerView has laid it out.
        MessageAdapter.ViewHolder holder = adapter.onCreateViewHolder(messages(), adapter.getItemViewType(position));
        adapter.onBindViewHolder(holder, position);
        return holder.itemView;
    }

    private String lastRow(int id) {
        // The last row sits at itemCount - 1. With 4 items that is position 3, the newest message.
        return ((TextView) row(messages().getAdapter().getItemCount() - 1).findViewById(id)).getText().toString();
    }

    private static void ok() {
        // Assumes the newest dialog is a confirmation with an ok button. Any other dialog makes
        // findViewById return null here.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
    }

    /** Picks a day, an hour and a length through the pickers that the date button opens. */
    private String propose(Calendar day, int hour, int length) {
        // The date dialog opens only once the server's login reply is in, which is why its
        // appearance is waited for.
        activity.findViewById(R.id.adddate).performClick();
        assertTrue(Wait.until(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog, 2000));
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar months are zero-based, and DatePickerDialog expects that same base, so the
        // values go across unchanged.
        date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Wait.until(() -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog, 2000));
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Minutes are always 0, matching the ":00:00" in the string returned below.
        time.updateTime(hour, 0);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Not asserted, because the length dialog is found again right after. Its spinner is what
        // the next steps use.
        Wait.until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.interval) != null, 2000);
        Dialog lengths = ShadowDialog.getLatestDialog();
        ((Spinner) lengths.findViewById(R.id.interval)).setSelection(length);
        // The spinner index is an index into interval_values. The wait checks that the selection
        // has reached the static VtrActivity.interval before the send button reads it.
        assertTrue(Wait.until(() -> VtrActivity.interval.equals(activity.getResources().getStringArray(R.array.interval_values)[length]), 2000));
        lengths.findViewById(R.id.senddate).performClick();
        assertEquals("Biztosan javasolsz időpontot ?", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());
        ok();
        // Builds the date text the status line shows. For hour 18 this is the day in ISO form
        // followed by 18:00:00.
        return String.format("%tF %02d:00:00", day, hour);
    }

    @Test
    public void aUserChatsProposesADateThatIsAcceptedAndStartsANewVtr() throws Exception {
        // vtrid 1, chatid 111, hirdid 11, userid 1 and rank 20, with the partner's name expected
        // in the title.
        open("gabor", 1, 111, 11, 1, 20, "Lili");
        assertEquals(2, messages().getAdapter().getItemCount());
        assertEquals("Szia! Holnap délután jó?", lastRow(R.id.message));
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        // The walkthrough overlay is added last to the content view. Four clicks step through it,
        // after which nevershowvtr is stored as true.
        View tour = content.getChildAt(content.getChildCount() - 1);
        assertTrue(tour instanceof ShowcaseView);
        for (int i = 0; i < 4; i++) tour.performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("nevershowvtr", false));

        // Joins with hirdid 11, userid 1, vtrid 1 and chatid 111, the same chat the activity
        // opened.
        Socket lili = partner("lili", 11, 1, 1, 111);
        assertTrue(Wait.until(() -> text(R.id.subtitle).equals("Elérhető"), 5000));
        // The partner joined with device "desktop", so the green desktop drawable is expected.
        assertEquals(R.drawable.desktop_green, shadowOf(((ImageView) activity.findViewById(R.id.device_icon)).getBackground()).getCreatedFromResId());
        // The partner's join adds one row to the two history rows, making 3.
        assertTrue(Wait.until(() -> messages().getAdapter().getItemCount() == 3, 5000));
        assertEquals("Lili belépett", lastRow(R.id.message));
        lili.emit("note_typing", new JSONObject());
        assertTrue(Wait.until(() -> activity.findViewById(R.id.typenotify).getVisibility() == View.VISIBLE, 5000));
        assertEquals("Lili gépel...", text(R.id.typenotify));

        ((EditText) activity.findViewById(R.id.message_input)).setText("Holnap 18-kor?");
        activity.findViewById(R.id.send_button).performClick();
        // Requires both that the partner heard the message and that the list grew from 3 to 4
        // rows.
        assertTrue(Wait.until(() -> heard("message") && messages().getAdapter().getItemCount() == 4, 5000));
        assertEquals("Holnap 18-kor?", lastRow(R.id.message));
        assertEquals("Elküldve", lastRow(R.id.seen));
        // The first message line is "message " followed by JSON. Those 8 leading characters (7
        // letters and a space) are cut off so the msgid can be read.
        String msgid = new JSONObject(partnerHeard.stream().filter(l -> l.startsWith("message")).findFirst().get().substring(8)).getString("msgid");
        // Reporting that id as seen must turn the newest row's seen label from the sent text into
        // the seen text.
        lili.emit("seen", new JSONObject().put("msgid", msgid));
        assertTrue(Wait.until(() -> lastRow(R.id.seen).equals("Látta"), 5000));

        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // Length index 1 shows as 1 óra in the status text and gives the one-hour span checked on
        // the calendar intent below.
        String datum = propose(tomorrow, 18, 1);
        assertTrue(Wait.until(() -> text(R.id.status).equals("Általam által javasolt időpont: " + datum + " 1 óra"), 5000));
        assertTrue(Wait.until(() -> heard("newdate"), 5000));

        lili.emit("accept", new JSONObject());
        assertTrue(Wait.until(() -> text(R.id.status).startsWith("Elfogadott időpont: " + datum), 5000));
        assertTrue(Wait.until(() -> "Szeretnéd menteni az egyeztetést a naptárba?".equals(
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString()), 5000));
        ok();
        // The ok on the calendar question starts an ACTION_EDIT intent for a calendar entry.
        Intent calendar = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, calendar.getAction());
        // 60 * 60 * 1000 = 3,600,000 ms, one hour, matching length index 1.
        assertEquals(60 * 60 * 1000L, calendar.getLongExtra("endTime", 0) - calendar.getLongExtra("beginTime", 0));
        // one date, not one every year
        assertTrue(calendar.getStringExtra("rrule").endsWith(";COUNT=1"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.setstart).getVisibility());

        activity.findViewById(R.id.startnew).performClick();
        ok();
        // After a new VTR is started, the static vtrid holds the new id, which must exceed 14, and
        // setbtn shows again so a date can be proposed.
        assertTrue(Wait.until(() -> VtrActivity.vtrid > 14 && activity.findViewById(R.id.setbtn).getVisibility() == View.VISIBLE
               , 5000));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_help));
        // The help dialog's second button opens a web page, whose address is read from the next
        // started activity.
        ShadowDialog.getLatestDialog().findViewById(R.id.button2).performClick();
        assertEquals("http://www.portal.example/lap/vtr_egyeztetes_leiras_elonyok", shadowOf(activity).getNextStartedActivity().getDataString());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_cancel));
        // Confirming the cancel both finishes the activity and sends cancel to the partner,
        // checked in that order below.
        ok();
        assertTrue(activity.isFinishing());
        assertTrue(Wait.until(() -> heard("cancel"), 5000));
        lili.disconnect();
    }

    @Test
    public void anAdvertiserWithoutAnAddressGivesOneBeforeTheDateGoes() throws Exception {
        // vtrid 14, chatid 122, hirdid 12, userid 2 and rank 152, which is an advertiser with an
        // earlier proposal of their own.
        open("zsofi", 14, 122, 12, 2, 152, "Péter");
        assertTrue(Wait.until(() -> text(R.id.status).startsWith("Általam javasolt időpont:"), 5000));
        Calendar later = Calendar.getInstance();
        later.add(Calendar.DAY_OF_MONTH, 2);
        // Length index 0 shows as 30 perc. The ok inside propose brings up the address dialog
        // instead of sending.
        String datum = propose(later, 10, 0);
        Dialog address = ShadowDialog.getLatestDialog();
        assertEquals("Add meg címed:", ((TextView) address.findViewById(R.id.message)).getText().toString());
        ((EditText) address.findViewById(R.id.input)).setText("Pécs");
        address.findViewById(R.id.ok).performClick();
        // A too-short address keeps the same dialog open and replaces its message with an error,
        // so the dialog object stays usable.
        assertEquals("Túl rövid a cím!", ((TextView) address.findViewById(R.id.message)).getText().toString());
        ((EditText) address.findViewById(R.id.input)).setText("Pécs, Fő utca 1.");
        address.findViewById(R.id.ok).performClick();
        // The date goes out only after a valid address, so the dialog closing and the new status
        // are awaited together.
        assertTrue(Wait.until(() -> !address.isShowing() && text(R.id.status).equals("Általam javasolt időpont: " + datum + " 30 perc"), 5000));
        assertEquals("Új időpontot javasol : " + datum + " Időtartam : 30 perc", lastRow(R.id.message));
        // The accepted address is kept in the static cim field.
        assertEquals("Pécs, Fő utca 1.", VtrActivity.cim);
    }

    @Test
    public void statusesPushedBySetstateRedrawTheScreen() throws Exception {
        // Same chat as the advertiser test, seen from the guest side with rank 5.
        open("peter", 14, 122, 12, 2, 5, "Zsófi");
        assertTrue(Wait.until(() -> text(R.id.status).startsWith("Hirdető által javasolt időpont:"), 5000));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.feedback).getVisibility());
        assertTrue(Wait.until(() -> activity.findViewById(R.id.countdown).getVisibility() == View.VISIBLE, 5000));
        // The counter reads minutes:seconds, and this pattern accepts anything from 14:00 to 15:59
        // left.
        assertTrue(text(R.id.counter).matches("1[45]:[0-5][0-9]"));

        Socket zsofi = partner("zsofi", 12, 2, 14, 122);
        activity.findViewById(R.id.reject).performClick();
        ok();
        // Rejecting the partner's date brings setbtn back at once, before the server echoes
        // anything.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.setbtn).getVisibility());
        assertTrue(Wait.until(() -> heard("reject"), 5000));

        Calendar later = Calendar.getInstance();
        later.add(Calendar.DAY_OF_MONTH, 3);
        String datum = String.format("%tF 20:00:00", later);
        // interval is sent in minutes, so "120" has to show as 2 óra.
        zsofi.emit("newdate", new JSONObject().put("datum", datum).put("interval", "120"));
        assertTrue(Wait.until(() -> text(R.id.status).equals("Hirdető által javasolt időpont: " + datum + " 2 óra"), 5000));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.feedback).getVisibility());
        zsofi.emit("cancel", new JSONObject());
        assertTrue(Wait.until(() -> text(R.id.status).equals("Megszakított egyeztetés"), 5000));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.setstart).getVisibility());
        // After a cancel the start-new button shows and the feedback buttons are hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.feedback).getVisibility());

        // Back does not leave straight away: it asks for confirmation first, and only ok finishes
        // the activity.
        activity.onBackPressed();
        assertEquals("Biztos hogy elhagyod az egyeztetést?", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());
        ok();
        assertTrue(activity.isFinishing());
        zsofi.disconnect();
    }
    @Test
    public void withoutTheServerTheDateButtonOpensNothing() throws Exception {
        // The token is fetched before the server is stopped, so start still has one to store.
        String token = StandIn.login("peter", "peter123");
        standIn.stop();
        start(token, 14, 122, 12, 2, 5);
        // no login reply, so no maxdate to cap the picker with
        activity.findViewById(R.id.adddate).performClick();
        // A fixed pause, long enough for a dialog to appear if the button were going to open one.
        Wait.until(() -> false, 500);
        assertFalse(ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
    }

    @Test
    public void aScreenClosedWithoutTheExitDialogLeavesTheChat() throws Exception {
        open("peter", 14, 122, 12, 2, 5, "Zsófi");
        Socket zsofi = partner("zsofi", 12, 2, 14, 122);
        // closed as when it is recreated
        controller.pause().stop().destroy();
        assertTrue(Wait.until(() -> heard("note_left"), 5000));
        zsofi.disconnect();
    }

    /**
     * Looked up on each call from the toolbar's menu, so it reflects the current visibility.
     */
    private MenuItem cancelItem() {
        return ((Toolbar) activity.findViewById(R.id.vtr_toolbar)).getMenu().findItem(R.id.action_cancel);
    }

    @Test
    public void anAcceptedDateOutlivesItsCountdownAndANewVtrCanBeCancelled() throws Exception {
        open("peter", 14, 122, 12, 2, 5, "Zsófi");
        assertTrue(Wait.until(() -> activity.findViewById(R.id.countdown).getVisibility() == View.VISIBLE, 5000));
        Socket zsofi = partner("zsofi", 12, 2, 14, 122);
        activity.findViewById(R.id.accept).performClick();
        ok();
        assertTrue(Wait.until(() -> text(R.id.status).startsWith("Elfogadott időpont:"), 5000));
        // Once a date is accepted, the cancel action is hidden.
        assertFalse(cancelItem().isVisible());
        // the countdown's time passes
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
        // Lets the callbacks that the clock advance made due run before the status is read.
        Wait.until(() -> false, 300);
        assertTrue(text(R.id.status).startsWith("Elfogadott időpont:"));

        activity.findViewById(R.id.startnew).performClick();
        ok();
        // Starting a new VTR makes the cancel action visible again, so it can be chosen from the
        // menu.
        assertTrue(Wait.until(() -> activity.findViewById(R.id.setbtn).getVisibility() == View.VISIBLE && cancelItem().isVisible(), 5000));
        activity.onOptionsItemSelected(cancelItem());
        ok();
        assertTrue(activity.isFinishing());
        assertTrue(Wait.until(() -> heard("cancel"), 5000));
        zsofi.disconnect();
    }

    @Test
    public void eachVtrShowsItsOwnHistoryAndANewVtrTakesTheWholeChat() throws Exception {
        // vtrid 6, rank 150, a VTR that was cancelled and has no messages of its own.
        open("lili", 6, 111, 11, 1, 150, "Gábor");
        assertEquals("Megszakított egyeztetés", text(R.id.status));
        assertEquals(0, messages().getAdapter().getItemCount());
        activity.findViewById(R.id.showlatest).performClick();
        // showlatest switches to the newest VTR of the chat, whose 2 messages then load and whose
        // status is empty.
        assertTrue(Wait.until(() -> messages().getAdapter().getItemCount() == 2 && text(R.id.status).isEmpty(), 5000));
        // VTR 1 is the newest: no way to a later one
        assertEquals(View.GONE, activity.findViewById(R.id.showlatesttop).getVisibility());

        Socket gabor = partner("gabor", 11, 1, 1, 111);
        gabor.emit("cancel", new JSONObject());
        assertTrue(Wait.until(() -> text(R.id.status).equals("Megszakított egyeztetés"), 5000));
        // The row count before newvtr is remembered, so the check below can show that the existing
        // rows stay.
        int rows = messages().getAdapter().getItemCount();
        gabor.emit("newvtr", new JSONObject());
        assertTrue(Wait.until(() -> text(R.id.status).isEmpty(), 5000));
        // A pause long enough for any reload that might drop rows to happen before they are
        // counted.
        Wait.until(() -> false, 300);
        assertEquals(rows, messages().getAdapter().getItemCount());

        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        String datum = propose(tomorrow, 18, 1);
        // the new VTR has no address yet: hers is offered
        ok();
        assertTrue(Wait.until(() -> text(R.id.status).equals("Általam javasolt időpont: " + datum + " 1 óra"), 5000));
        gabor.emit("accept", new JSONObject());
        assertTrue(Wait.until(() -> text(R.id.status).startsWith("Elfogadott időpont: " + datum), 5000));
        gabor.disconnect();
    }
}
