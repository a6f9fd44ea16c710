/*
 * Wraps a MoPub interstitial for one activity. The constructor creates it, registers this object
 * as its listener and starts loading. showAd shows the ad only once it is ready, and destoryAd
 * destroys it. When loading completes, the listener broadcasts the POPADB action with popad=2
 * through the ContextUtil context.
 */
package com.torrino.racingcar.hurricane;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

public class InterstitalsAd implements MoPubInterstitial.InterstitialAdListener {
	private Activity activity;
	private MoPubInterstitial mMoPubInterstitial;

	public InterstitalsAd(Activity activity) {
		this.activity = activity;

		mMoPubInterstitial = new MoPubInterstitial(activity,"YOUR_MOPUB_AD_UNIT_ID");
		mMoPubInterstitial.setInterstitialAdListener(this);
		mMoPubInterstitial.load(); 
	}

	/**
	 * Does nothing while the ad is still loading or has failed, and it never starts a new load.
	 */
	public void showAd() {
		if (mMoPubInterstitial != null && mMoPubInterstitial.isReady()) {
			mMoPubInterstitial.show();
		}
	}

	public void destoryAd() {
		if (mMoPubInterstitial != null) {
			mMoPubInterstitial.destroy();
		}
	}

	@Override
	public void onInterstitialLoaded(MoPubInterstitial interstitial) {
		// Sends the broadcast through ContextUtil's context instead of the stored activity.
		Context mContext=ContextUtil.getInstance();
			
		Intent mIntent = new Intent(AdVariable.POPADB);
		mIntent.putExtra("popad", 2);
		mContext.sendBroadcast(mIntent);
	}

	/**
	 * The body is empty, so calls have no effect.
	 */
	public static void logToast(Context context, String message) {
	}

	@Override
	public void onInterstitialClicked(MoPubInterstitial interstitial) {
	}

	@Override
	public void onInterstitialDismissed(MoPubInterstitial interstitial) {
	}

	/**
	 * A failed load is not retried, so showAd stays a no-op for this instance.
	 */
	@Override
	public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
	}

	@Override
	public void onInterstitialShown(MoPubInterstitial interstitial) {
	}

}
