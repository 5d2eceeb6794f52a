// Stand-in for the ads SDK, which can't be had here: only the members this project calls.
package com.google.android.gms.ads;

/** Hears what an ad earned. */
public interface OnPaidEventListener {
    void onPaidEvent(AdValue adValue);
}
