/*
 * open() builds MainActivity through setup, waits for the download threads and drains the main
 * looper, so whatever the downloads bring is on screen before the caller looks. pressBack sends a
 * whole back key press and returns the newest dialog. print writes a dialog's class and, for each
 * child of its layout, its text or its image size. start opens the game twice, closing the first,
 * because the tests expect the pop ad only from the second opening; it then presses back and opens
 * the more-games page.
 */
package com.torrino.racingcar.hurricane;

import static org.robolectric.Shadows.shadowOf;

import adserver.AdServer;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start, not a test: runs the game's Android side in its host with the ad-server stand-in on loopback,
 * does what Android and the game do, and prints what the screen shows after each step.
 * Run it with: mvn -B -q test -Dtest=GameStart
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {
	/** Opens the game as Android does, and lets its downloads end. */
	static ActivityController<MainActivity> open() throws InterruptedException {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		// Download threads are found by their class being nested in DownloadImage, and each is
		// joined so its files are written before the looper runs; other threads are left alone.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getClass().getEnclosingClass() == DownloadImage.class) {
				thread.join();
			}
		}
		// Runs everything posted to the main looper meanwhile, so results handed back by the
		// downloads have reached the screen before this returns.
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	static Dialog pressBack(MainActivity activity) {
		// Activity calls onBackPressed on the release of a back key whose press it saw, so both
		// events are sent.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
		// This is the dialog shown last, which is an older one if the key showed none.
		return ShadowDialog.getLatestDialog();
	}

	private static void print(String step, Dialog dialog) {
		System.out.println(step + ": " + (dialog == null ? "no dialog" : dialog.getClass().getSimpleName()));
		// Takes the first child of the dialog's content frame, the root of its own layout; with no
		// dialog it stays null and the loop below does not run.
		ViewGroup layout = dialog == null ? null : (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		for (int i = 0; layout != null && i < layout.getChildCount(); i++) {
			View view = layout.getChildAt(i);
			String shows;
			// Buttons are TextViews too, so their labels print here.
			if (view instanceof TextView) {
				shows = "\"" + ((TextView) view).getText() + "\"";
			} else {
				// Any child that is not a TextView is taken to be an ImageView; one without a
				// BitmapDrawable, or whose bitmap is null, prints as no image.
				Drawable drawable = ((ImageView) view).getDrawable();
				Bitmap image = drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
				shows = image == null ? "no image" : "image " + image.getWidth() + "x" + image.getHeight();
			}
			// Names each view by its resource entry name, which relies on every child having an
			// id.
			System.out.println("  " + view.getResources().getResourceEntryName(view.getId()) + ": " + shows);
		}
	}

	@Test
	public void start() throws Exception {
		// Creating the AdServer sets the ad addresses as system properties, and the pop-ad one is
		// printed.
		AdServer adServer = new AdServer();
		System.out.println("ad server stand-in: " + System.getProperty(AdVariable.POPADURL));

		// The first opening goes through the full lifecycle, so the next open() is a fresh second
		// opening.
		open().pause().stop().destroy();
		print("first opening", ShadowDialog.getLatestDialog());
		MainActivity activity = open().get();
		print("second opening", ShadowDialog.getLatestDialog());
		print("back key", pressBack(activity));

		WebViewActivity moreGames = Robolectric.buildActivity(WebViewActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)).setup().get();
		WebView webView = moreGames.findViewById(R.id.ww_webview);
		System.out.println("more games: page " + shadowOf(webView).getLastLoadedUrl());
		// Stopping the server frees its port; the activities stay open.
		adServer.stop();
	}
}
