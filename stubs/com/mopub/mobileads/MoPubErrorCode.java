/*
 * Stand-in for the MoPub ad SDK's error codes, which is not rebuilt here: the stand-in interstitial never fails.
 */
package com.mopub.mobileads;

/**
 * Has no constants, unlike the SDK's enum of error codes.
 */
public enum MoPubErrorCode {
}
