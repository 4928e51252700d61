/* Stand-in for Google Mobile Ads: the ad callbacks the app overrides; none is ever called. */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}
