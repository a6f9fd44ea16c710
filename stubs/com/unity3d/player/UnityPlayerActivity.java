/*
 * Stand-in for the Unity engine's activity, which is not rebuilt here: it runs no engine and shows nothing,
 * and sets UnityPlayer.currentActivity to itself on create, as the engine does.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UnityPlayer.currentActivity = this;
	}
}
