// Stand-in for the ads SDK, which can't be had here: only the members this project calls.
package com.google.android.gms.ads;

/** Receives an AdView's events; every method does nothing unless overridden. */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }

    public void onAdClosed() {
    }

    public void onAdImpression() {
    }

    public void onAdClicked() {
    }
}
