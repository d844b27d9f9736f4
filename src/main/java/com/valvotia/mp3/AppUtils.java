package com.valvotia.mp3;

import android.content.Context;
import android.content.res.Resources;

/** The app's name, which the screens share when no track is playing. */
public final class AppUtils {

    private AppUtils() {
    }

    static int getAppNameId(Context context) {
        return R.string.app_name;
    }

    /** The string with that id, or the app's label when the id names no string. */
    static String getAppName(Context context, int id) {
        try {
            return context.getString(id);
        } catch (Resources.NotFoundException e) {
            return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        }
    }
}
