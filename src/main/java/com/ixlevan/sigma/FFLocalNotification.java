/*
 * Schedules, stores and shows local notifications. Each scheduled notification is kept as JSON in
 * shared preferences keyed by id, and one alarm per occurrence sends a broadcast to
 * FFBroadcastReceiver, which calls _showLocalNotification; after boot the receiver calls
 * _rescheduleAllLocalNotifications to re-arm every stored entry. Alarms are found again only by
 * rebuilding the same broadcast intent and request code, so unscheduling must use the stored
 * fields the alarms were built from. A second JSON map counts shown notifications per notify type.
 * Most public methods take their context from the shared FFAPI.MainActivity.
 */
package com.ixlevan.sigma;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;

public class FFLocalNotification {
    /**
     * One private preferences file holds two JSON strings: scheduled notifications by id, and
     * display counts by notify type.
     */
    public static final String SHARED_PREFERENCE_NAME = "SigmaSharedPreference";
    public static final String SHARED_PREFERENCE_KEY_LOCAL_NOTIFICATIONS = "LocalNotifications";
    public static final String SHARED_PREFERENCE_KEY_LOCAL_NOTIFICATION_RECORDS = "LocalNotificationRecords";

    public static final String INTENT_EXTRA_LOCAL_NOTIFICATION_NAME = "LocalNotification";
    public static final String INTENT_EXTRA_NOTIFY_TYPE = "SigmaNotifyType";

    public static final String INTENT_EXTRA_LOCAL_NOTIFICATION_INDEX_NAME = "LocalNotificationIndex";

    public static boolean isNotificationChannelEnabled(String channel_id) {
        return isChannelEnabled(FFAPI.MainActivity, channel_id);
    }

    /**
     * The int becomes its decimal string, so only channels created with numeric ids such as "3"
     * can be opened; below API 26 nothing happens.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static void gotoChannelNotificationSettings(int id) {
        int version = Build.VERSION.SDK_INT;
        if (version >= Build.VERSION_CODES.O) {
            Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, FFAPI.MainActivity.getPackageName());
            intent.putExtra(Settings.EXTRA_CHANNEL_ID, String.valueOf(id));
            FFAPI.MainActivity.startActivity(intent);
        }
    }

    /**
     * Stays true below API 26 or when no channel has this id; otherwise false if the channel's
     * importance is IMPORTANCE_NONE or, from API 28, its group is blocked. The app-wide switch is
     * not checked here; areNotificationsEnabled reports that.
     */
    private static boolean isChannelEnabled(Context context, String channel_id) {
        boolean areNotificationsEnabled = true;
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
        int version = Build.VERSION.SDK_INT;
        if (version >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = notificationManagerCompat.getNotificationChannel(channel_id);
            if (channel != null) {
                int importance = channel.getImportance();
                if (importance == NotificationManager.IMPORTANCE_NONE) {
                    areNotificationsEnabled = false;
                } else {
                    if (version >= Build.VERSION_CODES.P) {
                        String group = channel.getGroup();
                        if (group != null) {
                            NotificationChannelGroup g = notificationManagerCompat.getNotificationChannelGroup(group);
                            if (g != null && g.isBlocked()) {
                                areNotificationsEnabled = false;
                            }
                        }
                    }
                }
            }
        }

        return areNotificationsEnabled;
    }

    public static boolean areNotificationsEnabled() {
        return NotificationManagerCompat.from(FFAPI.MainActivity).areNotificationsEnabled();
    }

