/*
 * Opens the main screen as a user and works its search page through SearchFragment's static search
 * box and sadapter. names turns the results into one space-separated string for comparison. card
 * builds the row view of a named result through the adapter's getView. confirmed clicks a card
 * button, accepts the confirmation dialog and returns the intent it started. The tests cover
 * typing and card contents, the contact buttons, booking through the date and time pickers
 * (checked against the server's list), the filter buttons, the cache while the server is down, and
 * the govtr button's recommendation rule.
 */
package com.obteto.vtr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obteto.vtr.search.SearchFragment;
import com.obteto.vtr.vtr.VtrActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The search page, its filters and cache, and the booking buttons on its cards. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * The cache test also calls this rule's stop in the middle of the test.
     */
    @Rule
    public StandIn standIn = new StandIn();

    /**
     * Set by openSearch; card and confirmed need it.
     */
    private MainActivity activity;

    private void openSearch() throws Exception {
        activity = MainScreenTest.open("gabor", "gabor123");
        MainActivity.pager.setCurrentItem(2);
        // Waits for the adapter to exist and for the initial list to hold all three advertisers in
        // this order.
        assertTrue(Wait.until(() -> SearchFragment.sadapter != null && names().equals("Lili Zsófi Márk"), 10000));
    }

    /**
     * Joins each result's search_name with one space and trims the end. An empty list therefore
     * gives "", and the order of results matters.
     */
    static String names() {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < SearchFragment.sadapter.data.size(); i++) names.append(SearchFragment.sadapter.data.get(i).search_name).append(' ');
        return names.toString().trim();
    }

    /**
     * Waits up to 10000 ms. On failure, the current names become the assertion message.
     */
    private static void type(String text, String expected) {
        SearchFragment.search.setText(text);
        assertTrue(names(), Wait.until(() -> names().equals(expected), 10000));
    }

    /**
     * Takes the first result with that name. A null convertView makes the adapter inflate a new
     * row each call. A missing name throws AssertionError.
     */
    private View card(String name) {
        for (int i = 0; i < SearchFragment.sadapter.data.size(); i++) {
            if (SearchFragment.sadapter.data.get(i).search_name.equals(name)) {
                return SearchFragment.sadapter.getView(i, null, (ListView) activity.findViewById(R.id.searchcards));
            }
        }
        throw new AssertionError(name);
    }

    /**
     * Assumes the click opens a dialog with an R.id.ok button. Returns null if accepting started
     * nothing.
     */
    private Intent confirmed(View button) {
        button.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void aUserFindsAnAdvertiserCallsAndBooksADate() throws Exception {
        openSearch();
        // A single letter must give no results, and two letters exactly one.
        type("l", "");
        type("li", "Lili");
        View lili = card("Lili");
        assertEquals("Lili  (24)", ((TextView) lili.findViewById(R.id.title)).getText().toString());
        assertEquals("Budapest, VI. ker. Andrássy út 10.", ((TextView) lili.findViewById(R.id.address)).getText().toString());
        // Which contact buttons show depends on the advertiser's data: skype and online visible,
        // whatsapp gone.
        assertEquals(View.VISIBLE, lili.findViewById(R.id.skype).getVisibility());
        assertEquals(View.GONE, lili.findViewById(R.id.whatsapp).getVisibility());
        assertEquals(View.VISIBLE, lili.findViewById(R.id.online).getVisibility());
        assertEquals(activity.getResources().getColor(R.color.govtr_green), ((ColorDrawable) lili.findViewById(R.id.govtr).getBackground()).getColor());

        // The tel and viber buttons both start a tel: URI with the same number; skype starts a
        // skype: URI.
        assertEquals("tel:36701234567", confirmed(lili.findViewById(R.id.tel)).getDataString());
        assertEquals("skype:lili.vtr", confirmed(lili.findViewById(R.id.skype)).getDataString());
        assertEquals("tel:36701234567", confirmed(lili.findViewById(R.id.viber)).getDataString());
        lili.findViewById(R.id.title).performClick();
        assertEquals("http://www.portal.example/lili", shadowOf(activity).getNextStartedActivity().getDataString());

        lili.findViewById(R.id.goido).performClick();
        // The date picker appears asynchronously. This wait is not asserted, so a missing dialog
        // surfaces as a failed cast next.
        Wait.until(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog, 2000);
        Calendar today = Calendar.getInstance();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Picks today, so the confirmation text is built with %tF, the year-month-day form with
        // dashes.
        date.updateDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Wait.until(() -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog, 2000));
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(18, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String day = String.format("%tF", today);
        assertEquals("Megerősíted hogy Lili hirdetőhöz " + day + " 18:30-kor ott leszel ?",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        // Accepting the booking returns the pager to the first tab.
        assertTrue(Wait.until(() -> MainActivity.pager.getCurrentItem() == 0, 10000));
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // Queries the server directly with the app's static token. The new booking must be the
        // last list entry, with seconds added as ":00".
        params.add(new BasicNameValuePair("token", MainActivity.token));
        params.add(new BasicNameValuePair("mode", "get"));
        JSONArray list = new JSONParser().makeHttpRequest("http://localhost:8180/get", "GET", params).getJSONArray("list");
        assertEquals(day + " 18:30:00", list.getJSONObject(list.length() - 1).getString("date"));
        assertEquals("Lili", list.getJSONObject(list.length() - 1).getString("becenev"));
    }

    @Test
    public void theFiltersNarrowTheSearchAndTheClearButtonEmptiesIt() throws Exception {
        openSearch();
        // The filter buttons ma, nem1 and mind each change the server query and so the result
        // names. Clearing then empties the list and the box.
        activity.findViewById(R.id.ma).performClick();
        assertTrue(Wait.until(() -> names().equals("Lili Márk"), 10000));
        activity.findViewById(R.id.nem1).performClick();
        assertTrue(Wait.until(() -> names().equals("Lili"), 10000));
        activity.findViewById(R.id.mind).performClick();
        assertTrue(Wait.until(() -> names().equals("Lili Zsófi"), 10000));
        activity.findViewById(R.id.clearsearch).performClick();
        // Checked without waiting, so clearing must empty the list at once.
        assertEquals("", names());
        assertEquals("", SearchFragment.search.getText().toString());
    }

    @Test
    public void aRepeatedTextComesFromTheCache() throws Exception {
        openSearch();
        // The first two searches fill the cache. After the server stops, repeating the first text
        // must still give its result.
        type("li", "Lili");
        type("zs", "Zsófi");
        // the main screen's sockets lose the server: none of them throws
        List<Throwable> thrown = new CopyOnWriteArrayList<Throwable>();
        // Collects uncaught exceptions from any thread; the default handler is reset to null
        // afterwards.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.add(e));
        standIn.stop();
        type("li", "Lili");
        // Pause so the sockets can fail against the stopped server.
        Wait.until(() -> false, 3000);
        Thread.setDefaultUncaughtExceptionHandler(null);
        // "[]" is the string form of an empty list.
        assertEquals("[]", thrown.toString());
    }

    @Test
    public void govtrOpensTheChatOnlyWithEnoughRecommendations() throws Exception {
        openSearch();
        // With enough recommendations, govtr starts VtrActivity with int extras for the advertiser
        // and user ids.
        card("Lili").findViewById(R.id.govtr).performClick();
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(VtrActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(11, chat.getIntExtra("hirdid", 0));
        assertEquals(1, chat.getIntExtra("userid", 0));

        // Too few recommendations open an alert saying how many more are needed, here 2.
        card("Zsófi").findViewById(R.id.govtr).performClick();
        AlertDialog missing = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Nincs elég ajánlás", shadowOf(missing).getTitle().toString());
        assertEquals("Még 2 ajánlás kell, hogy a VTR-ben egyeztetni tudj vele!", shadowOf(missing).getMessage().toString());
        // The third card hides govtr but keeps its space (INVISIBLE, not GONE).
        assertEquals(View.INVISIBLE, card("Márk").findViewById(R.id.govtr).getVisibility());
    }
}
