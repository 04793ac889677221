package com.obteto.vtr.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gcm.GCMBaseIntentService;
import com.obteto.vtr.ConfirmActivity;

/**
 * Handles push messages: one with "event" reaches MainActivity as the local broadcast
 * "_newPush"; one with "hirdid" (sent after a call) opens ConfirmActivity with its extras.
 */
public class GCMIntentService extends GCMBaseIntentService {

	@Override
	protected void onMessage(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		if (extras == null) return;
		if (extras.getString("event") != null) {
			Intent push = new Intent("_newPush");
			push.putExtra("event", extras.getString("event"));
			LocalBroadcastManager.getInstance(context).sendBroadcast(push);
		}
		if (extras.getString("hirdid") != null) {
			Intent confirm = new Intent(context, ConfirmActivity.class);
			confirm.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			confirm.putExtras(extras);
			context.startActivity(confirm);
		}
	}
}
