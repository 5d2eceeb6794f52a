// Stand-in for the ads SDK, which can't be had here: only the members this project calls.
package com.google.android.gms.ads;

/** A request for an ad, with no targeting. */
public class AdRequest {
}
