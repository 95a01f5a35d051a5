package com.ixlevan.sigma;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Does Unity's part, with Robolectric as the Android device: opens the app through a deep link,
 * calls FFAPI the way the game's scripts do, and prints each answer and each message that reached
 * Unity. Run it with: mvn test -Pexample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    private static void answer(String call, Object value) {
        System.out.println(call + " -> " + value);
    }

    @Test
    public void run() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("sigma://open?campaign=winter&level=3"));
        Robolectric.buildActivity(FFMainActivity.class, link).setup();
        FFAPI.setUnitySendMessageGameObjectName("SigmaBridge");

        answer("FFAPI.getOpenedWith()", FFAPI.getOpenedWith());
        answer("FFAPI.getBuildVariantPackageName()", FFAPI.getBuildVariantPackageName());
        answer("FFAPI.getNetworkType()", FFAPI.getNetworkType());
        answer("FFAPI.checkPermission(RECORD_AUDIO)", FFAPI.checkPermission(Manifest.permission.RECORD_AUDIO));
        FFAPI.copyStringToClipboard("invite", "SIGMA-42");
        answer("FFAPI.copyStringFromClipboard()", FFAPI.copyStringFromClipboard());
        FFAPI.getAdvertisingId();
        FFAPI.saveImageToAlbum(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, "screenshot", "A screenshot");

        shadowOf(getMainLooper()).idle();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.LOG_TAG)) {
            System.out.println("Unity received: " + item.msg);
        }
    }
}
