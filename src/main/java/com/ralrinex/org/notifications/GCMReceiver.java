package com.ralrinex.org.notifications;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives the GCM intents and hands each one, with its package, to GCMIntentService while
 * holding a wake lock.
 */
public class GCMReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// The explicit component sends the copied intent only to this app's GCMIntentService.
		ComponentName comp = new ComponentName(context.getPackageName(), GCMIntentService.class.getName());
		Intent service = new Intent(intent).setComponent(comp);
		// A package already on the incoming intent is kept.
		if (service.getPackage() == null) {
			service.setPackage(context.getPackageName());
		}
		startWakefulService(context, service);
		// Marks the ordered broadcast as handled.
		setResultCode(Activity.RESULT_OK);
	}
}
