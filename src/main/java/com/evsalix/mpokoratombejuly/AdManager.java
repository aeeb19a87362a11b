/*
 * Static ad hooks for the screens: showContentAd hides the layout meant to hold a content ad, and
 * refresh does nothing.
 */
package com.evsalix.mpokoratombejuly;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which this app can't reach: no ad is ever loaded or shown, so the
 * content ad's place stays empty.
 */
public final class AdManager {

    private AdManager() {
    }

    public static void showContentAd(Activity activity, LinearLayout layout) {
        // A null layout is ignored; otherwise GONE, unlike INVISIBLE, also gives up the space the
        // layout took.
        if (layout != null) {
            layout.setVisibility(View.GONE);
        }
    }

    /**
     * The ad network would fetch new ads here; there is none.
     */
    public static void refresh() {
    }
}
