/*
 * Checks the main screen in two ways. Right after setup, no new dialog may appear once the version
 * check has had time to answer. The settings page of the pager must show the signed-in user's
 * nickname and rank.
 */
package com.obteto.vtr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** No update dialog for a version not above app_version; the settings tab. */
@RunWith(RobolectricTestRunner.class)
public class VersionAndSettingsTest {

    @Rule
    public StandIn standIn = new StandIn();

    @Test
    public void theSameVersionOffersNoUpdate() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // The dialog already showing right after setup is kept, so the identity check below passes
        // only if nothing replaced it.
        Dialog notice = ShadowDialog.getLatestDialog();
        // A condition that never holds turns this into a fixed pause, which gives the version
        // request time to come back.
        Wait.until(() -> false, 2000);
        assertTrue(ShadowDialog.getLatestDialog() == notice);
    }

    @Test
    public void theSettingsTabShowsTheSignedInUser() throws Exception {
        MainActivity activity = MainScreenTest.open("gabor", "gabor123");
        // Index 3 of the static pager is the settings page. Its fragment and view are only read
        // after the wait below, because setfrag and its view are not there at once.
        MainActivity.pager.setCurrentItem(3);
        assertTrue(Wait.until(() -> MainActivity.setfrag != null && MainActivity.setfrag.getView() != null, 5000));
        assertEquals("Gábor", ((TextView) MainActivity.setfrag.getView().findViewById(R.id.becenev)).getText().toString());
        assertEquals("Törzsvendég", ((TextView) MainActivity.setfrag.getView().findViewById(R.id.rang)).getText().toString());
    }
}
