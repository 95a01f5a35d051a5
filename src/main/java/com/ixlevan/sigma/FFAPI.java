/*
 * Static bridge that the game layer calls to read Android device state and to trigger platform
 * actions. Most methods read the static MainActivity, so it must be assigned first. Plain queries
 * return their answer directly, either as a value or as a JSON string built by one shared Gson
 * instance. Asynchronous work such as review flows, advertising-id lookups, trace routes, dialog
 * clicks and image saves reports back through FFMainActivity.FFSendToUnity to the object named in
 * UnitySendMessageGameObjectName. updateBattery and updateWifi receive intents and cache their
 * readings in static fields that the getters read back. Failures mostly become sentinel values
 * (-1, 0, "", null or false) rather than exceptions.
 */
package com.ixlevan.sigma;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.pm.Signature;
import android.graphics.BitmapFactory;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.ads.identifier.AdvertisingIdInfo;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.ixlevan.sigma.FFNetCommand.TraceRoute.Traceroute;
import com.ixlevan.sigma.FFNetCommand.TraceRoute.TracerouteCallback;
import com.ixlevan.sigma.FFNetCommand.TraceRoute.TracerouteResult;
import com.ixlevan.sigma.FFNetCommand.UCommandStatus;
import com.ixlevan.sigma.variant.SigmaBuildVariant;

import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.Task;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.gson.Gson;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * Every member is static, so all callers share one copy of this state. The activity reference, the
 * message target name and the launch-source fields must be set before the methods that read them
 * are called.
 */
public class FFAPI {
    public static final String LOG_TAG = "Sigma";

    /**
     * Many methods dereference this without a null check and throw NullPointerException if it is
     * unset. A few check it and return a sentinel such as false, "" or 0 instead.
     */
    public static FFMainActivity MainActivity;
    /**
     * The three launch-source fields are written elsewhere and read together by getOpenedWith.
     * clearOpenedWith resets them to these same defaults: -1, an empty URL and an empty map.
     */
    public static int OpenedByNotifyType = -1;
    public static String OpenedByUrl = "";
    public static HashMap<String, String> OpenedWithParams = new HashMap<>();
    /**
     * A value of -1 means no reading yet or an invalid reading. Otherwise updateBattery stores a
     * fraction from 0 to 1.
     */
    public static float BatteryLevel = -1f;
    /**
     * Holds the raw EXTRA_STATUS code from the last battery intent. isBatteryCharging compares
     * only against BATTERY_STATUS_CHARGING, so a full or discharging status both read as not
     * charging.
     */
    public static int BatteryStatus = BatteryManager.BATTERY_STATUS_UNKNOWN;
    /**
     * Holds -1 when Wi-Fi is off or has no connection info. Otherwise updateWifi stores the scaled
     * signal level divided by 100.
     */
    public static float WifiSignalLevel = -1f;
    /**
     * Stays null until setUnitySendMessageGameObjectName is called. Every callback that targets
     * this name, such as battery, review, advertising id, permissions, image save and dialog
     * clicks, is addressed to whatever value it holds at send time.
     */
    public static String UnitySendMessageGameObjectName = null;
    public static String MetaDataGarenaAppId;
    /**
     * The no-argument Handler binds to the looper of the thread that first loads this class.
     * saveImageToAlbum posts its work there, so that thread must have a looper.
     */
    private static Handler handler = new Handler();

    /**
     * Maps a permission name to the name of a string resource, which R_string_toString resolves
     * later. Both storage permissions share one rationale text.
     * showRequestPermissionRationaleAlertDialog treats any permission missing from this map as
     * having no rationale.
     */
    private static final Hashtable<String, String> PermissionRationales = new Hashtable<>();
    static {
        PermissionRationales.put("android.permission.READ_EXTERNAL_STORAGE", "permission_rationale_external_storage");
        PermissionRationales.put("android.permission.WRITE_EXTERNAL_STORAGE", "permission_rationale_external_storage");
        PermissionRationales.put("android.permission.READ_PHONE_STATE", "permission_rationale_phone_state");
        PermissionRationales.put("android.permission.RECORD_AUDIO", "permission_rationale_record_audio");
    }

    /**
     * Plain holder that Gson serializes field by field in getProcessMemoryInfo. Values are copied
     * from Debug.MemoryInfo, whose memory figures are in kilobytes.
     */
    private static class ProcessMemoryInfo {
        public int dalvikPrivateDirty = 0;
        public int dalvikPss = 0;
        public int dalvikSharedDirty = 0;
        public int nativePrivateDirty = 0;
        public int nativePss = 0;
        public int nativeSharedDirty = 0;
        public int otherPrivateDirty = 0;
        public int otherPss = 0;
        public int otherSharedDirty = 0;

        /**
         * These three fields are only filled on KitKat and later. Below that they keep the int
         * default of 0 in the JSON output.
         */
        public int totalPrivateClean;
        public int totalPrivateDirty = 0;
        public int totalPss = 0;
        public int totalSharedClean;
        public int totalSharedDirty = 0;
        public int totalSwappablePss;
    }