    public static boolean hasNotificationChannels() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /**
     * Below API 26 the call is ignored; channels made here are what _showLocalNotification checks
     * by id.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static void setLocalNotificationChannel(String id, int importance, String name, String description) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel nc = new NotificationChannel(id, name, importance);
            nc.setDescription(description);
            nc.setShowBadge(true);
            NotificationManagerCompat.from(FFAPI.MainActivity).createNotificationChannel(nc);
        }
    }

    /**
     * Action, target class and data uri are what PendingIntent matching compares, while the bundle
     * and index are extras it ignores; so an alarm is found again only with the uri it was armed
     * with.
     */
    private static Intent getLocalNotificationIntent(Context context, _FFLocalNotification notification, int index) {
        final Intent clickIntent = new Intent(FFBroadcastReceiver.ACTION_LOCAL_NOTIFICATION);
        clickIntent.setClass(context, FFBroadcastReceiver.class);

        Bundle bundle = new Bundle();
        bundle.putParcelable(INTENT_EXTRA_LOCAL_NOTIFICATION_NAME, notification);

        clickIntent.putExtra(INTENT_EXTRA_LOCAL_NOTIFICATION_NAME, bundle);
        clickIntent.putExtra(INTENT_EXTRA_LOCAL_NOTIFICATION_INDEX_NAME, index);
        clickIntent.setData(Uri.parse(notification.uri));
        return clickIntent;
    }

    /**
     * Packs id and occurrence index into one code, e.g. id 7, index 2 gives 7002; codes stay
     * distinct per pair only while index is below 1000 and id * 1000 fits in an int.
     */
    private static int getLocalNotificationRequestCode(int notification_id, int index) {
        return notification_id * 1000 + index;
    }

    /**
     * An unset, empty or malformed value gives an empty map; Gson turns the JSON object's string
     * keys back into Integer ids.
     */
    private static HashMap<Integer, _FFLocalNotification> _loadLocalNotifications(Context context) {
        Gson gson = new Gson();
        SharedPreferences pref = context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
        String json = pref.getString(SHARED_PREFERENCE_KEY_LOCAL_NOTIFICATIONS, null);

        HashMap<Integer, _FFLocalNotification> notifications = new HashMap<>();
        try {
            if (json != null && json.length() > 0) {
                Type type = new TypeToken<HashMap<Integer, _FFLocalNotification>>() { }.getType();
                notifications = gson.fromJson(json, type);
            }
        } catch (JsonSyntaxException e) {
        } catch (NullPointerException e) {
        }

        return notifications;
    }

    private static String _readLocalNotificationRecords(Context context) {
        SharedPreferences pref = context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
        if (pref == null) return null;
        return pref.getString(SHARED_PREFERENCE_KEY_LOCAL_NOTIFICATION_RECORDS, null);
    }

    /**
     * Unlike _loadLocalNotifications, an unset key gives null; malformed JSON gives an empty map.
     */
    private static HashMap<Integer, Integer> _loadLocalNotificationRecords(Context context) {
        Gson gson = new Gson();
        String json = _readLocalNotificationRecords(context);
        if (json == null) return null;

        HashMap<Integer, Integer> records = new HashMap<>();

        try {
            if (json != null && json.length() > 0) {

                Type type = new TypeToken<HashMap<Integer, Integer>>() { }.getType();
                records = gson.fromJson(json, type);
            }
        } catch (JsonSyntaxException e) {
        } catch (NullPointerException e) {
        }

        return records;
    }

    /**
     * A null map stores a null string, which SharedPreferences treats as removing the key, so
     * later reads return null.
     */
    private static void _saveLocalNotificationRecords(Context context, HashMap<Integer, Integer> notifications) {
        Gson gson = new Gson();
        SharedPreferences pref = context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);

