package com.valvotia.mp3;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt: it loads no ad. The screens' content-ad
 * container is hidden so that it takes no room.
 */
public final class AdHelper {

    private AdHelper() {
    }

    static void loadContentAd(Activity activity, LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    static void refresh() {
    }
}