    /**
     * Loads className through the application class loader and looks up a public method taking one
     * String. It then calls that method statically. Any failure becomes an empty string, including
     * a missing class or method, an argument mismatch or a null MainActivity.
     */
    public static String getString(String className, String methodName, String[] args) {
        try {
            Class<?> targetClass = MainActivity.getApplicationContext().getClassLoader().loadClass(className);
            Method method = targetClass.getMethod(methodName, String.class);
            // The args array is spread into the call's parameters, so it must hold exactly one
            // element to match the single String parameter. The receiver argument is ignored for a
            // static method.
            return (String) method.invoke(targetClass, (Object[]) args);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Reads an Android system property by reflection through getString. An unknown key or a failed
     * lookup yields "".
     */
    public static String getSystemProperty(String key) {
        return getString("android.os.SystemProperties", "get", new String[]{key});
    }

    /**
     * This flag is only stored and returned here. Nothing in this class acts on it.
     */
    private static boolean canHandleLowMemory = false;
    public static float getLowMemoryThreshold() {
        float threshold = -1f;
        try {
            ActivityManager am = (ActivityManager) MainActivity.getSystemService(Activity.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            // The threshold is in bytes and is divided as a long, so it truncates to whole
            // kilobytes before widening to float. For example, 200,000,000 bytes gives 195312.0. A
            // failure leaves -1.
            threshold = mi.threshold / 1024;
        } catch (Exception e) {
        }
        return threshold;
    }

    public static float getAvailMemory() {
        float availMem = -1f;
        try {
            ActivityManager am = (ActivityManager) MainActivity.getSystemService(Activity.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            // Uses the same long division as the threshold, so the result is whole kilobytes of
            // available system memory. For example, 1,073,741,824 bytes gives 1048576.0.
            availMem = mi.availMem / 1024;
        } catch (Exception ex) {
        }
        return availMem;
    }

    public static float getAppMemory() {
        float appMem = -1f;
        try {
            int appPid[] = new int[1];
            appPid[0] = android.os.Process.myPid();
            ActivityManager am = (ActivityManager) MainActivity.getSystemService(Activity.ACTIVITY_SERVICE);
            // getTotalPrivateDirty is in kilobytes, and the float division turns it into megabytes
            // with a fraction. For example, 51,712 kB gives 50.5.
            appMem = am.getProcessMemoryInfo(appPid)[0].getTotalPrivateDirty() / 1024.0f;
        } catch (Exception ex) {
        }
        return appMem;
    }

    public static String getMemoryInfo() {
        String info = "";
        try {
            ActivityManager am = (ActivityManager) MainActivity.getSystemService(Activity.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            // Gson writes the public MemoryInfo fields, such as availMem, totalMem, threshold and
            // lowMemory, in bytes and booleans. An exception leaves the empty string.
            info = gson().toJson(mi);
        } catch (Exception ex) {
        }
        return info;
    }

    public static String getProcessMemoryInfo() {
        String info = "";
        try {
            int appPid[] = new int[1];
            appPid[0] = android.os.Process.myPid();
            ActivityManager am = (ActivityManager) MainActivity.getSystemService(Activity.ACTIVITY_SERVICE);
            Debug.MemoryInfo[] memoryInfos = am.getProcessMemoryInfo(appPid);
            ProcessMemoryInfo pmi = new ProcessMemoryInfo();
            // Only index 0 is used because the pid array passed in holds just this process's id.
            pmi.dalvikPrivateDirty = memoryInfos[0].dalvikPrivateDirty;
            pmi.dalvikPss = memoryInfos[0].dalvikPss;
            pmi.dalvikSharedDirty = memoryInfos[0].dalvikSharedDirty;
            pmi.nativePrivateDirty = memoryInfos[0].nativePrivateDirty;
            pmi.nativePss = memoryInfos[0].nativePss;
            pmi.nativeSharedDirty = memoryInfos[0].nativeSharedDirty;
            pmi.otherPrivateDirty = memoryInfos[0].otherPrivateDirty;
            pmi.otherPss = memoryInfos[0].otherPss;
            pmi.otherSharedDirty = memoryInfos[0].otherSharedDirty;
            pmi.totalPrivateDirty = memoryInfos[0].getTotalPrivateDirty();
            pmi.totalPss = memoryInfos[0].getTotalPss();
            pmi.totalSharedDirty = memoryInfos[0].getTotalSharedDirty();
            // The clean and swappable totals are guarded by this SDK check. The other totals are
            // read on every version.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                pmi.totalPrivateClean = memoryInfos[0].getTotalPrivateClean();
                pmi.totalSharedClean = memoryInfos[0].getTotalSharedClean();
                pmi.totalSwappablePss = memoryInfos[0].getTotalSwappablePss();
            }
            info = gson().toJson(pmi);
        } catch (Exception ex) {
        }
        return info;
    }

    public static boolean getCanHandleLowMemory() {
        return canHandleLowMemory;
    }

    public static void setCanHandleLowMemory(boolean b) {
        canHandleLowMemory = b;
    }

    /**
     * True only for the exact CHARGING status code from the last battery intent.
     */
    public static boolean isBatteryCharging() {
        return BatteryStatus == BatteryManager.BATTERY_STATUS_CHARGING;
    }

    public static float getBatteryLevel() {
        return BatteryLevel;
    }
    public static float getWifiSignalLevel() {
        return WifiSignalLevel;
    }

    private static boolean shouldReportBattery = false;
    public static void toggleBatteryReport(boolean on) {
        shouldReportBattery = on;
    }

    /**
     * Called with a battery-changed intent. It refreshes BatteryStatus and BatteryLevel, then
     * optionally pushes both values to the game side.
     */
    static void updateBattery(Intent intent) {
        BatteryStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // The level is normalised by the scale the intent reports. For example, level 57 with
        // scale 100 gives 0.57. A missing extra (-1) or a reported level of exactly 0 both fall to
        // -1.
        if (level > 0 && scale > 0) {
            BatteryLevel = level / (float) scale;
        } else {
            BatteryLevel = -1f;
        }
        // Reporting is off until toggleBatteryReport(true) is called. When on, two separate
        // messages are sent, with the charging flag and the level turned into strings such as
        // "true" and "0.57".
        if (shouldReportBattery) {
            FFMainActivity.FFSendToUnity(UnitySendMessageGameObjectName, "OnBatteryChargingChanged", "" + isBatteryCharging());
            FFMainActivity.FFSendToUnity(UnitySendMessageGameObjectName, "OnBatteryLevelChanged", "" + getBatteryLevel());
        }
    }

    /**
     * Refreshes WifiSignalLevel on demand. The intent argument is not read; the current state is
     * taken from the WifiManager.
     */
    static void updateWifi(Intent intent) {
        // The manager is fetched lazily from the application context on first use and then reused
        // for later calls.
        if (_WifiManager == null) {
            _WifiManager = (WifiManager) MainActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        }
        // Wi-Fi that is turned off and a missing connection info both report -1, so callers cannot
        // tell the two cases apart.
        if (!_WifiManager.isWifiEnabled()) {
            WifiSignalLevel = -1f;
            return;
        }
        WifiInfo wifiInfo = _WifiManager.getConnectionInfo();
        if (wifiInfo == null) {
            WifiSignalLevel = -1f;
            return;
        }
        // signal level on a 0..100 scale, reported as 0..1
        WifiSignalLevel = (float) WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 100) / 100;
    }

    /**
     * Guards against overlapping trace routes. It is set just before the task starts and cleared
     * in the finish callback.
     */
    private static boolean _IsRunningTraceRoute = false;

    /**
     * Starts an asynchronous trace route to address, using count as the thread size. The result is
     * sent to the fixed object "__NetworkDetection__" rather than UnitySendMessageGameObjectName.
     * A second call while one is running is logged and ignored.
     */
    public static void traceRoute(String address, int count) {
        if(_IsRunningTraceRoute) {
            Log.e("Unity", "<Tracert> Duplicate Call ");
            return;
        }
        else {
            try {
                TracerouteCallback listener = new TracerouteCallback() {
                    @Override
                    public void onTracerouteFinish(TracerouteResult result, UCommandStatus status) {
                        _IsRunningTraceRoute = false;
                        Log.i("Unity", result == null ? "result = null" : "result node length " + result.getTracerouteNodeResults().size());
                        // On success the payload is result.toString(). Otherwise it is
                        // "ErrorCode:<ordinal>|TargetIP:<address>", where the ordinal is
                        // CMD_STATUS_ERROE_NULL_RESULT's when result is null, and the status's
                        // ordinal otherwise.
                        FFMainActivity.FFSendToUnity("__NetworkDetection__", "OnTraceRouteCompleted", result == null || status != UCommandStatus.CMD_STATUS_SUCCESSFUL ? "ErrorCode:" + (result == null ? UCommandStatus.CMD_STATUS_ERROE_NULL_RESULT : status).ordinal() + "|" + "TargetIP:" + address : result.toString());
                    }
                };
                Traceroute traceroute = new Traceroute(new Traceroute.Config(address).setThreadSize(count), listener);
                // The flag is raised before the task is handed to the AsyncTask pool, so a second
                // call that arrives before the callback is rejected.
                _IsRunningTraceRoute = true;
                AsyncTask.execute(traceroute);
            } catch (Exception e) {
                Log.e("Unity", "<Tracert> TraceRoute With Exception " + e);
            }
        }
    }

    /**
     * Classifies the active connection as "WIFI", "Cellular", "5G", "4G", "3G", "2G" or "Unknown".
     * "Unknown" covers both no connection and a failed lookup. The two true defaults below are
     * overwritten on every path that reaches the final decision.
     */
    public static String getNetworkType() {
        int SdkInt = Build.VERSION.SDK_INT;
        Context context = MainActivity.getApplicationContext();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        String sNetworkType = "Unknown";
        boolean bNetworkConnect = true;
        boolean bNetworkIsWifi = true;

        // Q and later use NetworkCapabilities, while older versions use NetworkInfo. A throw while
        // fetching either one returns "Unknown" at once.
        if (SdkInt >= Build.VERSION_CODES.Q) {
            NetworkCapabilities nc = null;
            try {
                nc = cm.getNetworkCapabilities(cm.getActiveNetwork());
            } catch (Throwable t) {
                return sNetworkType; // "Unknown"
            }

            if (nc != null) {
                try {
                    bNetworkIsWifi = nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
                } catch (Throwable t) {
                    bNetworkIsWifi = false;
                }

                boolean hasSpecialTransport = false;
                try {
                    hasSpecialTransport = nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
                } catch (Throwable t) {
                    hasSpecialTransport = false;
                }

                boolean hasDataTransport = false;
                try {
                    hasDataTransport = nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
                } catch (Throwable t) {
                    hasDataTransport = false;
                }
                // A VPN or cellular transport also counts as connected. A VPN without Wi-Fi then
                // goes down the cellular branch and reads as "Cellular" or a generation.
                bNetworkConnect = bNetworkIsWifi || hasSpecialTransport || hasDataTransport;
            } else {
                bNetworkConnect = false;
                bNetworkIsWifi = false;
            }
        } else {
            NetworkInfo info = null;
            try {
                info = cm.getActiveNetworkInfo();
            } catch (Throwable t) {
                return sNetworkType; // "Unknown"
            }

            // Below Q, connectivity comes from isConnected, and Wi-Fi means the legacy TYPE_WIFI
            // type.
            if (info != null) {
                bNetworkConnect = info.isConnected();
                bNetworkIsWifi = info.getType() == ConnectivityManager.TYPE_WIFI;
            } else {
                bNetworkConnect = false;
                bNetworkIsWifi = false;
            }
        }

        // Connected non-Wi-Fi links start as "Cellular". That label is only refined when
        // phone-state permission is granted and the radio type matches a case below.
        if (bNetworkConnect) {
            if (bNetworkIsWifi) {
                sNetworkType = "WIFI";
            }

            else {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                sNetworkType = "Cellular";
                if (ContextCompat.checkSelfPermission(MainActivity, "android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED) {
                    // getDataNetworkType from N onward reports the data radio. For example,
                    // NETWORK_TYPE_LTE becomes "4G", while an unlisted type keeps "Cellular".
                    int networkType = SdkInt >= Build.VERSION_CODES.N ? tm.getDataNetworkType() : tm.getNetworkType();
                    switch (networkType) {
                        case TelephonyManager.NETWORK_TYPE_NR:
                            sNetworkType = "5G";
                            break;
                        case TelephonyManager.NETWORK_TYPE_LTE:
                            sNetworkType = "4G";
                            break;
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                        case TelephonyManager.NETWORK_TYPE_HSPAP:
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        case TelephonyManager.NETWORK_TYPE_EHRPD:
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                            sNetworkType = "3G";
                            break;
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                        case TelephonyManager.NETWORK_TYPE_IDEN:
                            sNetworkType = "2G";
                            break;
                    }
                }
            }
        }
        return sNetworkType;
    }

    /**
     * Returns the raw bytes of the first signing certificate of the build-variant package. It
     * returns null when the activity, package manager or package info is missing, when there are
     * no signatures, or on any throw.
     */
    public static byte[] getSignature() {
        try {
            byte[] signature = null;
            if (MainActivity == null)
                return null;

            PackageManager pm = MainActivity.getPackageManager();
            if (pm == null)
                return null;

            PackageInfo pInfo = pm.getPackageInfo(SigmaBuildVariant.GetPackageName(), PackageManager.GET_SIGNATURES);
            if (pInfo == null)
                return null;

            Signature[] sigs = pInfo.signatures;
            if (sigs != null) {
                if (sigs.length > 0) {
                    // Only the first signature is taken, even if the package lists several.
                    signature = sigs[0].toByteArray();
                }
            }
            return signature;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Returns the carrier name from TelephonyManager. The value is "" only when the service is
     * missing; whatever the manager returns, including an empty name, is passed through.
     */
    public static String getNetworkOperatorName() {
        String op = "";
        TelephonyManager tm = (TelephonyManager) MainActivity.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            op = tm.getNetworkOperatorName();
        }
        return op;
    }

    public static String getTelephonyManagerIMEI() {
        return "";
    }

    public static String getTelephonyManagerMEID() {
        return "";
    }

    public static String getTelephonyManagerSubscriberId() {
        return "";
    }

    /**
     * Looks up a resource id by name and type under the build-variant package name. getIdentifier
     * returns 0 when the name is not found.
     */
    static int R(Context context, String defType, String name) {
        String packageName = SigmaBuildVariant.GetPackageName();
        return context.getResources().getIdentifier(name, defType, packageName);
    }

    static int R_drawable(Context context, String name) {
        return R(context, "drawable", name);
    }

    static int R_string(Context context, String name) {
        return R(context, "string", name);
    }

    /**
     * Resolves a string resource by its name. If the name is unknown the id is 0, and
     * Resources.getString then throws Resources.NotFoundException, which this method does not
     * catch.
     */
    static String R_string_toString(Context context, String name) {
        return context.getResources().getString(R_string(context, name));
    }

    private final static String ON_GET_ADVERTISING_ID = "onGetAdvertisingId";
    private final static String IN_APP_REVIEW_CALLBACK = "onInAppReviewCallback";

    private static Gson GsonInstance = null;
    /**
     * Creates the Gson instance lazily on first use and shares it across every JSON result in this
     * class.
     */
    private static Gson gson() {
        if(GsonInstance == null) {
            GsonInstance = new Gson();
        }
        return GsonInstance;
    }

    private static WifiManager _WifiManager = null;

    /**
     * Packs the three launch-source fields into an OpenedWith object and serializes it. The live
     * map is attached directly, so the JSON reflects its contents at call time.
     */
    public static String getOpenedWith() {
        OpenedWith openedWith = new OpenedWith();
        openedWith.Params = OpenedWithParams;
        openedWith.NotifyType = OpenedByNotifyType;
        openedWith.Url = OpenedByUrl;
        return gson().toJson(openedWith);
    }

    // 1: installed, -1: not found, 0: unknown
    public static int isPackageInstalled(String packagename) {
        // A null name answers 0, meaning unknown, without touching the package manager.
        if(packagename == null) {
            return 0;
        }
        // Unlike the null name, a null MainActivity here throws before the try block, so no
        // sentinel is returned.
        PackageManager pm = MainActivity.getPackageManager();
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        } catch (RuntimeException e) {
            return 0;
        }
        return 1;
    }

    /**
     * Arranges for the current activity to be started again after delayMS milliseconds, then
     * finishes it. It returns false only when the prerequisites are missing or posting throws.
     */
    public static boolean relaunch (final long delayMS) {
        try {
            if(MainActivity == null) {
                return false;
            }
            if(MainActivity.getPackageManager() == null) {
                return false;
            }
            final AlarmManager am = (AlarmManager) MainActivity.getSystemService(Context.ALARM_SERVICE);
            if(am == null) {
                return false;
            }
            // The alarm and the finish happen later on the UI thread. A true return therefore
            // means the work was queued, not that the alarm was set.
            MainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        final Intent intent = MainActivity.getIntent();
                        // The activity's own launching intent is reused, so the relaunch opens the
                        // same entry point with the same extras.
                        final PendingIntent pendingIntent = PendingIntent.getActivity(MainActivity, 0, intent, 0);
                        am.set(AlarmManager.RTC, System.currentTimeMillis() + delayMS, pendingIntent);
                    } catch (Exception e) {
                        Log.w(LOG_TAG, "@FFAPI.scheduleLaunch() relaunching: ", e);
                    } finally {
                        // The finally block finishes the activity even when scheduling the alarm
                        // failed. In that case the app closes without a relaunch.
                        if(MainActivity != null) {
                            MainActivity.finish();
                        }
                    }
                }
            });

            return true;
        } catch (Exception e) {
            Log.w(LOG_TAG, "@FFAPI.scheduleLaunch()", e);
            return false;
        }
    }

