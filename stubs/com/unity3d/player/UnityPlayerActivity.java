// Stand-in for Unity's UnityPlayerActivity, the host activity that the Unity engine supplies.
// The engine is not rebuilt here: this plain Activity only lets FFMainActivity run.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
