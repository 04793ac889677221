/*
 * Checks the incoming-call overlay. A test contacts provider answers lookups, a token is stored in
 * the default preferences, and the shadow TelephonyManager is moved from idle to ringing and back.
 * The overlay is found among the views the window manager holds. Each test reads the overlay's
 * number, message, image resource and contact fields, then checks what removes it.
 */
package com.obteto.vtr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A ringing number is looked up on the server and shown over the screen with the contact. */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {

    @Rule
    public StandIn standIn = new StandIn();

    /** The phone's contacts: one contact, Kovács Gábor, +36301112233, with a photo. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Answers only for a URI that holds the encoded test number, as a phone lookup does, or a
         * path under /contacts/7; anything else gets an empty cursor with the asked columns. Every
         * asked column is filled: the name, the photo bytes, and "7" for all others, so the id
         * read from a lookup leads back to this provider's own contact path.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            boolean ours = uri.toString().contains(Uri.encode("+36301112233")) || uri.getPath().startsWith("/contacts/7");
            if (!ours) return cursor;
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                switch (projection[i]) {
                    case ContactsContract.PhoneLookup.DISPLAY_NAME: row[i] = "Kovács Gábor"; break;
                    case ContactsContract.Contacts.Photo.PHOTO: row[i] = photo(); break;
                    default: row[i] = "7";
                }
            }
            cursor.addRow(row);
            return cursor;
        }

        /**
         * Encodes an empty 8 by 8 bitmap as PNG, so the app has real image bytes to decode.
         */
        private static byte[] photo() {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
            return png.toByteArray();
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private Context context;
    private WindowManager windows;

    @Before
    public void phone() {
        context = RuntimeEnvironment.getApplication();
        windows = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Registers the provider under the contacts authority, so resolver queries for contacts
        // reach it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
    }

    /**
     * Stores a fresh token, sends the phone-state broadcast with no call yet and pauses briefly.
     * It then sets the ringing state with the number and waits up to five seconds, returning null
     * when no overlay appears.
     */
    private View ring(String user, String number) throws Exception {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("token", StandIn.login(user, user + "123")).commit();
        context.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        Wait.until(() -> false, 200);
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING, number);
        Wait.until(() -> overlay() != null, 5000);
        return overlay();
    }

    /**
     * The overlay is recognised as the window view that contains text1.
     */
    private View overlay() {
        for (View v : ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(windows)).getViews()) {
            if (v.findViewById(R.id.text1) != null) return v;
        }
        return null;
    }

    private static String text(View overlay, int id) {
        return ((TextView) overlay.findViewById(id)).getText().toString();
    }

    /**
     * Returns the drawable resource the image was created from, so tests can compare it with
     * R.drawable ids.
     */
    private static int image(View overlay) {
        return shadowOf(((ImageView) overlay.findViewById(R.id.imageView2)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void aKnownCallerShowsOverTheScreenUntilTouched() throws Exception {
        View overlay = ring("lili", "+36301112233");
        // The number is shown without its leading plus.
        assertEquals("36301112233", text(overlay, R.id.text1));
        assertEquals("Gábor (3 ajánlás)", text(overlay, R.id.msg));
        assertEquals(R.drawable.foundone, image(overlay));
        assertEquals("Kovács Gábor", text(overlay, R.id.name));
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.photo).getVisibility());
        long t = SystemClock.uptimeMillis();
        // A single ACTION_DOWN is enough: the overlay is checked as gone right after the touch,
        // with no waiting.
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertNull(overlay());
    }

    @Test
    public void anUnknownNumberSaysSoAndTheCallEndingClosesIt() throws Exception {
        View overlay = ring("lili", "+36309990000");
        assertEquals("Nem regisztrált telefonszám", text(overlay, R.id.msg));
        assertEquals(R.drawable.foundnot, image(overlay));
        // The photo is INVISIBLE, not GONE, when no contact matches.
        assertEquals(View.INVISIBLE, overlay.findViewById(R.id.photo).getVisibility());
        TelephonyManager phone = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, "");
        assertTrue(Wait.until(() -> overlay() == null, 2000));

        // a call that ends before the server's reply gets no overlay
        context.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        Wait.until(() -> false, 200);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "+36309990000");
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, "");
        // Waits one and a half seconds, so that an overlay created by a late reply would have time
        // to appear.
        Wait.until(() -> false, 1500);
        assertNull(overlay());
    }

    @Test
    public void aLookupErrorShowsTheErrorImageAndAUserGetsNoOverlay() throws Exception {
        // This number gets the error image. The call is then set idle before ringing again as a
        // different account, which gets no overlay within the five-second wait.
        assertEquals(R.drawable.foundnull, image(ring("lili", "+3612")));
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_IDLE, "");
        assertNull(ring("gabor", "+36301112233"));
    }
}
