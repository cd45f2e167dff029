package com.obmerel.ranatbasem;

import android.app.Activity;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate sets the screen's layout through setContentView() and, when
 * the toolbar is enabled, makes the layout's Toolbar (id toolbar) the action bar. Once the screen's
 * own onCreate has finished, onToolbarSwatchReady hands it the toolbar theme's colours.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen has a parent screen it can go up to.
     */
    public static class ParentNavigator {

        /**
         * True when the activity's getParentClassNamesArray names a screen other than the
         * activity itself. Entries are class names relative to the package, as in
         * activity_000_classes. The navigation style names how the app moves between screens; this
         * app has one style, so it does not change the answer.
         */
        public boolean canReachParent( Activity activity, String navigationStyle ) {
            if ( !( activity instanceof AndromoActivity ) ) {
                return false;
            }

            String[] parentClassNames = ( (AndromoActivity) activity ).getParentClassNamesArray();
            if ( parentClassNames != null ) {
                String activityName = activity.getClass().getName();
                String activityNamePrefix = activity.getPackageName() + ".";
                for ( String className : parentClassNames ) {
                    if ( className != null && className.length() > 0 && !activityName.equals( activityNamePrefix + className ) ) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        setContentView();

        if ( isToolbarEnabled() ) {
            Toolbar toolbar = (Toolbar) findViewById( R.id.toolbar );
            if ( toolbar != null ) {
                setSupportActionBar( toolbar );

                // The up arrow is offered only when there is a parent to go to.
                ActionBar actionBar = getSupportActionBar();
                if ( actionBar != null ) {
                    actionBar.setDisplayHomeAsUpEnabled( isParentReachable() );
                }
            }
        }
    }

    /**
     * Runs after the subclass's onCreate, so the screen's views, including any it inflates from
     * stubs there, exist when the swatch is handed over. The first colour is the toolbar's own
     * (colorPrimary under toolbar_theme), the second the colour drawn on it (the toolbar theme's
     * textColorPrimary); -1 stands for a colour that is not set.
     */
    @Override
    protected void onPostCreate( Bundle savedInstanceState ) {
        super.onPostCreate( savedInstanceState );

        if ( isToolbarEnabled() ) {
            int toolbarColor = -1;
            int textColor = -1;
            int toolbarTheme = ThemeUtils.resolveResourceId( this, R.attr.toolbar_theme );
            if ( toolbarTheme != 0 ) {
                TypedArray attributes = ThemeUtils.obtainThemeAttributes( this, toolbarTheme );
                toolbarColor = ThemeUtils.getBackgroundColor( attributes );
                textColor = ThemeUtils.getForegroundColor( attributes );
                attributes.recycle();
            }
            onToolbarSwatchReady( toolbarColor, textColor );
        }
    }

    /**
     * Up goes back to the screen below, which is the parent when the up arrow is shown.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        if ( item.getItemId() == android.R.id.home ) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected( item );
    }

    /**
     * Ends a screen's onCreateOptionsMenu once it has inflated its items: the menu is shown when
     * showMenu is true.
     */
    protected boolean onCreateOptionsMenu( MenuInflater inflater, Menu menu, boolean showMenu ) {
        return super.onCreateOptionsMenu( menu ) && showMenu;
    }

    /**
     * Sets the title the toolbar shows.
     */
    public void setToolbarTitle( int titleId ) {
        setTitle( titleId );
    }

    /**
     * Called when a delayed ad would load. No ad service is built in (see AdHelper), so this does
     * nothing here; screens reload their ad stand-in from it.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Sets the screen's layout with setContentView(int).
     */
    protected abstract void setContentView();

    /**
     * Whether the layout has a Toolbar (id toolbar) to use as the action bar.
     */
    protected abstract boolean isToolbarEnabled();

    /**
     * Whether the up arrow is shown.
     */
    protected abstract boolean isParentReachable();

    /**
     * The class names (relative to the package) of the screens that can be this one's parent.
     */
    public abstract String[] getParentClassNamesArray();

    /**
     * Called from onPostCreate with the toolbar's colour and the colour drawn on it, -1 where not
     * set.
     */
    protected abstract void onToolbarSwatchReady( int toolbarColor, int textColor );

    /**
     * Whether this screen shows one item of a list rather than a list.
     */
    protected abstract boolean isDetailActivity();

    /**
     * Whether the screen sets the window colours itself.
     */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * The screen's type and title for analytics. No analytics service is built in, so nothing
     * reads them beyond the screen itself.
     */
    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();
}
