// Stand-in for Google Mobile Ads (not served here): shows no ad; it counts as loaded
// once loadAd was called, and show() uses it up.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private boolean mLoaded = false;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest adRequest) {
        // The ad counts as loaded at once, while the real one loads asynchronously and throws
        // without setAdUnitId.
        mLoaded = true;
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    public void show() {
        mLoaded = false;
    }
}
