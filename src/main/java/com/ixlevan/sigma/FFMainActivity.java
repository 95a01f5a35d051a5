/*
 * Connects the Android lifecycle to the static state in FFAPI. onCreate points FFAPI.MainActivity
 * at this instance, records how the app was opened, and registers two receivers that pass battery
 * and Wi-Fi broadcasts to FFAPI as they arrive. onNewIntent records again, so a later link or a
 * tapped notification replaces the earlier values. onDestroy raises the Destroying flag and then
 * unregisters. Permission results go to Unity as JSON through FFSendToUnity, addressed to the game
 * object name held in FFAPI.
 */
package com.ixlevan.sigma;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import com.google.gson.Gson;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

/**
 * The launcher activity. Records how the app was opened for FFAPI.getOpenedWith, feeds battery and
 * Wi-Fi changes to FFAPI, and carries every answer to Unity.
 */
public class FFMainActivity extends UnityPlayerActivity {
    /**
     * Static, so FFDestroying can be read without an instance. onCreate resets it because a static
     * outlives a destroyed activity, and a new activity in the same process would otherwise still
     * report true.
     */
    private static boolean Destroying = false;

    /**
     * Registered in onCreate and unregistered in onDestroy. These two calls must stay paired,
     * since unregistering a receiver that was never registered throws.
     */
    private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            FFAPI.updateBattery(intent);
        }
    };

    /**
     * One receiver handles both the RSSI and the Wi-Fi state actions, and FFAPI.updateWifi
     * receives each intent unchanged.
     */
    private final BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            FFAPI.updateWifi(intent);
        }
    };

    /**
     * Every message this activity sends to Unity goes out through this one method.
     */
    public static void FFSendToUnity(String gameObject, String methodName, String message) {
        UnityPlayer.UnitySendMessage(gameObject, methodName, message);
    }

    /**
     * True from the moment the activity starts being destroyed.
     */
    public static boolean FFDestroying() {
        return Destroying;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Destroying = false;
        // Set before the receivers are registered, so FFAPI already holds this activity when the
        // first broadcast arrives. ACTION_BATTERY_CHANGED is sticky, so a reading comes soon after
        // registration instead of waiting for a change.
        FFAPI.MainActivity = this;
        recordOpenedWith(getIntent());
        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        IntentFilter wifiFilter = new IntentFilter(WifiManager.RSSI_CHANGED_ACTION);
        wifiFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        registerReceiver(wifiReceiver, wifiFilter);
    }

    /**
     * A tapped notification reaches the running activity here.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        recordOpenedWith(intent);
    }

    @Override
    protected void onDestroy() {
        // Set before unregistering and before super.onDestroy, so any check of FFDestroying during
        // teardown already sees true.
        Destroying = true;
        unregisterReceiver(batteryReceiver);
        unregisterReceiver(wifiReceiver);
        super.onDestroy();
    }

    /**
     * Answers FFAPI.requestPermissions on Marshmallow and later.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Pairs permissions[i] with grantResults[i], as Android supplies them. A permission listed
        // twice keeps its last result because Results is a map. For example, request code 5 with
        // RECORD_AUDIO granted becomes
        // {"RequestCode":5,"Results":{"android.permission.RECORD_AUDIO":0}}.
        RequestPermissionResult result = new RequestPermissionResult();
        result.RequestCode = requestCode;
        for (int i = 0; i < permissions.length; i++) {
            result.Results.put(permissions[i], grantResults[i]);
        }
        FFSendToUnity(FFAPI.UnitySendMessageGameObjectName, "onRequestPermissionsResult", new Gson().toJson(result));
    }

    private static void recordOpenedWith(Intent intent) {
        Uri uri = intent.getData();
        FFAPI.OpenedByUrl = uri == null ? "" : uri.toString();
        FFAPI.OpenedWithParams.clear();
        if (uri != null && uri.isHierarchical()) {
            for (String name : uri.getQueryParameterNames()) {
                FFAPI.OpenedWithParams.put(name, uri.getQueryParameter(name));
            }
        }
        FFAPI.OpenedByNotifyType = intent.getIntExtra(FFLocalNotification.INTENT_EXTRA_NOTIFY_TYPE, -1);
    }
}
