/*
 * The rule edits the server's data so it reports a higher version. updateDialog waits for the
 * offer dialog. download accepts the offer, finds the single DownloadManager request, marks it
 * successful, creates the file, registers package archive info whose signature matches or differs
 * from the installed package's, and broadcasts download completion. The tests then check the
 * install intent, the deletion of a differently signed apk, and that declining finishes the app.
 * The @After method removes the file between tests.
 */
package com.obteto.vtr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

/** A server version above app_version offers the update, downloads it and installs a signed apk. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    /**
     * Plain text replacement, so it depends on the exact spacing of the version entry in
     * data.json. Without a match the data stays unchanged and no update is offered.
     */
    @Rule
    public StandIn standIn = new StandIn(data -> data.replace("\"version\": 1,", "\"version\": 2,"));

    private static Dialog updateDialog(MainActivity activity) {
        // Polls the latest dialog's title for up to 10000 ms, since the offer follows a server
        // answer.
        assertTrue(Wait.until(() -> "Új verzió érhető el".equals(
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString()), 10000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.app_updateAvailable), ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        return dialog;
    }

    /**
     * Deletes the file before its folders, because File.delete fails on a non-empty directory.
     */
    @After
    public void removeTheDownload() {
        for (String path : new String[] {"/sdcard/Download/vtr.apk", "/sdcard/Download", "/sdcard"}) new File(path).delete();
    }

    private static void download(MainActivity activity, String file, boolean signed) throws Exception {
        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadow = shadowOf(downloads);
        updateDialog(activity).findViewById(R.id.ok).performClick();
        assertEquals(1, shadow.getRequestCount());
        // Takes id 0 or 1, whichever holds the one request, so the test does not depend on how the
        // shadow numbers requests.
        long id = shadow.getRequest(0) != null ? 0 : 1;
        DownloadManager.Request request = shadow.getRequest(id);
        assertEquals("http://localhost:8180/apk/" + file, shadowOf(request).getUri().toString());
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The downloaded file must exist, both for the install intent's path and for the deletion
        // check.
        new File("/sdcard/Download").mkdirs();
        new File("/sdcard/Download/" + file).createNewFile();
        PackageInfo archive = new PackageInfo();
        archive.packageName = "com.obteto.vtr";
        // signed chooses the same signature bytes that are set for the installed package next;
        // otherwise different ones.
        archive.signatures = new Signature[] {new Signature(signed ? "0102" : "0304")};
        shadowOf(activity.getPackageManager()).setPackageArchiveInfo("/sdcard/Download/" + file, archive);
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo("com.obteto.vtr").signatures = new Signature[] {new Signature("0102")};
        // The completion broadcast carries the request id, so the app can tell which download
        // finished.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // Pause so the app's receiver can check the signature and act before the assertions.
        Wait.until(() -> false, 300);
    }

    @Test
    public void aNewerVersionIsDownloadedAndASignedApkGoesToTheInstaller() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        download(activity, "vtr.apk", true);
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("file:///sdcard/Download/vtr.apk", install.getDataString());
    }

    @Test
    public void anApkSignedByAnotherIsDeleted() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        download(activity, "vtr.apk", false);
        assertFalse(new File("/sdcard/Download/vtr.apk").exists());
        // A rejected apk must start nothing.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void declineClosesTheAppAndTheTokenCheckOffersTheUpdateToo() throws Exception {
        // With a stored token, the offer also comes through the token check path. Its cancel must
        // finish the activity.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("token", StandIn.login("gabor", "gabor123")).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        updateDialog(activity).findViewById(R.id.cancel).performClick();
        assertTrue(activity.isFinishing());
    }
}
