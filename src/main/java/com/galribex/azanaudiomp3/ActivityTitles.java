package com.galribex.azanaudiomp3;

import android.content.Context;

/**
 * Titles of the app's activities. R.array.activity_000_titles holds them in the order of
 * R.array.activity_000_classes, so an activity's index in the one array gives its title in the
 * other.
 */
public final class ActivityTitles {

    private ActivityTitles() {
    }

    /**
     * An index outside the array (-1 when the activity was not found) gives the app's name.
     */
    public static String getTitle(Context context, int index) {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        if (index >= 0 && index < titles.length) {
            return titles[index];
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
