/*
 * Holds no state, and the private constructor leaves find as the only way in; find returns null
 * whatever activity it is given.
 */
package com.evsalix.mpokoratombejuly;

import android.app.Activity;

/**
 * Stand-in for the ad-free purchase check of the app store's billing service, which is not
 * rebuilt: it always answers unpaid, so the app keeps its ads.
 */
public final class AdFreeCheck {

    private AdFreeCheck() {
    }

    /**
     * The ad-free purchase of this app, or null when it was not bought. Here: always null.
     */
    public static AdFreeCheck find(Activity activity) {
        return null;
    }
}
