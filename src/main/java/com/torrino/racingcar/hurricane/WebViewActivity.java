/*
 * Shows a page listing more games in a WebView, with a progress bar that tracks loading and hides
 * when the page finishes or fails. The WebView prefers cached content. The cache and its database
 * files are wiped once at least eight hours have passed since the time stored under "webTime" in
 * the "gs.p" preferences. Resources that are market links or end in ".apk" are handed to
 * gotoMarket, which opens them with an ACTION_VIEW intent.
 */
package com.torrino.racingcar.hurricane;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

public class WebViewActivity extends Activity {
	
	private SharedPreferences sharedPreferences;//记录缓存时间
	private String MORE_URL = "http://www.games.example/AndroidAppList/game.aspx?p=com.torrino.racingcar.hurricane";
	private ProgressBar progressBar = null;
	/**
	 * 1000 × 60 × 60 × 8 = 28,800,000 ms, which stays within int range before it is widened to
	 * long.
	 */
	private final long cacheUpdateTime = 1000 * 60 * 60 * 8;// 缓存清除时间，8个小时
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.webview);
		
		WebView webView = this.findViewById(R.id.ww_webview);
		
		progressBar = this.findViewById(R.id.pb_progress);
		webView.setWebViewClient(new WebLocal());
		webView.setWebChromeClient(new WebPro());
	
		webView.setBackgroundColor(Color.WHITE);
		
		WebSettings webSet = webView.getSettings();
		webSet.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		webSet.setJavaScriptEnabled(true);
		webSet.setAllowFileAccess(true);
		///////////////////////////////////////////////////
		// 超过缓存清除时间后清除缓存
		sharedPreferences = getSharedPreferences("gs.p", Context.MODE_WORLD_WRITEABLE);
		long webViwTime = System.currentTimeMillis();
		// With no stored time the default 0 makes this true, so the first visit clears the cache
		// and stores the time. For example, if the time was stored at T, a visit at T + 7 h keeps
		// the cache and one at T + 8 h clears it.
		if (webViwTime >= sharedPreferences.getLong("webTime", 0) + cacheUpdateTime) {
			webView.clearCache(true);
			try {
				// A failed deletion is only logged, and the new time is still saved below.
				deleteDatabase("webview.db");
				deleteDatabase("webviewCache.db");
			} catch (Exception e){
				 
				e.printStackTrace();
			}
		
			sharedPreferences.edit().putLong("webTime", webViwTime).commit();
		}
		
		webView.loadUrl(MORE_URL);
	}
	
	private void gotoMarket(String url) {
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW,uri);
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	private class WebLocal extends WebViewClient {
				
		@Override
		public void onLoadResource(WebView view, String url) {
			// Runs for every resource the page loads, not only for navigations, so an embedded
			// market link or .apk file also triggers gotoMarket.
			if (url.startsWith("market://details?id=") || url.endsWith(".apk")) {
				gotoMarket(url);
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Stops the current load, then returns false, which lets the WebView load url itself
			// in this view.
			view.stopLoading();
			return false;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			progressBar.setVisibility(View.GONE);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			progressBar.setVisibility(View.GONE);
	
			// The toast uses UnityPlayer.currentActivity as its context rather than this activity.
			Toast.makeText(UnityPlayer.currentActivity, description, Toast.LENGTH_SHORT).show();
		}
	}
	
	private class WebPro extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			progressBar.setProgress(newProgress);		
		}
	}	
}
