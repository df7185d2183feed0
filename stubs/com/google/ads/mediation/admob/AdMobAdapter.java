// Stand-in for the Google Mobile Ads SDK, which is not served here and whose ad network cannot be
// reached: only the class that the app names as the owner of a request's extras bundle.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
