/*
 * Checks under Robolectric how FFMainActivity and the static FFAPI calls turn Android inputs into
 * readable state and into messages for Unity. The inputs are a launch link, battery and Wi‑Fi
 * broadcasts, a permission answer and the activity's destruction. Each test drives the activity
 * and controller given by the base class through intents or shadows, then reads the outcome back
 * through FFAPI getters or through the list returned by unity(). The deep-link record and the
 * battery report switch are read and changed through FFAPI, so the tests that touch them clear or
 * switch them off again at the end.
 */
package com.ixlevan.sigma;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;

import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class FFMainActivityTest extends AppTest {
    @Test
    public void deepLinkIsRecordedUntilCleared() {
        // The query holds two parameters, so Params is expected to have exactly two keys, and the
        // notify-type extra 3 should come back as NotifyType.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("sigma://open?a=1&b=two"))
                .putExtra(FFLocalNotification.INTENT_EXTRA_NOTIFY_TYPE, 3);
        // A fresh activity is launched with this link; setup() takes it through start-up, after
        // which the link must already be readable through FFAPI.getOpenedWith().
        Robolectric.buildActivity(FFMainActivity.class, link).setup();
        OpenedWith opened = new Gson().fromJson(FFAPI.getOpenedWith(), OpenedWith.class);
        assertEquals("sigma://open?a=1&b=two", opened.Url);
        assertEquals(3, opened.NotifyType);
        assertEquals("two", opened.Params.get("b"));
        assertEquals(2, opened.Params.size());

        // After clearing, the same JSON shape still parses but carries the empty values: "" for
        // Url, -1 for NotifyType and an empty Params map.
        FFAPI.clearOpenedWith();
        opened = new Gson().fromJson(FFAPI.getOpenedWith(), OpenedWith.class);
        assertEquals("", opened.Url);
        assertEquals(-1, opened.NotifyType);
        assertTrue(opened.Params.isEmpty());
    }

    @Test
    public void batteryReachesUnityOnlyWhileReportIsOn() {
        // Level 45 on a scale of 100 is what the getter should report as 0.45.
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING);
        activity.sendBroadcast(battery);
        // With the report not yet switched on, the broadcast still updates the getters below but
        // sends nothing to Unity.
        assertEquals(Collections.emptyList(), unity());
        assertEquals(0.45f, FFAPI.getBatteryLevel(), 1e-6f);
        assertTrue(FFAPI.isBatteryCharging());

        FFAPI.toggleBatteryReport(true);
        // The same intent is reused with its extras overwritten, so level 0 while discharging is
        // expected to yield the charging message first, then a level of -1.0.
        activity.sendBroadcast(battery.putExtra(BatteryManager.EXTRA_LEVEL, 0).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        assertEquals(Arrays.asList("Game.OnBatteryChargingChanged(false)", "Game.OnBatteryLevelChanged(-1.0)"), unity());
        // Turned off again so the report setting does not carry into other tests.
        FFAPI.toggleBatteryReport(false);
    }

    @Test
    public void wifiSignalFollowsRssiAndWifiOff() {
        WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(WifiManager.class);
        // An RSSI of -50 with Wi‑Fi enabled is expected to read as a signal level of 0.99.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setRssi(-50);
        shadowOf(wifi).setConnectionInfo(info);
        wifi.setWifiEnabled(true);
        activity.sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION));
        // The messages are consumed here, but their content is not checked.
        unity();
        assertEquals(0.99f, FFAPI.getWifiSignalLevel(), 1e-6f);

        wifi.setWifiEnabled(false);
        activity.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        unity();
        // Once Wi‑Fi is off, the level is exactly -1, hence the zero tolerance.
        assertEquals(-1f, FFAPI.getWifiSignalLevel(), 0f);
    }

    @Test
    public void permissionRequestIsAnsweredWithGrantResults() {
        String[] asked = {Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE};
        // Request code 7 must reach the platform request unchanged, together with the same
        // permissions in the same order.
        FFAPI.requestPermissions(asked, 7);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(7, request.requestCode);
        assertArrayEquals(asked, request.requestedPermissions);

        // Simulates the system's answer: the first permission granted, the second denied.
        activity.onRequestPermissionsResult(7, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        String message = unity().get(0);
        assertTrue(message.startsWith("Game.onRequestPermissionsResult("));
        // 32 is the length of "Game.onRequestPermissionsResult(", so the substring drops that
        // prefix and the closing parenthesis, leaving only the JSON payload.
        RequestPermissionResult result = new Gson().fromJson(message.substring(32, message.length() - 1), RequestPermissionResult.class);
        assertEquals(7, result.RequestCode);
        assertEquals(PackageManager.PERMISSION_GRANTED, (int) result.Results.get(asked[0]));
        assertEquals(PackageManager.PERMISSION_DENIED, (int) result.Results.get(asked[1]));
    }

    @Test
    public void noSystemFeatureOnceDestroying() {
        // The feature is reported while the activity is alive, and the same query must return
        // false once controller.destroy() has run.
        shadowOf(activity.getPackageManager()).setSystemFeature("android.hardware.camera", true);
        assertTrue(FFAPI.hasSystemFeature("android.hardware.camera"));
        controller.destroy();
        assertFalse(FFAPI.hasSystemFeature("android.hardware.camera"));
    }
}
