// Stand-in for the Unity engine's activity: a plain Activity, so that the bridge runs without Unity.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