        String json = null;
        if (notifications != null) {
            json = gson.toJson(notifications);
        }
        // commit writes to disk before returning, unlike apply.
        pref.edit().putString(SHARED_PREFERENCE_KEY_LOCAL_NOTIFICATION_RECORDS, json).commit();
    }

    public static void clearLocalNotificationRecords() {
        _saveLocalNotificationRecords(FFAPI.MainActivity, null);
    }

    public static String readLocalNotificationRecords() {
        return _readLocalNotificationRecords(FFAPI.MainActivity);
    }

    /**
     * Read, increment, write for one type: {2:4} becomes {2:5}, and an unseen type 9 adds {9:1}.
     */
    private static void _recordLocalNotification(Context context, int notify_type) {
        HashMap<Integer, Integer> records = _loadLocalNotificationRecords(context);
        if (records == null) records = new HashMap<Integer, Integer>();
        if (!records.containsKey(notify_type)) {
            records.put(notify_type, 1);
        } else {
            records.put(notify_type, records.get(notify_type) + 1);
        }
        _saveLocalNotificationRecords(context, records);
    }

    static void _saveLocalNotifications(Context context, HashMap<Integer, _FFLocalNotification> notifications) {
        Gson gson = new Gson();
        SharedPreferences pref = context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
        String json = gson.toJson(notifications);
        pref.edit().putString(SHARED_PREFERENCE_KEY_LOCAL_NOTIFICATIONS, json).commit();
    }

    /**
     * Arms repeat_times + 1 alarms, each one interval later: time 1000, interval 60000,
     * repeat_times 2 give 1000, 61000 and 121000. A negative repeat_times arms none.
     */
    static void _scheduleLocalNotification(Context context, _FFLocalNotification notification) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        long time = notification.time_ms;
        for (int i = 0; i <= notification.repeat_times; ++i) {
            // FLAG_CANCEL_CURRENT cancels an earlier PendingIntent with the same code and matching
            // intent, so new extras replace old ones.
            final PendingIntent clickPendingIntent = PendingIntent.getBroadcast(context, getLocalNotificationRequestCode(notification.notification_id, i), getLocalNotificationIntent(context, notification, i), PendingIntent.FLAG_CANCEL_CURRENT);
            alarmManager.set(AlarmManager.RTC_WAKEUP, time,  clickPendingIntent);
            time += notification.repeat_interval_ms;
        }
    }

    /**
     * Rebuilds each occurrence's intent as scheduling did, so the notification passed in needs the
     * id, repeat_times and uri it was armed with.
     */
    static void _unscheduleLocalNotification(Context context, _FFLocalNotification notification) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (int i = 0; i <= notification.repeat_times; ++i) {
            // FLAG_NO_CREATE gives null when nothing matches, so occurrences never armed are
            // skipped.
            final PendingIntent clickPendingIntent = PendingIntent.getBroadcast(context, getLocalNotificationRequestCode(notification.notification_id, i), getLocalNotificationIntent(context, notification, i), PendingIntent.FLAG_NO_CREATE);
            if (clickPendingIntent != null) {
                alarmManager.cancel(clickPendingIntent);
            }
        }
    }

    /**
     * Cancels the alarms of every stored entry, then saves an empty map; notifications already on
     * screen stay.
     */
    static void _unscheduleAllLocalNotifications(Context context) {
        HashMap<Integer, _FFLocalNotification> notifications = _loadLocalNotifications(context);
        for (_FFLocalNotification notification : notifications.values()) {
            _unscheduleLocalNotification(context, notification);
        }
        notifications.clear();
        _saveLocalNotifications(context, notifications);
    }

    /**
     * Re-arms every stored entry from its saved time_ms; AlarmManager fires trigger times already
     * in the past at once.
     */
    static void _rescheduleAllLocalNotifications(Context context) {
        HashMap<Integer, _FFLocalNotification> notifications = _loadLocalNotifications(context);
        for (_FFLocalNotification notification : notifications.values()) {
            _scheduleLocalNotification(context, notification);
        }
        _saveLocalNotifications(context, notifications);
    }

    public static void unscheduleAllLocalNotifications() {
        _unscheduleAllLocalNotifications(FFAPI.MainActivity);
    }

    /**
     * The removed copy is used for cancelling because it holds the uri and repeat_times the alarms
     * were built with.
     */
    public static void unscheduleLocalNotification(int notification_id) {
        HashMap<Integer, _FFLocalNotification> notifications = _loadLocalNotifications(FFAPI.MainActivity);
        if (!notifications.containsKey(notification_id)) return;
        _FFLocalNotification n = notifications.get(notification_id);
        notifications.remove(notification_id);
        _saveLocalNotifications(FFAPI.MainActivity, notifications);
        _unscheduleLocalNotification(FFAPI.MainActivity, n);
    }

    /**
     * time_ms is wall-clock milliseconds, as RTC_WAKEUP expects.
     */
    public static void scheduleLocalNotification(int notify_type, int notification_id, String title, String content, long time_ms, int repeat_interval_ms, int repeat_times, String uri, String channel_id) {
        _FFLocalNotification notification = new _FFLocalNotification();
        notification.notification_id = notification_id;
        notification.channel_id = channel_id;
        notification.title = title;
        notification.content = content;
        notification.time_ms = time_ms;
        notification.repeat_interval_ms = repeat_interval_ms;
        notification.repeat_times = repeat_times;
        notification.uri = uri;
        notification.notify_type= notify_type;

        HashMap<Integer, _FFLocalNotification> notifications = _loadLocalNotifications(FFAPI.MainActivity);
        // A reused id replaces the stored entry, and the old entry's alarms are cancelled first.
        if (notifications.containsKey(notification.notification_id)) {
            _unscheduleLocalNotification(FFAPI.MainActivity, notifications.get(notification.notification_id));
            notifications.remove(notification.notification_id);
        }
        notifications.put(notification.notification_id, notification);
        _saveLocalNotifications(FFAPI.MainActivity, notifications);
        _scheduleLocalNotification(FFAPI.MainActivity, notification);
    }

    public static void _hideAllLocalNotifications(Context context) {
        NotificationManagerCompat.from(context).cancelAll();
    }

    public static void _hideLocalNotification(Context context, int id) {
        NotificationManagerCompat.from(context).cancel(id);
    }

    public static void clearAllNotifications() {
        if (FFAPI.MainActivity != null) {
            NotificationManagerCompat.from(FFAPI.MainActivity).cancelAll();
        }
    }

    /**
     * Called for each arriving occurrence. If its channel is disabled nothing is posted or
     * counted; a tap opens FFMainActivity with the uri as data and notify_type as an extra.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static void _showLocalNotification(Context context, _FFLocalNotification notification) {
        // Runs before the channel check, so a disabled channel still clears an older notification
        // with this id.
        _hideLocalNotification(context, notification.notification_id);
        if (!isChannelEnabled(context, notification.channel_id)) return;

        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        Intent intent = new Intent(context, FFMainActivity.class);
        intent.setData(Uri.parse(notification.uri));
        intent.putExtra(INTENT_EXTRA_NOTIFY_TYPE, notification.notify_type);
        // The notification id is the request code, so notifications with the same uri keep their
        // own tap intents and notify_type extras.
        PendingIntent pi = PendingIntent.getActivity(context, notification.notification_id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder b = new NotificationCompat.Builder(context, notification.channel_id);
        b.setContentTitle(notification.title);
        b.setContentText(notification.content);

        b.setContentIntent(pi);
        b.setAutoCancel(true);

        // Large icon only from API 23; small icon uses the drawable named small_icon from API 21
        // and notify_icon below, both through FFAPI.R_drawable.
        int version = Build.VERSION.SDK_INT;
        if (version >= Build.VERSION_CODES.M) {
            b.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), FFAPI.R_drawable(context, "notify_icon")));
        }

        b.setSmallIcon(version >= Build.VERSION_CODES.LOLLIPOP ? FFAPI.R_drawable(context, "small_icon") : FFAPI.R_drawable(context, "notify_icon"));

        _recordLocalNotification(context, notification.notify_type);

        Notification notify = b.build();
        manager.notify(notification.notification_id, notify);
    }
}
