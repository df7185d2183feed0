// Stand-in for the Google Mobile Ads SDK, which is not served here and whose ad network cannot be
// reached: a plain view that takes the banner's place in a layout and keeps the request it is
// handed, loading no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    private AdRequest request;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest adRequest) {
        request = adRequest;
    }

    public AdRequest getRequest() {
        return request;
    }
}
