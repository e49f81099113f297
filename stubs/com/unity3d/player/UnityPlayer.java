// Stand-in for Unity's player class. Unity, the engine and host, is not rebuilt: whoever plays
// Unity's part sets currentActivity, the one member the plug-in uses.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
	public static Activity currentActivity;
}
