// Stand-in for the Google Mobile Ads SDK, which is not served here and whose ad network cannot be
// reached: it keeps its unit id and the request it is handed and loads no ad, so its listener is
// never told of one and show() has nothing to show.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    private static InterstitialAd lastLoaded;

    private String adUnitId;
    private AdRequest request;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest adRequest) {
        request = adRequest;
        lastLoaded = this;
    }

    public void setAdListener(AdListener adListener) {
    }

    public void show() {
    }

    /**
     * The interstitial that was last asked to load, in this process.
     */
    public static InterstitialAd getLastLoaded() {
        return lastLoaded;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public AdRequest getRequest() {
        return request;
    }
}
