/*
 * Decides whether the screen has a display cutout by asking a fixed, ordered list of providers and
 * answering true as soon as one does. One provider reads the platform cutout from the activity's
 * root window insets on API 28 and up; the others probe device-specific system classes, features
 * and properties, mostly through reflection. Every provider catches its own exceptions and answers
 * false, so a failed probe just passes the question on. The activity comes from the shared
 * FFAPI.MainActivity, and debug text goes to FFAPI.nativeLog only while the flag set by SetDebug
 * is on.
 */
package com.ixlevan.sigma;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.view.DisplayCutout;

import java.lang.reflect.Method;

public class DisplayCutoutAPI {

    // add your provider here after create it
    private static final IDisplayCutoutProvider[] DisplayCutoutProviders = {
            new Android28DisplayCutoutProvider(),
            new HuaweiDisplayCutoutProvider(),
            new XiaomiDisplayCutoutProvider(),
            new OppoDisplayCutoutProvider(),
            new VivoDisplayCutoutProvider(),
    };
    /**
     * Shared by all providers and false by default, so LogDebug is silent until SetDebug(true).
     */
    private static boolean _Debug = false;

    public static void SetDebug(boolean enabled) {
        _Debug = enabled;
    }

    public static void LogDebug(String msg) {
        if (_Debug) {
            FFAPI.nativeLog(msg);
        }
    }
    /**
     * Reads an integer system property through the hidden android.os.SystemProperties class found
     * by reflection; any failure returns def, so an unset property and a failed lookup look the
     * same.
     */
    private static int SystemPropertiesGetInt(String key, int def) {
        try {
            final Class<?> clazz = Class.forName("android.os.SystemProperties");
            final Method method = clazz.getMethod("getInt", String.class, int.class);
            return (Integer) method.invoke(null, key, def);
        } catch (Exception e) {
            e.printStackTrace();
            return def;
        }
    }

    /**
     * Same fall-back as the integer version: a caller passing null as def gets null for both an
     * unset property and a failed lookup.
     */
    private static String SystemPropertiesGetString(String key, String def) {
        try {
            final Class<?> clazz = Class.forName("android.os.SystemProperties");
            final Method method = clazz.getMethod("get", String.class, String.class);
            return (String) method.invoke(null, key, def);
        } catch (Exception e) {
            e.printStackTrace();
            return def;
        }
    }

    /**
     * Returns false when no main activity is set; otherwise providers run in array order and stop
     * at the first true, so the device-specific probes run only after the platform check says no.
     */
    public static boolean HasDisplayCutout() {
        final Activity activity = FFAPI.MainActivity;
        if (activity == null) {
            return false;
        }
        for (IDisplayCutoutProvider provider : DisplayCutoutProviders) {
            if (provider.HasDisplayCutout(activity)) return true;
        }
        return false;
    }

    /**
     * HasDisplayCutout does not catch, so implementations must answer false rather than throw.
     */
    public interface IDisplayCutoutProvider {
        public boolean HasDisplayCutout(Activity activity);
    }

    public static class Android28DisplayCutoutProvider implements IDisplayCutoutProvider {
        public Android28DisplayCutoutProvider() {
        }

