package com.obteto.vtr;

import android.content.Context;
import android.content.Intent;

/**
 * Helper class used to communicate between the app and
 * backend server.
 */
public final class CommonUtilities {

    // Google project id
    static final String SENDER_ID = "YOUR_SENDER_ID";
    /**
     * Tag used on log messages.
     */
    static final String TAG = "GCM";
    /**
     * Receivers must register for this exact action string to get these messages; the text travels
     * under EXTRA_MESSAGE.
     */
    static final String DISPLAY_MESSAGE_ACTION ="com.obteto.vtr.DISPLAY_MESSAGE";
    static final String EXTRA_MESSAGE = "message";
    /**
     * Notifies UI to display a message.
     * 
     * @param context application's context.
     * @param message message to be displayed.
     */
    static void displayMessage(Context context, String message) {
        // Sent as a broadcast, so nothing shows unless a receiver for this action is registered at
        // that moment.
        Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
        intent.putExtra(EXTRA_MESSAGE, message);
        context.sendBroadcast(intent);
    }
}
