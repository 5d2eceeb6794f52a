// Stand-in for the ads SDK, which can't be had here: only the members this project calls.
package com.google.android.gms.ads;

/** What an ad earned, handed to an OnPaidEventListener. */
public class AdValue {
}
