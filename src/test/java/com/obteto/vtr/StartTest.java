package com.obteto.vtr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void withoutTokenTheLoginFormShowsBehindTheNotice() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        assertEquals("Kilépés", ((TextView) notice.findViewById(R.id.title)).getText().toString());
        assertTrue(activity.findViewById(R.id.editUser).isShown());
        assertTrue(activity.findViewById(R.id.editPass).isShown());
        assertTrue(activity.findViewById(R.id.dialogLogin).isShown());
    }
}
