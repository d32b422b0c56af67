package com.google.android.gms.ads.formats;

/** Stand-in for the Google Mobile Ads SDK's NativeAd: only the type, which a banner ad holds. */
public abstract class NativeAd {
}
