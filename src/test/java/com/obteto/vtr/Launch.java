/*
 * Prints the visible texts depth-first and composes one picture. The activity's decor view is
 * drawn first; if a dialog is showing, a dimming layer and the dialog's decor view are drawn
 * centred over it.
 */
package com.obteto.vtr;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app in Robolectric as the launcher would (README: the start command; not among the
 * tests): opens MainActivity against the stand-in server, prints the texts on the screen and
 * writes a picture of it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Rule
    public StandIn standIn = new StandIn();

    @Test
    public void start() throws Exception {
        // The user and password come from system properties; without a user no token is written
        // before the activity starts.
        String user = System.getProperty("user"), password = System.getProperty("password");
        if (user != null) {
            android.preference.PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication())
                    .edit().putString("token", StandIn.login(user, password)).commit();
        }
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A condition that never holds makes this a fixed three-second pause, giving the
        // activity's requests time to finish.
        Wait.until(() -> false, 3000);
        View screen = activity.getWindow().getDecorView();
        System.out.println("== screen ==");
        printTexts(screen);
        // The bitmap takes the decor view's laid-out size, so the picture matches the screen as
        // laid out.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        screen.draw(canvas);
        // Only the latest dialog is drawn, and only while it is showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View front = dialog.getWindow().getDecorView();
            System.out.println("== dialog ==");
            printTexts(front);
            canvas.drawColor(0x99000000);
            canvas.save();
            // Centres the dialog: a 480-wide screen and a 400-wide dialog shift it right by 40
            // pixels.
            canvas.translate((screen.getWidth() - front.getWidth()) / 2f, (screen.getHeight() - front.getHeight()) / 2f);
            front.draw(canvas);
            canvas.restore();
        }
        // The target directory must already exist, or the stream cannot be opened.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: target/screen.png");
    }

    /**
     * Skips hidden views together with their subtrees. An empty EditText prints its hint in
     * brackets, and any other TextView with text prints that text; children are then visited in
     * order.
     */
    private static void printTexts(View view) {
        if (!view.isShown()) return;
        if (view instanceof EditText && ((EditText) view).getText().length() == 0) {
            System.out.println("[" + ((EditText) view).getHint() + "]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
