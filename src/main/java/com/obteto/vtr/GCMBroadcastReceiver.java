package com.obteto.vtr;

import android.content.Context;

/**
 * Implementation of GCMBroadcastReceiver that hard-wires the intent service to
 * be {@code com.obteto.vtr.gcm.GCMIntentService}.
 */
public class GCMBroadcastReceiver extends com.google.android.gcm.GCMBroadcastReceiver {

    /**
     * Overridden so the GCM library starts the service in the gcm subpackage instead of its
     * default location.
     */
    @Override
    protected String getGCMIntentServiceClassName(Context context) {
        return "com.obteto.vtr.gcm.GCMIntentService";
    }

}
