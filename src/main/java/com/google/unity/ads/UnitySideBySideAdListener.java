package com.google.unity.ads;

import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.LoadAdError;

/**
 * Ad events forwarded to Unity. Unity hands in the implementation; each call arrives on a
 * background thread.
 */
public interface UnitySideBySideAdListener {
    void onAdLoaded();

    void onAdFailedToLoad(LoadAdError error);

    void onAdClosed();

    void onAdImpression();

    void onAdClicked();

    void onPaidEvent(AdValue adValue);
}
