/*
 * Decides once per call whether the home screen should show an interstitial ad, and reports that
 * the banner is on. A launch counter is kept in a KeyValuePair store under KEY_APP_LAUNCH_COUNT.
 * Each check reads the counter, decides, then writes back the counter plus one, so every call
 * counts as a launch.
 */
package org.galrerio.tuktuki;

import android.content.Context;
import android.util.Log;

import org.galrerio.gui.KeyValuePair;

public class AdManager {
    private static final String TAG = "AdManager";

    public static final String KEY_APP_LAUNCH_COUNT = "key_app_launch_count";

    /**
     * Created lazily on first getInstance call and shared for the rest of the process.
     */
    private static AdManager instance;


    public static AdManager getInstance() {

        if (instance == null) {
            instance = new AdManager();
        }

        return instance;
    }

    /**
     *
     * A simple logic to decide, whether to show interstitial ad on homepage or not
     *
     */
    public boolean shouldShowHomepageInterstitial ( Context context) {

        KeyValuePair keyValuePair = new KeyValuePair(context);

        // Stays 0 when the stored value is missing or not a number, because the parse error is
        // swallowed below.
        int launchcount = 0;



        String countString = keyValuePair.get(KEY_APP_LAUNCH_COUNT);
        try {
            launchcount = Integer.parseInt(countString);
        }
        catch (Exception e) {

        }

        // True only for nonzero multiples of 3. Calls that read 0, 1 and 2 return false; the call
        // that reads 3 returns true, and so does the one that reads 6.
        boolean showInterstitial = launchcount != 0 && (launchcount % 3 == 0);

        Log.d(TAG, "Launch Count : " + launchcount + ", shouldShowInterstitial : " + showInterstitial);


        // Written after the decision, so the next call sees the incremented count.
        keyValuePair.update(KEY_APP_LAUNCH_COUNT, String.valueOf(launchcount+1));

        return showInterstitial;
    }


    public boolean isHomepageBannerEnabled () {
        // always enabled

        return true;

    }

}
