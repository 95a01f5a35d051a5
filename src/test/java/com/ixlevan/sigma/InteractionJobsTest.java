/*
 * Exercises FFAPI calls that reach outside the game: in-app review, advertising ids, permission
 * checks and dialogs, saving an image, broadcasts, sharing and relaunch. Each test first arranges
 * Robolectric shadow state, such as an unbindable service, granted permissions, resolve infos or a
 * permission label. It then calls FFAPI and checks the dialog shown, the activity started, the
 * alarm set or the Unity messages from unity() and awaitUnity(). The dialog tests read the newest
 * AlertDialog through the two helpers.
 */
package com.ixlevan.sigma;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class InteractionJobsTest extends AppTest {
    @Test
    public void inAppReviewWithoutPlayStoreFailsItsRequest() throws Exception {
        // Making the review service action unbindable makes the request step fail, so the callback
        // must report RequestFailure true and LaunchFailure false. Only the prefix is checked
        // because the exception type text follows.
        shadowOf(activity.getApplication()).declareActionUnbindable("com.google.android.finsky.BIND_IN_APP_REVIEW_SERVICE");
        FFAPI.doInAppReview();
        String message = awaitUnity().get(0);
        assertTrue(message, message.startsWith("Game.onInAppReviewCallback({\"RequestFailure\":true,\"LaunchFailure\":false,\"ExceptionType\":"));
    }

    @Test
    public void advertisingIdsWithoutProviderOrPlayServices() {
        // No service is registered for the provider action, so no provider is available. The
        // asynchronous call then reports the failed condition itself as its Exception text.
        assertFalse(FFAPI.isAdvertisingIdProviderAvailable());
        FFAPI.getAdvertisingId();
        assertEquals(Collections.singletonList("Game.onGetAdvertisingId({\"IsLimitAdTrackingEnabled\":false,\"Exception\":\"!FFAPI.isAdvertisingIdProviderAvailable()\"})"), unity());
        // Without Play services the Google id is returned directly as JSON, and the pattern
        // accepts any non-empty exception text.
        assertFalse(FFAPI.IsGooglePlayServicesAvailable());
        String google = FFAPI.getGoogleAdvertisingId();
        assertTrue(google, google.matches("\\{\"IsLimitAdTrackingEnabled\":false,\"Exception\":\".+\"}"));
    }

    @Test
    public void permissionCheckAndRationale() {
        String phone = Manifest.permission.READ_PHONE_STATE;
        // The permission starts denied; granting it on the application shadow flips the check to
        // granted.
        assertEquals(PackageManager.PERMISSION_DENIED, FFAPI.checkPermission(phone));
        shadowOf(activity.getApplication()).grantPermissions(phone);
        assertEquals(PackageManager.PERMISSION_GRANTED, FFAPI.checkPermission(phone));
        // The rationale stays false until the package manager shadow is told to show it for this
        // permission.
        assertFalse(FFAPI.shouldShowRequestPermissionRationale(phone));
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(phone, true);
        assertTrue(FFAPI.shouldShowRequestPermissionRationale(phone));
    }

    /**
     * Returns the most recently shown dialog, or null when none has been shown, which the camera
     * case relies on.
     */
    private static AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void alertDialogButtonsReportToUnity() {
        // The last argument "quit" is the tag echoed in every button callback, and clicking the
        // three buttons in turn must yield three messages in click order.
        FFAPI.showAlertDialog("Title", "Message", "Yes", "No", "Later", "quit");
        AlertDialog dialog = latestDialog();
        assertEquals("Message", message(dialog));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertEquals(Arrays.asList("Game.onAlertDialogPositiveButtonClick(quit)", "Game.onAlertDialogNegativeButtonClick(quit)",
                "Game.onAlertDialogNeutralButtonClick(quit)"), unity());
    }

    @Test
    public void permissionDialogs() {
        // For the camera case no dialog is shown at all; the negative-button callback with tag
        // "cam" is sent at once.
        FFAPI.showRequestPermissionRationaleAlertDialog(Manifest.permission.CAMERA, true, "cam", true);
        assertEquals(Collections.singletonList("Game.onAlertDialogNegativeButtonClick(cam)"), unity());
        assertNull(latestDialog());

        // With both flags true, the dialog shows the record-audio rationale and its negative
        // button uses the critical "no" text.
        FFAPI.showRequestPermissionRationaleAlertDialog(Manifest.permission.RECORD_AUDIO, true, "mic", true);
        assertEquals(activity.getString(R.string.permission_rationale_record_audio), message(latestDialog()));
        assertEquals(activity.getString(R.string.permission_rationale_critical_no), latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        // With both flags false, the external-storage rationale is shown and the positive button
        // carries the neutral text instead.
        FFAPI.showRequestPermissionRationaleAlertDialog(Manifest.permission.WRITE_EXTERNAL_STORAGE, false, "disk", false);
        assertEquals(activity.getString(R.string.permission_rationale_external_storage), message(latestDialog()));
        assertEquals(activity.getString(R.string.permission_rationale_neutral), latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).getText());

        FFAPI.showRequestPermissionRationalesAlertDialog("all");
        assertEquals(activity.getString(R.string.permission_rationales), message(latestDialog()));
        // A PermissionInfo labelled "record audio" is registered so that the settings message can
        // format that label into its string resource.
        PermissionInfo mic = new PermissionInfo();
        mic.name = Manifest.permission.RECORD_AUDIO;
        mic.nonLocalizedLabel = "record audio";
        shadowOf(activity.getPackageManager()).addPermissionInfo(mic);
        FFAPI.showGotoApplicationDetailsSettingsAlertDialog(Manifest.permission.RECORD_AUDIO, "go", true);
        assertEquals(activity.getString(R.string.permission_goto_application_details_settings, "record audio"), message(latestDialog()));
        // With the flag false, the "or later" message is shown, which takes no label.
        FFAPI.showGotoApplicationDetailsSettingsAlertDialog(Manifest.permission.RECORD_AUDIO, "go", false);
        assertEquals(activity.getString(R.string.permission_goto_application_details_settings_or_later), message(latestDialog()));

        // The settings screen is opened for this app's own package URI.
        FFAPI.gotoApplicationDetailsSettings();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:com.ixlevan.sigma"), settings.getData());
    }

    @Test
    public void imageIsSavedToAlbum() {
        // A four-byte array is enough to get the result callback, whose argument is empty.
        FFAPI.saveImageToAlbum(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, "shot", "A shot");
        assertEquals(Collections.singletonList("Game.onSaveImageToAlbumResult()"), unity());
    }

    @Test
    public void broadcastCarriesJsonExtras() {
        List<Intent> received = new ArrayList<>();
        // The receiver only collects intents sent with the test action, so the count below covers
        // just the two FFAPI broadcasts.
        activity.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter("com.ixlevan.sigma.TEST"));
        // A JSON object of string values becomes string extras. The second call, with a null first
        // argument and text that is not JSON, is still sent but carries no extras.
        FFAPI.sendBroadcast("", "com.ixlevan.sigma.TEST", "{\"level\":\"7\",\"name\":\"hero\"}");
        FFAPI.sendBroadcast(null, "com.ixlevan.sigma.TEST", "not json");
        unity();
        assertEquals(2, received.size());
        assertEquals("7", received.get(0).getStringExtra("level"));
        assertEquals("hero", received.get(0).getStringExtra("name"));
        assertNull(received.get(1).getExtras());
    }

    @Test
    public void shareGoesThroughChooserWhenSomethingHandlesIt() {
        // With nothing resolving the chooser, the call returns false.
        assertFalse(FFAPI.sendIntent("Share", "text/plain", Intent.EXTRA_TEXT, false, "Hi"));
        ResolveInfo chooser = new ResolveInfo();
        // Registering an activity for ACTION_CHOOSER is what lets the second call resolve and
        // start the chooser.
        chooser.activityInfo = shadowOf(activity.getPackageManager()).addActivityIfNotPresent(new ComponentName("android", "Chooser"));
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_CHOOSER), chooser);
        // With the flag set, the text is sent as a Uri under EXTRA_STREAM inside the intent that
        // the chooser carries in EXTRA_INTENT.
        assertTrue(FFAPI.sendIntent("Share", "image/png", Intent.EXTRA_STREAM, true, "content://com.ixlevan.sigma/files/a.png"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, started.getAction());
        Intent shared = started.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("content://com.ixlevan.sigma/files/a.png"), shared.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void relaunchSetsAlarmAndFinishes() {
        // The trigger time must fall between before+5000 and the current time+5000; for example,
        // before=1000 gives a lower bound of 6000.
        long before = System.currentTimeMillis();
        assertTrue(FFAPI.relaunch(5000));
        unity();
        ScheduledAlarm alarm = shadowOf(activity.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.type);
        assertTrue(alarm.triggerAtTime >= before + 5000 && alarm.triggerAtTime <= System.currentTimeMillis() + 5000);
        // The alarm's pending intent must wrap the activity's own launch intent, and the activity
        // must be finishing.
        assertEquals(activity.getIntent(), shadowOf(alarm.operation).getSavedIntent());
        assertTrue(activity.isFinishing());
    }
}
