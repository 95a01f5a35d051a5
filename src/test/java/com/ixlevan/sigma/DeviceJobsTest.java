/*
 * Checks FFAPI's device queries against values planted in Robolectric shadows: memory, network,
 * build facts, storage, packages, clipboard, vibration, display cutout and codecs. Each test first
 * sets a figure in a shadow and then asserts what FFAPI returns, so the expected numbers show the
 * units and conversions FFAPI applies. The tests rely on the activity that AppTest starts and on
 * Robolectric resetting shadows between tests.
 */
package com.ixlevan.sigma;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ClipboardManager;
import android.content.pm.Signature;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.Vibrator;
import android.telephony.TelephonyManager;

import com.altevel.vibratefeature.VibrateUtil;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class DeviceJobsTest extends AppTest {
    /** Robolectric's ActivityManager gives no process figures: this one reports a device's. */
    @Implements(ActivityManager.class)
    public static class ShadowProcessMemory extends ShadowActivityManager {
        /**
         * The two dirty figures add up to 153,600, which the test expects as totalPrivateDirty and
         * as 150 from getAppMemory (153600 / 1024 = 150).
         */
        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            Debug.MemoryInfo info = new Debug.MemoryInfo();
            info.dalvikPrivateDirty = 100_000;
            info.nativePrivateDirty = 53_600;
            return new Debug.MemoryInfo[]{info};
        }
    }

    @Test
    @Config(shadows = ShadowProcessMemory.class)
    public void memoryFigures() {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // 2147483648 / 1024 = 2097152, the value expected from getAvailMemory. The threshold of
        // 1500 is expected as 1, so the division keeps only whole units (1500 / 1024 truncates to
        // 1).
        info.availMem = 2_147_483_648L;
        info.threshold = 1_500;
        shadowOf(activity.getSystemService(ActivityManager.class)).setMemoryInfo(info);
        assertEquals(2_097_152f, FFAPI.getAvailMemory(), 0f);
        assertEquals(1f, FFAPI.getLowMemoryThreshold(), 0f);
        // The raw byte count is expected unchanged as a JSON number.
        assertTrue(FFAPI.getMemoryInfo().contains("\"availMem\":2147483648"));
        assertEquals(150f, FFAPI.getAppMemory(), 0f);
        // The trailing commas require each figure to be complete and followed by another field, so
        // 53600 cannot match the start of a longer number.
        assertTrue(FFAPI.getProcessMemoryInfo().contains("\"nativePrivateDirty\":53600,"));
        assertTrue(FFAPI.getProcessMemoryInfo().contains("\"totalPrivateDirty\":153600,"));
    }

    /**
     * Replaces the capabilities of the active network on each call, which is how the test switches
     * from Wi-Fi to cellular.
     */
    private void setTransport(int transport) {
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(transport);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);
    }

    @Test
    public void networkTypeAndOperator() {
        setTransport(NetworkCapabilities.TRANSPORT_WIFI);
        assertEquals("WIFI", FFAPI.getNetworkType());

        // With cellular transport and LTE set, the type is still "Cellular" until READ_PHONE_STATE
        // is granted; after that, LTE reads as "4G".
        setTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
        TelephonyManager tm = activity.getSystemService(TelephonyManager.class);
        shadowOf(tm).setDataNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        shadowOf(tm).setNetworkOperatorName("Operator");
        assertEquals("Cellular", FFAPI.getNetworkType());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertEquals("4G", FFAPI.getNetworkType());
        assertEquals("Operator", FFAPI.getNetworkOperatorName());

        // Clearing the active network info alone is enough to get "Unknown", even though cellular
        // capabilities are still set.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertEquals("Unknown", FFAPI.getNetworkType());
    }

    @Test
    public void deviceAndBuildFacts() {
        assertEquals(Build.MODEL, FFAPI.getBuildModel());
        // 35 is the SDK level Robolectric runs this test at. The system property gives the same
        // number as text.
        assertEquals(35, FFAPI.getBuild_VERSION_SDK_INT());
        assertEquals("35", FFAPI.getSystemProperty("ro.build.version.sdk"));
        // A class that cannot be found yields an empty string instead of an exception.
        assertEquals("", FFAPI.getString("no.such.Class", "get", new String[]{"key"}));
        assertEquals(System.getProperty("os.arch"), FFAPI.getCpuArchitecture());
        // Expected to be this build's application id, the same value
        // SigmaBuildVariant.GetPackageName returns.
        assertEquals("com.ixlevan.sigma", FFAPI.getBuildVariantPackageName());
        assertEquals(activity.getPackageResourcePath(), FFAPI.getNativeDir());
        assertEquals(activity.getApplicationInfo().nativeLibraryDir, FFAPI.getNativeLibraryDir());

        // Two signatures are installed, and only the bytes of the first are expected back.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures =
                new Signature[]{new Signature(new byte[]{1, 2}), new Signature(new byte[]{3})};
        assertArrayEquals(new byte[]{1, 2}, FFAPI.getSignature());
    }

    @Test
    public void storageFigures() throws Exception {
        // The arguments are total, free and available blocks, and ShadowStatFs reports 4096-byte
        // blocks. Available space is therefore 30 × 4096 = 122,880 and total 100 × 4096 = 409,600;
        // the expected figures use available blocks, not free ones.
        ShadowStatFs.registerStats("/data", 100, 40, 30);
        assertEquals(30L * 4096, FFAPI.getAvailbleStorageByPath("/data"));
        assertEquals(100L * 4096, FFAPI.getTotalStorageByPath("/data"));
        File sdcard = Environment.getExternalStorageDirectory();
        ShadowStatFs.registerStats(sdcard, 50, 20, 10);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertEquals(10L * 4096, FFAPI.getSDCardAvailStorage());
        assertEquals(50L * 4096, FFAPI.getSDCardTotalStorage());
        // Once the card is reported removed, available space is expected to be 0 even though its
        // stats stay registered.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertEquals(0L, FFAPI.getSDCardAvailStorage());
        ShadowStatFs.registerStats(Environment.getRootDirectory(), 8, 4, 2);
        assertEquals(2L * 4096, FFAPI.getSystemInnerAvailStorage());
        assertEquals(8L * 4096, FFAPI.getSystemInnerTotalStorage());

        File files = activity.getFilesDir();
        // The internal total must equal getTotalSpace of the files directory itself.
        StorageDeviceSpace internal = new Gson().fromJson(FFAPI.getInternalStorageDeviceSpace(), StorageDeviceSpace.class);
        assertEquals(files.getTotalSpace(), internal.Total);
        assertTrue(new Gson().fromJson(FFAPI.getExternalStorageDeviceSpace(), StorageDeviceSpace.class).Total > 0);

        File existing = new File(files, "save.dat");
        assertTrue(existing.createNewFile());
        assertTrue(FFAPI.checkFileExists(existing.getPath()));
        assertFalse(FFAPI.checkFileExists(existing.getPath() + ".missing"));
        // Empty and null paths both give false instead of throwing.
        assertFalse(FFAPI.checkFileExists(""));
        assertFalse(FFAPI.checkFileExists(null));
    }

    @Test
    public void packagesAndMetaData() {
        String self = activity.getPackageName();
        // Three outcomes are expected: 1 for an installed package, -1 for an unknown one and 0 for
        // a null name.
        assertEquals(1, FFAPI.isPackageInstalled(self));
        assertEquals(-1, FFAPI.isPackageInstalled("no.such.app"));
        assertEquals(0, FFAPI.isPackageInstalled(null));
        assertTrue(FFAPI.checkPackageName(self));
        assertFalse(FFAPI.checkPackageName("no.such.app"));
        // The Play services version meta-data must equal the resource integer it comes from. An
        // unknown package gives 0, and a missing String key gives null.
        assertEquals(activity.getResources().getInteger(com.google.android.gms.common.R.integer.google_play_services_version),
                FFAPI.getAndroidManifestMetaData_Int(self, "com.google.android.gms.version"));
        assertEquals(0, FFAPI.getAndroidManifestMetaData_Int("no.such.app", "com.google.android.gms.version"));
        assertNull(FFAPI.getAndroidManifestMetaData_String(self, "missing"));
    }

    @Test
    public void filePathBecomesContentUri() {
        String path = new File(activity.getFilesDir(), "shot.png").getPath();
        assertEquals("content://com.ixlevan.sigma/files/shot.png", FFAPI.convertFilePathToUri(path, "com.ixlevan.sigma"));
    }

    @Test
    public void clipboardCopyAndPaste() {
        // An empty clipboard reads as "" and not null.
        assertEquals("", FFAPI.copyStringFromClipboard());
        FFAPI.copyStringToClipboard("code", "ABC-123");
        assertEquals("ABC-123", FFAPI.copyStringFromClipboard());
        assertTrue(activity.getSystemService(ClipboardManager.class).hasPrimaryClip());
    }

    @Test
    public void vibrateStartAndStop() {
        Vibrator vibrator = activity.getSystemService(Vibrator.class);
        long[] pattern = {100, 200, 300};
        // With repeat set to true, the shadow records a repeat index of 1, the second entry of the
        // pattern; with false it records -1, meaning no repeat.
        VibrateUtil.StartVibrate(activity, pattern, true);
        assertArrayEquals(pattern, shadowOf(vibrator).getPattern());
        assertEquals(1, shadowOf(vibrator).getRepeat());
        VibrateUtil.StartVibrate(activity, pattern, false);
        assertEquals(-1, shadowOf(vibrator).getRepeat());
        VibrateUtil.StopVibrate(activity);
        assertTrue(shadowOf(vibrator).isCancelled());
    }

    @Test
    public void displayCutoutFromMakerPropertyAndDebugLog() {
        // While debug logging is off, the check writes nothing under FFAPI.LOG_TAG.
        assertFalse(FFAPI.hasDisplayCutout());
        assertTrue(ShadowLog.getLogsForTag(FFAPI.LOG_TAG).isEmpty());
        FFAPI.setDebugDisplayCutout(true);
        // The vendor property set to "1" is enough for a cutout to be reported. Because the debug
        // flag is on during this call, the first log entry records the check that ran.
        ShadowSystemProperties.override("ro.miui.notch", "1");
        assertTrue(FFAPI.hasDisplayCutout());
        FFAPI.setDebugDisplayCutout(false);
        assertTrue(ShadowLog.getLogsForTag(FFAPI.LOG_TAG).get(0).msg.startsWith("@HuaweiDisplayCutout.HasDisplayCutout(): "));
    }

    @Test
    public void codecsForMimeType() {
        // Registers three codecs: an Opus encoder, an Opus decoder and an AAC decoder.
        MediaFormat opus = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_OPUS, 48000, 2);
        MediaFormat aac = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("opus.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(opus).setIsEncoder(true).build()).build());
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("opus.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(opus).build()).build());
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("aac.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(aac).build()).build());
        // (true, false) is expected to give only the encoder and (false, true) only the decoder.
        // An empty MIME type with (false, false) lists the two decoders in registration order and
        // leaves out the encoder.
        assertArrayEquals(new String[]{"opus.encoder"}, FFAPI.getCodecsForMediaFormat_MimeType(MediaFormat.MIMETYPE_AUDIO_OPUS, true, false));
        assertArrayEquals(new String[]{"opus.decoder"}, FFAPI.getCodecsForMediaFormat_MimeType(MediaFormat.MIMETYPE_AUDIO_OPUS, false, true));
        assertArrayEquals(new String[]{"opus.decoder", "aac.decoder"}, FFAPI.getCodecsForMediaFormat_MimeType("", false, false));
    }
}
