/*
 * Application subclass whose only added step installs MultiDex in attachBaseContext, which runs
 * before onCreate and other app code.
 */
package com.ixlevan.sigma;

import android.app.Application;
import android.content.Context;

import androidx.multidex.MultiDex;

public class FFApplication extends Application {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