    /**
     * Restores the defaults so that a later getOpenedWith call no longer reports the earlier
     * launch source.
     */
    public static void clearOpenedWith() {
        OpenedWithParams.clear();
        OpenedByNotifyType = -1;
        OpenedByUrl = "";
    }

    public static int getBuild_VERSION_SDK_INT() {
        return Build.VERSION.SDK_INT;
    }

    public static String getBuildVariantPackageName() {
        return SigmaBuildVariant.GetPackageName();
    }

    public static String getBuildBoard() {
        return Build.BOARD;
    }

    public static String getBuildBootloader() {
        return Build.BOOTLOADER;
    }

    public static String getBuildBrand() {
        return Build.BRAND;
    }

    public static String getBuildDevice() {
        return Build.DEVICE;
    }

    public static String getBuildFingerPrint() {
        return Build.FINGERPRINT;
    }

    public static String getBuildHardware() {
        return Build.HARDWARE;
    }

    public static String getBuildManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getBuildModel() {
        return Build.MODEL;
    }

    public static String getBuildProduct() {
        return Build.PRODUCT;
    }

    public static String getBuildSerial() {
        return "";
    }

    /**
     * Opens the system app-details page for this package. FLAG_ACTIVITY_NEW_TASK starts it in its
     * own task.
     */
    public static void gotoApplicationDetailsSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri = Uri.fromParts("package", MainActivity.getPackageName(), null);
        intent.setData(uri);
        MainActivity.startActivity(intent);
    }

    /**
     * Null and empty paths are rejected up front, because new File("") would check the current
     * directory instead.
     */
    public static boolean checkFileExists(String path) {
        if(path == null) {
            return false;
        }
        if(path.length() == 0) {
            return false;
        }
        return new File(path).exists();
    }

    /**
     * Free bytes on the file system that holds path, computed as block size times available
     * blocks. StatFs throws on a bad path, and that exception is not caught here.
     */
    public static long getAvailbleStorageByPath(String path) {
        StatFs stat = new StatFs(path);
        long blockSize;
        long availableBlocks;
        // The long getters exist from JELLY_BEAN_MR2. Older devices use the int variants, which
        // are widened to long before they are multiplied.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            blockSize = stat.getBlockSizeLong();
            availableBlocks = stat.getAvailableBlocksLong();
        } else {
            blockSize = stat.getBlockSize();
            availableBlocks = stat.getAvailableBlocks();
        }
        // The product is taken in long arithmetic. For example, 4096-byte blocks times 1,000,000
        // blocks gives 4,096,000,000, which an int multiply would overflow.
        return blockSize * availableBlocks;
    }

    /**
     * Total bytes on the file system that holds path, computed as block size times block count.
     * Like the available-space query, it does not catch StatFs failures.
     */
    public static long getTotalStorageByPath(String path) {
        StatFs stat = new StatFs(path);
        long blockSize;
        long blockCount;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            blockSize = stat.getBlockSizeLong();
            blockCount = stat.getBlockCountLong();
        } else {
            blockSize = stat.getBlockSize();
            blockCount = stat.getBlockCount();
        }
        return blockSize * blockCount;
    }

    public static long getSDCardAvailStorage() {
        long available;
        // Storage that is not mounted yields 0 rather than an error. A StatFs failure while it is
        // mounted still propagates.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File sdcardDir = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(sdcardDir.getPath());
            long blockSize;
            long availableBlocks;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                blockSize = stat.getBlockSizeLong();
                availableBlocks = stat.getAvailableBlocksLong();
            } else {
                blockSize = stat.getBlockSize();
                availableBlocks = stat.getAvailableBlocks();
            }
            available = availableBlocks * blockSize;
        } else {
            available = 0L;
        }
        return available;
    }

    public static long getSDCardTotalStorage() {
        long total;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File sdcardDir = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(sdcardDir.getPath());
            long blockSize;
            long blockCount;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                blockSize = stat.getBlockSizeLong();
                blockCount = stat.getBlockCountLong();
            } else {
                blockSize = stat.getBlockSize();
                blockCount = stat.getBlockCount();
            }
            total = blockSize * blockCount;
        } else {
            total = 0L;
        }
        return total;
    }

    /**
     * Measures the partition holding the system root directory. Any exception is swallowed and the
     * result is 0.
     */
    public static long getSystemInnerAvailStorage() {
        long available = 0L;
        try {
            StatFs stat = new StatFs(Environment.getRootDirectory().getPath());
            long blockSize;
            long availableBlocks;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                blockSize = stat.getBlockSizeLong();
                availableBlocks = stat.getAvailableBlocksLong();
            } else {
                blockSize = stat.getBlockSize();
                availableBlocks = stat.getAvailableBlocks();
            }
            available = blockSize * availableBlocks;
        } catch (Exception ex) {
        }
        return available;
    }

    /**
     * Total size of the system root partition. A failure reads as 0, the same value an empty
     * partition would give.
     */
    public static long getSystemInnerTotalStorage() {
        long total = 0L;
        try {
            StatFs stat = new StatFs(Environment.getRootDirectory().getPath());
            long blockSize;
            long blockCount;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                blockSize = stat.getBlockSizeLong();
                blockCount = stat.getBlockCountLong();
            } else {
                blockSize = stat.getBlockSize();
                blockCount = stat.getBlockCount();
            }
            total = blockSize * blockCount;
        } catch (Exception ex) {
        }
        return total;
    }

    /**
     * Serializes the free and total space of the app's external files directory as a
     * StorageDeviceSpace object. Catching Error as well means that even a missing directory or a
     * linkage failure ends in "".
     */
    public static String getExternalStorageDeviceSpace() {
        String result = "";
        try {
            File dir = MainActivity.getExternalFilesDir(null);
            StorageDeviceSpace space = new StorageDeviceSpace();
            space.Free = dir.getFreeSpace();
            space.Total = dir.getTotalSpace();
            result = gson().toJson(space);
        } catch (Exception | Error e) {
        }
        return result;
    }

    /**
     * Does the same as the external version, but for the internal files directory.
     */
    public static String getInternalStorageDeviceSpace() {
        String result = "";
        try {
            File dir = MainActivity.getApplicationContext().getFilesDir();
            StorageDeviceSpace space = new StorageDeviceSpace();
            space.Free = dir.getFreeSpace();
            space.Total = dir.getTotalSpace();
            result = gson().toJson(space);
        } catch (Exception | Error e) {
        }
        return result;
    }

    /**
     * True only when the package has a launch intent and at least one activity resolves it with
     * MATCH_DEFAULT_ONLY. An installed package with no launchable activity therefore reads as
     * false.
     */
    public static boolean checkPackageName(String packageName) {
        PackageManager pm = MainActivity.getApplicationContext().getPackageManager();
        Intent appStartIntent = pm.getLaunchIntentForPackage(packageName);
        return appStartIntent != null && !pm.queryIntentActivities(appStartIntent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }

    /**
     * Below Marshmallow, permissions are granted at install time, so this method reports GRANTED
     * without checking.
     */
    public static int checkPermission(String permission) {
        int s = PackageManager.PERMISSION_GRANTED;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            s = ContextCompat.checkSelfPermission(MainActivity, permission);
        }
        return s;
    }

    /**
     * packageName is passed as the FileProvider authority. It must match a provider declared in
     * the manifest, or getUriForFile throws IllegalArgumentException.
     */
    public static String convertFilePathToUri(String filePath, String packageName) {
        Uri uri = FileProvider.getUriForFile(MainActivity, packageName, new File(filePath));
        if(uri == null) {
            return "";
        }
        return uri.toString();
    }

    /**
     * Returns the text of the first clipboard item that has non-empty text. It returns "" when
     * there is no clip or no such item, or if reading throws.
     */
    public static String copyStringFromClipboard() {
        String content = "";
        try {
            ClipboardManager clipboard =
                    (ClipboardManager) MainActivity.getSystemService(Context.CLIPBOARD_SERVICE);
            if (!clipboard.hasPrimaryClip()) {
                return content;
            }
            ClipData clip = clipboard.getPrimaryClip();
            if (clip == null) {
                return content;
            }
            if (clip.getItemCount() <= 0) {
                return content;
            }
            // Items with no text, such as a URI-only or intent-only item, are skipped, and the
            // loop stops at the first usable string.
            for (int i = 0; i < clip.getItemCount(); ++i) {
                ClipData.Item item = clip.getItemAt(i);
                if (item == null) {
                    continue;
                }
                CharSequence msg = item.getText();
                if (msg == null) {
                    continue;
                }
                if (msg.length() <= 0) {
                    continue;
                }
                content = msg.toString();
                break;
            }
        } catch (Exception e) {
        }
        return content;
    }

    /**
     * Puts value on the clipboard as plain text, with name as the clip label. Any exception is
     * swallowed, so the caller gets no failure signal.
     */
    public static void copyStringToClipboard(String name, String value) {
        try {
            ClipboardManager clipboard = (ClipboardManager)
                    MainActivity.getSystemService(Context.CLIPBOARD_SERVICE);
            // Creates a new text clip to put on the clipboard
            ClipData clip = ClipData.newPlainText(name, value);
            // Set the clipboard's primary clip.
            clipboard.setPrimaryClip(clip);
        } catch (Exception e) {
        }
    }

    /**
     * Runs the Play in-app review in two stages: it requests the flow, then launches it. Exactly
     * one JSON InAppReviewResult is sent to IN_APP_REVIEW_CALLBACK for each stage that completes.
     */
    public static void doInAppReview() {
        final FFMainActivity mainActivity = MainActivity;
        if(mainActivity == null)
            return;

        // The manager is created from the activity captured above. The launch step below reads the
        // static field again.
        final ReviewManager reviewManager = ReviewManagerFactory.create(mainActivity);
        final Task<ReviewInfo> requestReviewFlowTask = reviewManager.requestReviewFlow();
        requestReviewFlowTask.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
            @Override
            public void onComplete(Task<ReviewInfo> task) {
                if(task.isSuccessful()) {  // request review flow succeeded
                    final ReviewInfo info = task.getResult();
                    final Task<Void> launchReviewFlowTask = reviewManager.launchReviewFlow(MainActivity, info);
                    launchReviewFlowTask.addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            // A successful launch sends a default InAppReviewResult with neither
                            // failure flag set.
                            if(task.isSuccessful()) {
                                InAppReviewResult result = new InAppReviewResult();
                                FFMainActivity.FFSendToUnity(UnitySendMessageGameObjectName, IN_APP_REVIEW_CALLBACK, gson().toJson(result));
                            }
                            else {
                                InAppReviewResult result = new InAppReviewResult();
                                // LaunchFailure marks the second stage. RequestFailure marks the
                                // first, so the game side can tell where the flow stopped. The
                                // exception type and message are added only when the task carries
                                // an exception.
                                result.LaunchFailure = true;
                                if (task.getException() != null) {
                                    result.ExceptionType = task.getException().getClass().getCanonicalName();
                                    result.ExceptionMessage = task.getException().getMessage();
                                }
                                FFMainActivity.FFSendToUnity(UnitySendMessageGameObjectName, IN_APP_REVIEW_CALLBACK, gson().toJson(result));
                            }
                        }
                    });

                }
                else {
                    InAppReviewResult result = new InAppReviewResult();
                    result.RequestFailure = true;
                    if (task.getException() != null) {
                        result.ExceptionType = task.getException().getClass().getCanonicalName();
                        result.ExceptionMessage = task.getException().getMessage();
                    }
                    FFMainActivity.FFSendToUnity(UnitySendMessageGameObjectName, IN_APP_REVIEW_CALLBACK, gson().toJson(result));
                }
            }
        });

    }

    /**
     * Fetches the advertising id asynchronously and always answers through ON_GET_ADVERTISING_ID
     * with a GetAdvertisingIdResult. On failure only Exception is filled; on success the id,
     * provider package and limit-tracking flag are filled.
     */
    public static void getAdvertisingId() {
        // When no provider is present, the call is answered at once with a fixed text in
        // Exception, and no lookup is attempted.
        if (!isAdvertisingIdProviderAvailable()) {
            GetAdvertisingIdResult result = new GetAdvertisingIdResult();
            result.Exception = "!FFAPI.isAdvertisingIdProviderAvailable()";
            FFMainActivity.FFSendToUnity(UnitySendMessageGameObjectName, ON_GET_ADVERTISING_ID, gson().toJson(result));
            return;
        }
        try {
            final ListenableFuture<AdvertisingIdInfo> listenableFuture = androidx.ads.identifier.AdvertisingIdClient.getAdvertisingIdInfo(MainActivity.getApplicationContext());
            // The listener runs on the main executor once the future completes. get() does not
            // block there, and any failure it rethrows is reported through the same callback.
            listenableFuture.addListener(new Runnable() {
                @Override
                public void run() {
                    try {
                        AdvertisingIdInfo info = listenableFuture.get();
                        GetAdvertisingIdResult result = new GetAdvertisingIdResult();
                        result.AdvertisingId = info.getId();
                        result.ProviderPackageName = info.getProviderPackageName();
                        result.IsLimitAdTrackingEnabled = info.isLimitAdTrackingEnabled();
                        FFMainActivity.FFSendToUnity(UnitySendMessageGameObjectName, ON_GET_ADVERTISING_ID, gson().toJson(result));
                    } catch (Exception ex) {
                        GetAdvertisingIdResult result = new GetAdvertisingIdResult();
                        result.Exception = ex.getMessage();
                        FFMainActivity.FFSendToUnity(UnitySendMessageGameObjectName, ON_GET_ADVERTISING_ID, gson().toJson(result));
                    }
                }
            }, ContextCompat.getMainExecutor(MainActivity));
        } catch (Exception ex) {
            GetAdvertisingIdResult result = new GetAdvertisingIdResult();
            result.Exception = ex.getMessage();
            FFMainActivity.FFSendToUnity(UnitySendMessageGameObjectName, ON_GET_ADVERTISING_ID, gson().toJson(result));
        }
    }

    /**
     * Reads an int meta-data entry from the named package's manifest. A missing activity, package,
     * bundle or key gives 0, so a stored 0 cannot be told apart from "absent".
     */
    public static int getAndroidManifestMetaData_Int(String packageName, String key) {
        Activity activity = MainActivity;
        if(activity == null)
            return 0;

        PackageManager packageManager = activity.getPackageManager();

        try {
            ApplicationInfo app = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            if(app == null)
                return 0;

            Bundle bundle = app.metaData;
            if(bundle == null)
                return 0;

            // Bundle.getInt returns the default of 0 when the key holds a value of another type as
            // well as when the key is missing.
            return bundle.getInt(key, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * Reads a string meta-data entry from the manifest. It returns "" for a missing activity,
     * package or bundle.
     */
    public static String getAndroidManifestMetaData_String(String packageName, String key) {
        Activity activity = MainActivity;
        if(activity == null)
            return "";

        PackageManager packageManager = activity.getPackageManager();

        try {
            ApplicationInfo app = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            if(app == null)
                return "";

            Bundle bundle = app.metaData;
            if(bundle == null)
                return "";

            // Bundle.getString returns null for a missing key, so this path can return null rather
            // than "".
            return bundle.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Reports the JVM "os.arch" property, which describes the running process's architecture
     * rather than a list of the device's supported ABIs.
     */
    public static String getCpuArchitecture() {
        try {
            return System.getProperty("os.arch");
        }
        catch(Exception ex) {
            return "";
        }
    }

    /**
     * Synchronous Play services lookup that returns a JSON GetAdvertisingIdResult. Any exception
     * from the call, including one raised when it runs on the main thread, ends up in the
     * Exception field instead of being thrown.
     */
    public static String getGoogleAdvertisingId() {
        if(MainActivity == null)
            return "";

        GetAdvertisingIdResult result = new GetAdvertisingIdResult();
        try {
            com.google.android.gms.ads.identifier.AdvertisingIdClient.Info info = com.google.android.gms.ads.identifier.AdvertisingIdClient.getAdvertisingIdInfo(MainActivity);
            result.AdvertisingId = info.getId();
            result.IsLimitAdTrackingEnabled = info.isLimitAdTrackingEnabled();
        }
        catch(Exception ex) {
            result.Exception = ex.getMessage();
        }

        return gson().toJson(result);
    }

    public static void nativeLog(String message) {
        Log.i(LOG_TAG, message);
    }

    /**
     * Asks the package manager whether the device declares a feature. Every guard failure or throw
     * answers false, so false also covers "could not check".
     */
    public static boolean hasSystemFeature(String feature) {
        try {
            if (feature == null) {
                return false;
            }
            if (feature.length() <= 0) {
                return false;
            }
            if (MainActivity == null) {
                return false;
            }
            // The check stops while the main activity is being torn down and returns false instead
            // of querying a dying context.
            if (FFMainActivity.FFDestroying()) {
                return false;
            }

            PackageManager pm = MainActivity.getPackageManager();
            if (pm == null) {
                return false;
            }

            return pm.hasSystemFeature(feature);
        } catch (Throwable t) {
            return false;
        }
    }

    public static boolean hasDisplayCutout() {
        return DisplayCutoutAPI.HasDisplayCutout();
    }

    /**
     * Returns false when there is no activity. Otherwise it asks the AndroidX client whether any
     * advertising-id provider is installed; getAdvertisingId checks this first.
     */
    public static boolean isAdvertisingIdProviderAvailable() {
        FFMainActivity activity = MainActivity;
        if(activity == null)
            return false;

        return androidx.ads.identifier.AdvertisingIdClient.isAdvertisingIdProviderAvailable(activity);
    }

    /**
     * True only when Play services reports SUCCESS. Any other status code, or a throw, yields
     * false.
     */
    public static boolean IsGooglePlayServicesAvailable() {
        boolean available = false;
        try {
            final GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
            final int code = googleApiAvailability.isGooglePlayServicesAvailable(MainActivity);
            available = code == ConnectionResult.SUCCESS;
        } catch (Throwable t) {
        }
        return available;
    }

    /**
     * From Marshmallow on, the system prompt is shown and the outcome arrives through the
     * activity's permission callback, not here.
     */
    public static void requestPermissions(String[] permissions, int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ActivityCompat.requestPermissions(MainActivity, permissions, requestCode);
        }
        else {
            // Below Marshmallow, an immediate reply is built that marks every requested permission
            // as granted. It is sent under the same "onRequestPermissionsResult" name, so the game
            // side handles both paths alike.
            RequestPermissionResult result = new RequestPermissionResult();
            result.RequestCode = requestCode;
            for (int i = 0; i < permissions.length; i++) {
                result.Results.put(permissions[i], PackageManager.PERMISSION_GRANTED);
            }

            FFMainActivity.FFSendToUnity(UnitySendMessageGameObjectName, "onRequestPermissionsResult", gson().toJson(result));
        }
    }

    /**
     * Saves encoded image bytes to the shared gallery on the handler's thread. It then sends
     * "onSaveImageToAlbumResult" with an empty string on success or the exception message on
     * failure.
     */
    public static void saveImageToAlbum(final byte[] bytes, final String title, final String description) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // From Q on, the bytes are written unchanged through MediaStore into
                    // DCIM/Sigma with an image/png MIME type, and title becomes the display name.
                    // description is used only on the older path.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        ContentResolver resolver = MainActivity.getContentResolver();
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.MediaColumns.DISPLAY_NAME, title);
                        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
                        values.put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/Sigma");
                        final Uri targetUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        // try-with-resources closes the stream even when the write fails. If the
                        // insert returned null, openOutputStream throws, and the catch below
                        // reports that as a failure.
                        try (OutputStream stream = resolver.openOutputStream(targetUri)) {
                            stream.write(bytes);
                            stream.flush();
                        }
                    } else {
                        // Before Q, the bytes are decoded into a Bitmap and handed to insertImage,
                        // which stores its own re-encoded copy using title and description.
                        ContentResolver resolver = MainActivity.getContentResolver();
                        MediaStore.Images.Media.insertImage(resolver, BitmapFactory.decodeByteArray(bytes, 0, bytes.length), title, description);
                    }

                    // The empty-string message is the success signal. It is sent only after either
                    // save path finishes without throwing.
                    FFMainActivity.FFSendToUnity(UnitySendMessageGameObjectName, "onSaveImageToAlbumResult", "");
                } catch (Exception ex) {
                    FFMainActivity.FFSendToUnity(UnitySendMessageGameObjectName, "onSaveImageToAlbumResult", ex.getMessage());
                }
            }
        });
    }

    /**
     * Sends a broadcast with the given action on the UI thread. It is limited to packageName when
     * one is given, and the flat JSON object is turned into string extras.
     */
    public static void sendBroadcast(final String packageName, final String actionName, final String json) {
        MainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                intent.setAction(actionName);
                if (packageName != null) {
                    if (packageName.length() > 0) {
                        intent.setPackage(packageName);
                    }
                }
                if (json != null) {
                    if (json.length() > 0) {
                        try {
                            // The JSON is read as a flat map, and each entry becomes one string
                            // extra; for example {"a":"1"} adds extra a = "1". A parse failure is
                            // logged, and the broadcast still goes out without those extras.
                            Hashtable<String, String> table = gson().fromJson(json, Hashtable.class);
                            if (table != null) {
                                for (Map.Entry<String, String> entry : table.entrySet()) {
                                    intent.putExtra(entry.getKey(), entry.getValue());
                                }
                            }
                        } catch (Exception ex) {
                            Log.w(LOG_TAG, "@FFAPI.sendBroadcast() exception while parsing JSON: " + ex.getMessage() + ": " + json);
                        }
                    }
                }
                // The broadcast is sent whether or not the JSON was present or parsed.
                MainActivity.sendBroadcast(intent);
            }
        });
    }

    /**
     * Shortcut that leaves the target component unset, so the chooser lists every matching app.
     */
    public static boolean sendIntent(String title, String type, String extraKey, boolean isUri, String extraValue) {
        return sendIntent(title, type, extraKey, isUri, extraValue, null, null);
    }

    /**
     * Builds an ACTION_SEND intent with one extra, wraps it in a chooser titled title, and starts
     * it. It returns false when nothing can handle the chooser.
     */
    public static boolean sendIntent(String title, String type, String extraKey, boolean isUri, String extraValue, String packageName, String className) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(type);
        // With isUri set, extraValue is parsed into a Uri extra, and read permission on it is
        // granted to the receiving app.
        if (isUri) {
            intent.putExtra(extraKey, Uri.parse(extraValue));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent.putExtra(extraKey, extraValue);
        }
        // An explicit component is set only when both the package and the class are non-empty. A
        // lone package name is ignored.
        if (packageName != null && packageName.length() > 0) {
            if (className != null && className.length() > 0) {
                intent.setComponent(new ComponentName(packageName, className));
            }
        }
        Intent destIntent = Intent.createChooser(intent, title);
        if (destIntent != null) {
            if (destIntent.resolveActivity(MainActivity.getPackageManager()) != null) {
                MainActivity.startActivity(destIntent);
                return true;
            }
        }

        return false;
    }

    public static void setDebugDisplayCutout(boolean on) {
        DisplayCutoutAPI.SetDebug(on);
    }

    public static void setUnitySendMessageGameObjectName(String gameObjectName) {
        UnitySendMessageGameObjectName = gameObjectName;
    }

    /**
     * Below Marshmallow, there are no runtime prompts to explain, so the answer is always false.
     */
    public static boolean shouldShowRequestPermissionRationale(String permission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return ActivityCompat.shouldShowRequestPermissionRationale(MainActivity, permission);
        }
        else {
            return false;
        }
    }

    /**
     * Builds a non-cancelable alert with up to three buttons, each added only when its label is
     * non-empty. A click sends identifier to a method name specific to that button.
     */
    public static void showAlertDialog(String title, String message, String positiveButton, String negativeButton, String neutralButton, String identifier) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MainActivity);
        if (title != null && title.length() > 0) {
            dialogBuilder.setTitle(title);
        }
        if (message != null && message.length() > 0) {
            dialogBuilder.setMessage(message);
        }
        dialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
        if(positiveButton != null && positiveButton.length() > 0) {
            dialogBuilder.setPositiveButton(positiveButton, new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int which) {
                    // Concatenating with "" turns a null identifier into the text "null" instead
                    // of failing.
                    FFMainActivity.FFSendToUnity(UnitySendMessageGameObjectName, "onAlertDialogPositiveButtonClick", identifier + "");
                }
            });
        }
        if(negativeButton != null && negativeButton.length() > 0) {
            dialogBuilder.setNegativeButton(negativeButton, new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int which) {
                    FFMainActivity.FFSendToUnity(UnitySendMessageGameObjectName, "onAlertDialogNegativeButtonClick", identifier + "");
                }
            });
        }
        if (neutralButton != null && neutralButton.length() > 0) {
            dialogBuilder.setNeutralButton(neutralButton, new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int which) {
                    FFMainActivity.FFSendToUnity(UnitySendMessageGameObjectName, "onAlertDialogNeutralButtonClick", identifier + "");
                }
            });
        }
        // Because the dialog cannot be cancelled, back and outside taps do nothing. A reply only
        // arrives through a button, so a dialog with no labelled buttons cannot be dismissed.
        dialogBuilder.setCancelable(false);
        dialogBuilder.show();
    }

    /**
     * When denied is true, it shows a message naming the permission and offering to open app
     * settings. Otherwise it shows the "or later" variant of the text. Both versions use a yes/no
     * pair, with no neutral button.
     */
    public static void showGotoApplicationDetailsSettingsAlertDialog(String permission, String identifier, boolean denied) {
        if (denied) {
            String permissionDisplayName = "?";
            try {
                // The display name falls back to "?" if the permission or its group cannot be
                // looked up, or if loading the label throws.
                PermissionInfo info = MainActivity.getPackageManager().getPermissionInfo(permission, 0);
                CharSequence label;
                // From Q on, the permission's own label is used. Before that, the label of its
                // permission group is used instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    label = info.loadLabel(MainActivity.getPackageManager());
                }
                else {
                    label = MainActivity.getPackageManager().getPermissionGroupInfo(info.group, 0).loadLabel(MainActivity.getPackageManager());
                }
                permissionDisplayName = label.toString();
            } catch (Exception ex) {
            }
            // The string resource is expected to hold a format placeholder that receives the
            // display name, for example a "%s" filled with the permission's label.
            String message = String.format(R_string_toString(MainActivity, "permission_goto_application_details_settings"), permissionDisplayName);
            showAlertDialog(R_string_toString(MainActivity, "permission_goto_application_details_settings_title"),
                    message, R_string_toString(MainActivity, "permission_goto_application_details_settings_yes"),
                    R_string_toString(MainActivity, "permission_goto_application_details_settings_no"),
                    null,
                    identifier);
        } else {
            showAlertDialog(R_string_toString(MainActivity, "permission_goto_application_details_settings_title"),
                    R_string_toString(MainActivity, "permission_goto_application_details_settings_or_later"),
                    R_string_toString(MainActivity, "permission_goto_application_details_settings_or_later_yes"),
                    R_string_toString(MainActivity, "permission_goto_application_details_settings_or_later_no"),
                    null,
                    identifier);
        }
    }

    /**
     * Shows a rationale for a known permission. isPrereq chooses the critical or trivial yes/no
     * labels, and availableAfterGotoAppInfo chooses between that two-button form and a single
     * acknowledgement button.
     */
    public static void showRequestPermissionRationaleAlertDialog(String permission, boolean isPrereq, String identifier, boolean availableAfterGotoAppInfo) {
        // A permission with no rationale text is answered at once as a negative click, so the
        // caller's flow continues without showing a dialog.
        if (!PermissionRationales.containsKey(permission)) {
            FFMainActivity.FFSendToUnity(UnitySendMessageGameObjectName, "onAlertDialogNegativeButtonClick", identifier + "");
            return;
        }

        String title = null;
        String message = null;
        String positiveButton = null;
        String negativeButton = null;
        String neutralButton = null;
        if (availableAfterGotoAppInfo) {
            title = R_string_toString(MainActivity, "permission_rationale_title");
            message = R_string_toString(MainActivity, PermissionRationales.get(permission));
            positiveButton = R_string_toString(MainActivity, isPrereq ? "permission_rationale_critical_yes" : "permission_rationale_trivial_yes");
            negativeButton = R_string_toString(MainActivity, isPrereq ? "permission_rationale_critical_no" : "permission_rationale_trivial_no");
        } else {
            // The single-button form puts the "neutral" text on the positive button. Its click
            // therefore arrives as onAlertDialogPositiveButtonClick.
            title = R_string_toString(MainActivity, "permission_rationale_title");
            message = R_string_toString(MainActivity, PermissionRationales.get(permission));
            positiveButton = R_string_toString(MainActivity, "permission_rationale_neutral");
        }
        showAlertDialog(title, message, positiveButton, negativeButton, neutralButton, identifier);
    }

    /**
     * Shows the combined rationale text with one acknowledgement button. The button reports a
     * positive click with identifier.
     */
    public static void showRequestPermissionRationalesAlertDialog(String identifier) {
        showAlertDialog(R_string_toString(MainActivity, "permission_rationale_title"),
                R_string_toString(MainActivity, "permission_rationales"),
                R_string_toString(MainActivity, "permission_rationale_neutral"),
                null,
                null,
                identifier);
    }

    /**
     * Returns the path of the package's resource file, the installed APK, as given by
     * getPackageResourcePath. A failure is logged and gives "".
     */
    public static String getNativeDir() {
        try {
            return MainActivity.getApplicationContext().getPackageResourcePath();
        }
        catch(Exception ex) {
            Log.w(LOG_TAG, "@FFAPI.getNativeDir(): " + ex.getMessage());
            return "";
        }
    }

    /**
     * Returns the directory that holds the app's extracted native libraries, or "" after logging a
     * failure.
     */
    public static String getNativeLibraryDir() {
        try {
            return MainActivity.getApplicationInfo().nativeLibraryDir;
        }
        catch(Exception ex) {
            Log.w(LOG_TAG, "@FFAPI.getNativeLibraryDir(): " + ex.getMessage());
            return "";
        }
    }

    /**
     * Lists codec names of the requested kind, either encoders or decoders, that support mimeType.
     * A null or empty mimeType matches every type, and log traces each step through nativeLog.
     */
    public static String[] getCodecsForMediaFormat_MimeType(String mimeType, boolean isEncoder, boolean log) {
        if(mimeType == null) {
            mimeType = "";
        }
        ArrayList<String> results = new ArrayList<>();
        // Lollipop and later use the MediaCodecList instance API with ALL_CODECS. Jelly Bean to
        // KitKat use the static index API. Older versions return an empty array.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            MediaCodecList list = new MediaCodecList(MediaCodecList.ALL_CODECS);
            MediaCodecInfo[] infos = list.getCodecInfos();
            if(log) {
                nativeLog(String.format("@FFAPI.supportMediaFormat_MimeType: infos: %s", infos != null ? infos.length : "null"));
            }
            for(MediaCodecInfo info : infos) {
                if(isEncoder != info.isEncoder()) {
                    continue;
                }

                String[] types = info.getSupportedTypes();
                if(log) {
                    nativeLog(String.format("@FFAPI.supportMediaFormat_MimeType: info: %s supports %s types", info.getName(), types.length));
                }
                for(String type : types) {
                    if(log) {
                        nativeLog(String.format("@FFAPI.supportMediaFormat_MimeType: type: %s", type));
                    }
                    // A name is added once for each matching type, so with the empty filter a
                    // codec that supports three types appears three times in the result.
                    if(mimeType.equals("") || type.equals(mimeType)) {
                        results.add(info.getName());
                    }
                }
            }
        }
        else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // The static API on older versions is walked by index from 0 to getCodecCount() - 1,
            // applying the same encoder and type filters.
            int count = MediaCodecList.getCodecCount();
            if(log) {
                nativeLog(String.format("@FFAPI.supportMediaFormat_MimeType: infos: %s", count));
            }
            for(int i = 0; i < count; i++) {
                MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
                if(isEncoder != info.isEncoder()) {
                    continue;
                }

                String[] types = info.getSupportedTypes();
                if(log) {
                    nativeLog(String.format("@FFAPI.supportMediaFormat_MimeType: info: %s supports %s types", info.getName(), types.length));
                }
                for(String type : types) {
                    if(log) {
                        nativeLog(String.format("@FFAPI.supportMediaFormat_MimeType: type: %s", type));
                    }
                    if(mimeType.equals("") || type.equals(mimeType)) {
                        results.add(info.getName());
                    }
                }
            }
        }
        // Converts the collected names to a String array. It is empty when nothing matched.
        return results.toArray(new String[results.size()]);
    }
}
