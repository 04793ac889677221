/*
 * Stand-in for the GCM client library's GCMRegistrar (a push service that can't be had here).
 * The registration id is made on this device and kept in preferences; nothing is sent anywhere.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.UUID;

public final class GCMRegistrar {

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public static void checkDevice(Context context) {
    }

    public static void checkManifest(Context context) {
    }

    public static void register(Context context, String... senderIds) {
        if (getRegistrationId(context).equals("")) {
            prefs(context).edit().putString("gcm_regid", "local-" + UUID.randomUUID()).commit();
        }
    }

    public static String getRegistrationId(Context context) {
        return prefs(context).getString("gcm_regid", "");
    }

    public static boolean isRegisteredOnServer(Context context) {
        return prefs(context).getBoolean("gcm_onserver", false);
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        prefs(context).edit().putBoolean("gcm_onserver", flag).commit();
    }

    public static void onDestroy(Context context) {
    }
}
