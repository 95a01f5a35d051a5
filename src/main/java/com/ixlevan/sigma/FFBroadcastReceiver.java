/*
 * Handles two broadcasts: after boot it re-arms every stored local notification, and for an alarm
 * set by FFLocalNotification it unpacks the notification and shows it.
 */
package com.ixlevan.sigma;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class FFBroadcastReceiver extends BroadcastReceiver {
    public static final String ACTION_LOCAL_NOTIFICATION = "com.ixlevan.sigma.action.LOCAL_NOTIFICATION";

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();

        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            FFLocalNotification._rescheduleAllLocalNotifications(context);
        }

        if (ACTION_LOCAL_NOTIFICATION.equals(action)) {
            // The parcelable is nested in a Bundle under the same key, so a missing bundle or
            // entry ends handling silently.
            Bundle bundle = intent.getBundleExtra(FFLocalNotification.INTENT_EXTRA_LOCAL_NOTIFICATION_NAME);
            if (bundle == null) return;
            _FFLocalNotification notification = bundle.getParcelable(FFLocalNotification.INTENT_EXTRA_LOCAL_NOTIFICATION_NAME);
            if (notification == null) return;
            FFLocalNotification._showLocalNotification(context, notification);
        }
    }
}
