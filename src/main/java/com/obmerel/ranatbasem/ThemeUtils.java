package com.obmerel.ranatbasem;

import android.content.Context;
import android.content.res.TypedArray;

import java.util.Arrays;

/**
 * Reads colours and resource ids from the current theme, or from a theme overlay (such as the one
 * named by the toolbar_theme attribute) applied over it. -1 stands for a colour that is not set.
 */
public final class ThemeUtils {

    /**
     * The attributes obtainThemeAttributes reads. obtainStyledAttributes needs them in ascending
     * order, and the app's attribute ids are only known once aapt has run, so they are sorted here.
     */
    private static final int[] THEME_ATTRS;

    static {
        THEME_ATTRS = new int[] { android.R.attr.textColorPrimary, R.attr.colorPrimary, R.attr.colorAccent };
        Arrays.sort( THEME_ATTRS );
    }

    private ThemeUtils() {
    }

    /**
     * The colour the theme gives the attribute, or -1 when it gives none.
     */
    public static int resolveColor( Context context, int attr ) {
        TypedArray attributes = context.obtainStyledAttributes( new int[] { attr } );
        try {
            return attributes.getColor( 0, -1 );
        } finally {
            attributes.recycle();
        }
    }

    /**
     * The resource (a style, a colour, a drawable...) the theme's attribute refers to, or 0.
     */
    public static int resolveResourceId( Context context, int attr ) {
        TypedArray attributes = context.obtainStyledAttributes( new int[] { attr } );
        try {
            return attributes.getResourceId( 0, 0 );
        } finally {
            attributes.recycle();
        }
    }

    /**
     * The text, primary and accent colours of the theme overlay themeResId over the context's
     * theme, to read with getForegroundColor, getBackgroundColor and getAccentColor.
     */
    public static TypedArray obtainThemeAttributes( Context context, int themeResId ) {
        return context.obtainStyledAttributes( themeResId, THEME_ATTRS );
    }

    /**
     * The primary text colour, drawn over the overlay's background; -1 when not set.
     */
    public static int getForegroundColor( TypedArray attributes ) {
        return attributes.getColor( Arrays.binarySearch( THEME_ATTRS, android.R.attr.textColorPrimary ), -1 );
    }

    /**
     * The primary colour, which bars such as the toolbar are filled with; -1 when not set.
     */
    public static int getBackgroundColor( TypedArray attributes ) {
        return attributes.getColor( Arrays.binarySearch( THEME_ATTRS, R.attr.colorPrimary ), -1 );
    }

    /**
     * The accent colour, or fallback when not set.
     */
    public static int getAccentColor( TypedArray attributes, int fallback ) {
        return attributes.getColor( Arrays.binarySearch( THEME_ATTRS, R.attr.colorAccent ), fallback );
    }
}
