/*
 * Stand-in for the MoPub ad SDK's interstitial, which is not rebuilt here: it shows no ad.
 * load() reports the ad loaded to the listener later on the main thread, as the SDK does;
 * isReady() is true once loaded; show() tells the listener it was shown; destroy() drops it.
 */
package com.mopub.mobileads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class MoPubInterstitial {
	public interface InterstitialAdListener {
		void onInterstitialLoaded(MoPubInterstitial interstitial);

		void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);

		void onInterstitialShown(MoPubInterstitial interstitial);

		void onInterstitialClicked(MoPubInterstitial interstitial);

		void onInterstitialDismissed(MoPubInterstitial interstitial);
	}

	private InterstitialAdListener listener;
	private boolean ready = false;

	/**
	 * Ignores both arguments, which the SDK keeps to request the ad.
	 */
	public MoPubInterstitial(Activity activity, String adUnitId) {
	}

	public void setInterstitialAdListener(InterstitialAdListener listener) {
		this.listener = listener;
	}

	public void load() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					ready = true;
					listener.onInterstitialLoaded(MoPubInterstitial.this);
				}
			}
		});
	}

	public boolean isReady() {
		return ready;
	}

	/**
	 * Reports a show even when nothing is loaded; the SDK shows nothing then.
	 */
	public void show() {
		ready = false;
		listener.onInterstitialShown(this);
	}

	public void destroy() {
		listener = null;
		ready = false;
	}
}
