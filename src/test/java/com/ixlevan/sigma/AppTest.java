/*
 * Base class for Robolectric tests. Before each test, setup creates, starts and resumes
 * FFMainActivity with a plain MAIN intent, and "Game" is set as the object that receives messages.
 * Messages to Unity are read back from Robolectric's log entries under UnityPlayer.LOG_TAG.
 */
package com.ixlevan.sigma;

import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/** Starts FFMainActivity as Android does and reads what reached Unity. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected ActivityController<FFMainActivity> controller;
    protected FFMainActivity activity;

    @Before
    public void startApp() {
        controller = Robolectric.buildActivity(FFMainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        activity = controller.get();
        FFAPI.setUnitySendMessageGameObjectName("Game");
    }

    protected static List<String> unity() {
        // Runs the pending main-looper tasks first, so messages posted to the main thread are
        // logged before they are read.
        shadowOf(getMainLooper()).idle();
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.LOG_TAG)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** Waits up to ten seconds for a message sent to Unity from another thread. */
    protected static List<String> awaitUnity() throws InterruptedException {
        // 200 checks 50 ms apart make the ten seconds. The loop returns as soon as any message
        // appears, so a second message still on its way can be missed.
        for (int i = 0; i < 200 && unity().isEmpty(); i++) {
            Thread.sleep(50);
        }
        return unity();
    }
}
