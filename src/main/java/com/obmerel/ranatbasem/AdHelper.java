package com.obmerel.ranatbasem;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this app: it loads no ad. The screens call it
 * where an ad would be placed or refreshed, and the ad's layout stays as the screen's layout has it.
 */
public final class AdHelper {

    private AdHelper() {
    }

    /**
     * Would load a content ad into adLayout. Loads nothing.
     */
    public static void loadContentAd( Activity activity, LinearLayout adLayout ) {
    }

    /**
     * Would refresh the loaded ads. Does nothing.
     */
    public static void refresh() {
    }
}
