package com.obmerel.ranatbasem;

import android.content.Context;

/**
 * Titles of the app's screens, by their index in the activity_000_classes array.
 */
public final class ActivityTitles {

    private ActivityTitles() {
    }

    /**
     * The <name>_activity_title string of entry index of activity_000_classes, or the app's name
     * for -1 (a screen that is not listed).
     */
    public static String getTitle( Context context, int index ) {
        if ( index == -1 ) {
            return context.getString( R.string.app_name );
        }

        String className = context.getResources().getStringArray( R.array.activity_000_classes )[index];
        int titleId = context.getResources().getIdentifier( className + "_activity_title", "string", context.getPackageName() );
        return titleId != 0 ? context.getString( titleId ) : context.getString( R.string.app_name );
    }
}
