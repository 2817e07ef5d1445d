/*
 * STAND-IN: the ad network's place. No ad SDK can be had here (none is evidenced), so this shows no
 * ad: loadContentAd leaves the slot empty and refresh does nothing.
 */
package com.lornero.bubalububalububalu;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdHelper {
    private AdHelper() { }

    /** The slot (R.id.contentAdLayout, may be null) stays empty. */
    public static void loadContentAd(Activity activity, LinearLayout slot) {
    }

    public static void refresh() {
    }
}
