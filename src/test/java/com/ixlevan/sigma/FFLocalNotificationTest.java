/*
 * Tests FFLocalNotification end to end under Robolectric. Scheduling writes a JSON store to shared
 * preferences and sets one RTC_WAKEUP alarm per occurrence. Firing the alarms runs the receiver
 * that shows and counts the notification, and tapping it reaches FFMainActivity through
 * onNewIntent. Other tests cover replacing and cancelling by id, channels, rescheduling after
 * boot, and clearing. Alarms are fired by hand through ShadowAlarmManager, and unity() drains the
 * main looper so receiver work finishes before the assertions.
 */
package com.ixlevan.sigma;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.provider.Settings;

import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class FFLocalNotificationTest extends AppTest {
    /**
     * A fixed trigger time lets alarm times be compared exactly; with 60000 ms repeats, later
     * occurrences fall at T + 60000, T + 120000 and so on.
     */
    private static final long T = 1_900_000_000_000L;

    private ShadowAlarmManager alarms() {
        return shadowOf(activity.getSystemService(AlarmManager.class));
    }

    private ShadowNotificationManager notifications() {
        return shadowOf(activity.getSystemService(NotificationManager.class));
    }

    private String stored() {
        return activity.getSharedPreferences(FFLocalNotification.SHARED_PREFERENCE_NAME, 0)
                .getString(FFLocalNotification.SHARED_PREFERENCE_KEY_LOCAL_NOTIFICATIONS, null);
    }

    private static void schedule(int id, String title, int repeats, String channel) {
        // The first argument, 2, is the notify type, which a tapped notification reports back as
        // NotifyType. Each id gets its own URI carrying the id in the query.
        FFLocalNotification.scheduleLocalNotification(2, id, title, "Content", T, 60000, repeats, "sigma://n?id=" + id, channel);
    }

    /**
     * Each alarm fires through its own PendingIntent, and unity() then runs the looper so the
     * receivers' work is done.
     */
    private void fireAll() {
        for (ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            alarms().fireAlarm(alarm);
        }
        unity();
    }

    @Test
    public void scheduleStoresAndSetsOneAlarmPerRepeat() {
        // Two repeats mean three alarms: the first occurrence plus two more, 60 s apart.
        schedule(7, "Title", 2, "ch");
        // The store is a JSON map keyed by the notification id written as a string.
        assertTrue(stored().contains("\"7\":{\"notification_id\":7"));
        List<ScheduledAlarm> set = alarms().getScheduledAlarms();
        assertEquals(3, set.size());
        assertEquals(AlarmManager.RTC_WAKEUP, set.get(0).type);
        assertEquals(T, set.get(0).triggerAtTime);
        assertEquals(T + 60000, set.get(1).triggerAtTime);
        assertEquals(T + 120000, set.get(2).triggerAtTime);
    }

    @Test
    public void reusedIdReplacesStoredNotification() {
        schedule(7, "Old", 0, "ch");
        // Scheduling the same id again replaces the stored entry and its alarm instead of adding a
        // second one.
        schedule(7, "New", 0, "ch");
        assertFalse(stored().contains("Old"));
        assertEquals(1, alarms().getScheduledAlarms().size());

        // The earlier entry had three alarms; rescheduling the id with no repeats leaves a single
        // alarm carrying the new URI, so all earlier repeats must have been cancelled.
        schedule(7, "Old", 2, "ch");
        FFLocalNotification.scheduleLocalNotification(2, 7, "New", "Content", T, 60000, 0, "sigma://other", "ch");
        List<ScheduledAlarm> set = alarms().getScheduledAlarms();
        assertEquals(1, set.size());
        assertEquals("sigma://other", shadowOf(set.get(0).operation).getSavedIntent().getDataString());
    }

    @Test
    public void firedAlarmShowsCountsAndOpensApp() {
        schedule(7, "Title", 0, "ch");
        fireAll();
        Notification shown = notifications().getNotification(7);
        assertEquals("Title", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Content", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("ch", shown.getChannelId());
        assertEquals(R.drawable.small_icon, shown.getSmallIcon().getResId());
        assertNotNull(shown.getLargeIcon());
        // Records count shown notifications per notify type, so one shown notification of type 2
        // gives {"2":1}.
        assertEquals("{\"2\":1}", FFLocalNotification.readLocalNotificationRecords());

        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(FFMainActivity.class.getName(), tap.getComponent().getClassName());
        // The tap intent reaches the running activity through onNewIntent, which records Url and
        // NotifyType.
        controller.newIntent(tap);
        OpenedWith opened = new Gson().fromJson(FFAPI.getOpenedWith(), OpenedWith.class);
        assertEquals("sigma://n?id=7", opened.Url);
        assertEquals(2, opened.NotifyType);

        FFLocalNotification.clearLocalNotificationRecords();
        // After clearing, the records read as null, not "{}".
        assertNull(FFLocalNotification.readLocalNotificationRecords());
    }

    @Test
    public void disabledChannelShowsAndCountsNothing() {
        // Importance NONE turns the channel off; a notification fired on it shows nothing and
        // leaves no record.
        FFLocalNotification.setLocalNotificationChannel("off", NotificationManager.IMPORTANCE_NONE, "Off", "Muted");
        schedule(7, "Title", 0, "off");
        fireAll();
        assertEquals(0, notifications().size());
        assertNull(FFLocalNotification.readLocalNotificationRecords());
    }

    @Test
    public void broadcastWithoutBundleShowsNothing() {
        // A broadcast with the right action but no notification extra is dropped without showing
        // anything.
        activity.sendBroadcast(new Intent(FFBroadcastReceiver.ACTION_LOCAL_NOTIFICATION).setClass(activity, FFBroadcastReceiver.class));
        unity();
        assertEquals(0, notifications().size());
    }

    @Test
    public void unscheduleCancelsAlarmsAndEmptiesStore() {
        schedule(7, "Seven", 1, "ch");
        schedule(8, "Eight", 0, "ch");
        // Unscheduling id 7 removes both of its alarms and leaves the single alarm of id 8.
        FFLocalNotification.unscheduleLocalNotification(7);
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertFalse(stored().contains("Seven"));

        FFLocalNotification.unscheduleAllLocalNotifications();
        assertEquals(0, alarms().getScheduledAlarms().size());
        // Cancelling everything leaves an empty JSON object in preferences rather than a missing
        // key.
        assertEquals("{}", stored());
    }

    @Test
    public void bootSetsStoredAlarmsAgain() {
        _FFLocalNotification notification = new _FFLocalNotification();
        notification.notification_id = 9;
        notification.time_ms = T;
        notification.repeat_interval_ms = 1000;
        notification.repeat_times = 1;
        notification.uri = "sigma://n";
        HashMap<Integer, _FFLocalNotification> store = new HashMap<>();
        store.put(9, notification);
        // Written straight to the store without setting any alarm, so every alarm after the boot
        // broadcast comes from the store.
        FFLocalNotification._saveLocalNotifications(activity, store);

        activity.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        unity();
        List<ScheduledAlarm> set = alarms().getScheduledAlarms();
        // repeat_times 1 gives two alarms, at T and T + 1000.
        assertEquals(2, set.size());
        assertEquals(T + 1000, set.get(1).triggerAtTime);
    }

    @Test
    public void channelsAndClearingNotifications() {
        assertTrue(FFLocalNotification.hasNotificationChannels());
        assertTrue(FFLocalNotification.areNotificationsEnabled());
        // A channel that was never created reads as enabled.
        assertTrue(FFLocalNotification.isNotificationChannelEnabled("unknown"));
        FFLocalNotification.setLocalNotificationChannel("5", NotificationManager.IMPORTANCE_DEFAULT, "Five", "Fifth");
        assertTrue(FFLocalNotification.isNotificationChannelEnabled("5"));
        FFLocalNotification.setLocalNotificationChannel("0", NotificationManager.IMPORTANCE_NONE, "Zero", "None");
        assertFalse(FFLocalNotification.isNotificationChannelEnabled("0"));

        // The int argument becomes the channel id string "5" in the settings intent.
        FFLocalNotification.gotoChannelNotificationSettings(5);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals("5", settings.getStringExtra(Settings.EXTRA_CHANNEL_ID));
        assertEquals(activity.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        schedule(7, "Title", 0, "5");
        fireAll();
        assertEquals(1, notifications().size());
        // Removes the shown notification, leaving the manager empty.
        FFLocalNotification.clearAllNotifications();
        assertEquals(0, notifications().size());
    }
}
