/*
 * Runs the game activity: on creation it listens for the POPADB broadcast, starts the pop-ad and
 * quit-ad image downloads and builds the interstitial. The broadcast's popad extra picks the
 * pop-ad dialog or the interstitial. The back key opens the quit dialog, and on destroy the
 * receiver is removed and the interstitial destroyed.
 */
package com.torrino.racingcar.hurricane;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

public class MainActivity extends UnityPlayerActivity {
	InterstitalsAd interstitalsAd;

	private BroadcastReceiver popadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any other value, including the default 0 when the extra is missing, does nothing.
			int popad = intent.getIntExtra("popad", 0);
			if (popad == 1) {
				new PopADDialog(MainActivity.this, R.style.popad_dialog).show();
			} else if (popad == 2) {
				interstitalsAd.showAd();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		registerReceiver(popadReceiver, new IntentFilter(AdVariable.POPADB));
		DownloadImage downloadImage = new DownloadImage(this);
		downloadImage.popAdImageDownload();
		downloadImage.quitAdImageDownload();
		interstitalsAd = new InterstitalsAd(this);
	}

	@Override
	public void onBackPressed() {
		new QuitADDialog(this, R.style.quit_dialog).show();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(popadReceiver);
		interstitalsAd.destoryAd();
		super.onDestroy();
	}
}
