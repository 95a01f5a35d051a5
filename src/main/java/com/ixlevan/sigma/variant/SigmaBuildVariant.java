package com.ixlevan.sigma.variant;

import com.ixlevan.sigma.BuildConfig;

public class SigmaBuildVariant {
    /**
     * The application id of this build variant, under which its resources are looked up.
     */
    public static String GetPackageName() {
        return BuildConfig.APPLICATION_ID;
    }
}
