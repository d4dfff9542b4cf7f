/*
 * Empties and hides the banner layout it is given and keeps no state between calls; both methods
 * are static and the class cannot be instantiated.
 */
package com.mivorio.dev844351.app983815;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not part of this app: it shows no ad. The banner's layout
 * is emptied and hidden, so the screen keeps its full height for the playlist.
 */
public final class AdManager {

    private AdManager() {
    }

    public static void showBanner(Activity activity, LinearLayout adLayout) {
        // A null layout is ignored.
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.setVisibility(View.GONE);
        }
    }

    /**
     * There is no ad state to reset.
     */
    public static void reset() {
    }
}
