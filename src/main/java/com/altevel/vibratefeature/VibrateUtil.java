/*
 * Static helpers that get the system vibrator from the given activity and either play a vibration
 * pattern or cancel it.
 */
package com.altevel.vibratefeature;

import android.app.Activity;
import android.app.Service;
import android.os.Vibrator;

public class VibrateUtil {
    /** 开始震动，震动强度与效力，取决于手机 */
	public static void StartVibrate (Activity activity,long[] strength,boolean repeat) {
        // 自定义震动效果
        // 第一个参数是节奏数组，
        // 第二个参数是重复开始的下标，
        // -1为不重复
	    Vibrator vibrator = (Vibrator) activity.getSystemService(Service.VIBRATOR_SERVICE);
        // With repeat, looping restarts at index 1, so the opening delay at index 0 plays only
        // once; e.g. {0,200,100} loops 200 on, 100 off. The array then needs at least two entries.
        vibrator.vibrate(strength,repeat?1:-1);
	}
	/** 停止震动 */
	public static void StopVibrate (Activity activity) {
	    Vibrator vibrator = (Vibrator) activity.getSystemService(Service.VIBRATOR_SERVICE);
        vibrator.cancel();
	}
}
