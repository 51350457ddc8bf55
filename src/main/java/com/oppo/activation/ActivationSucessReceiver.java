/*
 * Answers any broadcast it receives by posting an auto-cancelling notification with the default
 * sound, whose tap opens SucessInfoActivity with the success action.
 */
package com.oppo.activation;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.Log;

public class ActivationSucessReceiver extends BroadcastReceiver {

	private static final String TAG = "ActivationSucessReceiver";
	private static final boolean DEBUG = true;
	private final static String ACTIVATION_SUCESS_ACTION = "com.oppo.android.ACTIVATION_SUCESS_ACTION";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (DEBUG) {
			Log.v(TAG, "ActivationSucessReceiver action =" + intent.getAction());
		}

		Intent notificationIntent = new Intent();
		notificationIntent.setClass(context, SucessInfoActivity.class);
		notificationIntent.setAction(ACTIVATION_SUCESS_ACTION);
		// Needed because the activity is started from a receiver context, which has no task of its
		// own.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		Resources r = context.getResources();

		Notification notification = new Notification(R.drawable.notifition,
				r.getString(R.string.notifition), System.currentTimeMillis());

		// FLAG_ONE_SHOT lets this pending intent be sent only once.
		PendingIntent pd = PendingIntent.getActivity(context, 0,
				notificationIntent, PendingIntent.FLAG_ONE_SHOT);

		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.defaults |= Notification.DEFAULT_SOUND;

		notification.setLatestEventInfo(context,
				r.getString(R.string.notifitionTitle),
				r.getString(R.string.notifitionMessage), pd);
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// The drawable id doubles as the notification id, so a repeated broadcast replaces the
		// earlier notification instead of adding another.
		notificationManager.notify(R.drawable.notifition, notification);
	}
}