        @TargetApi(Build.VERSION_CODES.P)
        public boolean HasDisplayCutout(Activity activity) {
            try {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                    return false;
                }
                if (activity == null) {
                    return false;
                }
                if (activity.getWindow() == null) {
                    return false;
                }
                if (activity.getWindow().getDecorView() == null) {
                    return false;
                }
                // Root window insets are null while the decor view is not attached to a window, so
                // calling this too early gives false.
                if (activity.getWindow().getDecorView().getRootWindowInsets() == null) {
                    return false;
                }
                DisplayCutout cutout = activity.getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
                if (cutout == null) {
                    return false;
                }

                LogDebug("@Android28DisplayCutout.HasDisplayCutout(): safe inset top: " + cutout.getSafeInsetTop());
                LogDebug("@Android28DisplayCutout.HasDisplayCutout(): safe inset bottom: " + cutout.getSafeInsetBottom());
                LogDebug("@Android28DisplayCutout.HasDisplayCutout(): safe inset left: " + cutout.getSafeInsetLeft());
                LogDebug("@Android28DisplayCutout.HasDisplayCutout(): safe inset right: " + cutout.getSafeInsetRight());

                // Any non-zero safe inset counts: top 80 with the rest 0 gives true, while a
                // cutout reporting all four as 0 gives false.
                if (cutout.getSafeInsetTop() > 0 || cutout.getSafeInsetBottom() > 0 || cutout.getSafeInsetLeft() > 0 || cutout.getSafeInsetRight() > 0) {
                    return true;
                }
                return false;
            } catch (Exception e) {
                LogDebug("@Android28DisplayCutout.HasDisplayCutout(): " + e.getMessage());
                e.printStackTrace();
                return false;
            }
        }
    }

    public static class HuaweiDisplayCutoutProvider implements IDisplayCutoutProvider {
        public HuaweiDisplayCutoutProvider() {
        }

        public boolean HasDisplayCutout(Activity activity) {
            try {
                // When this class is absent, loadClass throws and the catch turns that into false;
                // otherwise the no-argument method's Boolean result is the answer.
                final Class<?> hwnotchclazz = activity.getClassLoader().loadClass("com.huawei.android.util.HwNotchSizeUtil");
                final Method hw_has_notch = hwnotchclazz.getMethod("hasNotchInScreen");
                return (Boolean) hw_has_notch.invoke(hwnotchclazz);

            } catch (Exception e) {
                LogDebug("@HuaweiDisplayCutout.HasDisplayCutout(): " + e.getMessage());
                e.printStackTrace();
                return false;
            }
        }
    }

    public static class XiaomiDisplayCutoutProvider implements IDisplayCutoutProvider {
        public XiaomiDisplayCutoutProvider() {
        }

        public boolean HasDisplayCutout(Activity activity) {
            try {
                // Only a value of exactly 1 counts; an unset property yields the default 0, hence
                // false.
                if (1 == SystemPropertiesGetInt("ro.miui.notch", 0)) {
                    return true;
                }
                return false;
            } catch (Exception e) {
                LogDebug("@XiaomiDisplayCutout.HasDisplayCutout(): " + e.getMessage());
                e.printStackTrace();
                return false;
            }
        }
    }

    public static class OppoDisplayCutoutProvider implements IDisplayCutoutProvider {
        public OppoDisplayCutoutProvider() {
        }

        public boolean HasDisplayCutout(Activity activity) {
            try {
                // Both must hold: the system feature is declared and the property is a non-empty
                // string; an unset property comes back as the null default.
                if (!activity.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism")) {
                    return false;
                }

                String rtn = SystemPropertiesGetString("ro.oppo.screen.heteromorphism", null);
                if (rtn == null || rtn.length() <= 0) {
                    return false;
                }

                return true;
            } catch (Exception e) {
                LogDebug("@OppoDisplayCutout.HasDisplayCutout(): " + e.getMessage());
                e.printStackTrace();
                return false;
            }
        }
    }

    public static class VivoDisplayCutoutProvider implements IDisplayCutoutProvider {
        public VivoDisplayCutoutProvider() {
        }

        public boolean HasDisplayCutout(Activity activity) {
            try {
                final Class<?> vivoNotchClazz = activity.getClassLoader().loadClass("android.util.FtFeature");
                if (vivoNotchClazz != null) {
                    // The first declared method whose name matches case-insensitively is called
                    // with the fixed argument 0x20 and its Boolean returned; if none matches, the
                    // loop ends and the answer is false.
                    for (Method m : vivoNotchClazz.getDeclaredMethods()) {
                        if (m.getName().equalsIgnoreCase("isFeatureSupport")) {
                            return (Boolean) m.invoke(vivoNotchClazz, 0x20);
                        }
                    }
                }
            } catch (Exception e) {
                LogDebug("@VivoDisplayCutout.HasDisplayCutout(): " + e.getMessage());
                e.printStackTrace();
                return false;
            }

            return false;
        }
    }
}
