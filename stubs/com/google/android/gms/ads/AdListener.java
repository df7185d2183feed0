// Stand-in for the Google Mobile Ads SDK, which is not served here and whose ad network cannot be
// reached: with no ad network, no ad loads, so nothing calls it.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }
}
