package com.obmerel.ranatbasem;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host, Robolectric: resolves the manifest's MAIN/LAUNCHER activity, takes it
 * through its lifecycle with the real services and prints what the screen shows. It does only the
 * host's part: it runs the services that the app starts and binds, and gives the host's MediaPlayer
 * a length for each data source (the device's stand-in). With -Dplay=N it then taps row N.
 * Run: mvn -q test -Dtest=AppStart [-Dplay=0]
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /** The running instances of the services that the app binds, by class. */
    static final Map<Class<?>, Service> services = new HashMap<>();

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider( source -> new ShadowMediaPlayer.MediaInfo( 2000, 0 ) );
        Intent main = new Intent( Intent.ACTION_MAIN ).addCategory( Intent.CATEGORY_LAUNCHER ).setPackage( app.getPackageName() );
        ResolveInfo launcher = app.getPackageManager().resolveActivity( main, 0 );
        Activity screen = launch( Class.forName( launcher.activityInfo.name ).asSubclass( Activity.class ), main ).get();
        print( screen );

        String play = System.getProperty( "play" );
        if ( play != null ) {
            RecyclerView list = screen.findViewById( R.id.recycler );
            list.findViewHolderForAdapterPosition( Integer.parseInt( play ) ).itemView.performClick();
            runServices();
            ShadowLooper.idleMainLooper( 500, java.util.concurrent.TimeUnit.MILLISECONDS );
            System.out.println( "-- after tapping row " + play );
            print( screen );
        }
    }

    /** Opens the screen as open() does, then runs the services it started. */
    static <T extends Activity> ActivityController<T> launch( Class<T> activityClass, Intent intent ) {
        ActivityController<T> screen = open( activityClass, intent );
        runServices();
        return screen;
    }

    /**
     * Gives the test a fresh host (reset), binds the real AudioService and AudioCacheService, then
     * creates, starts and resumes the screen; the services it started wait for runServices().
     */
    static <T extends Activity> ActivityController<T> open( Class<T> activityClass, Intent intent ) {
        Application app = RuntimeEnvironment.getApplication();
        reset();
        // The device's external storage, where the cache keeps its files, is mounted.
        ShadowEnvironment.setExternalStorageState( Environment.MEDIA_MOUNTED );
        // The screen binds the audio service with several actions, and the cache with a plain intent.
        Service audio = Robolectric.buildService( AudioService.class ).create().get();
        Service cache = Robolectric.buildService( AudioCacheService.class ).create().get();
        services.put( AudioService.class, audio );
        services.put( AudioCacheService.class, cache );
        ComponentName cacheName = new ComponentName( app, AudioCacheService.class );
        shadowOf( app ).setComponentNameAndServiceForBindService( new ComponentName( app, AudioService.class ), audio.onBind( intent ) );
        shadowOf( app ).setComponentNameAndServiceForBindServiceForIntent( new Intent().setComponent( cacheName ), cacheName, cache.onBind( intent ) );
        ActivityController<T> screen = Robolectric.buildActivity( activityClass, intent ).setup();
        shadowOf( app.getMainLooper() ).idle();
        return screen;
    }

    /**
     * Forgets the services of the last test and starts a fresh LocalBroadcastManager: Robolectric
     * does not reset the support library's singleton between tests, so the receivers of earlier
     * tests' screens would otherwise hear later broadcasts.
     */
    static void reset() {
        services.clear();
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField( "mInstance" );
            instance.setAccessible( true );
            instance.set( null, null );
        } catch ( ReflectiveOperationException e ) {
            throw new IllegalStateException( e );
        }
    }

    /** Delivers every intent started so far, as runService does. */
    static void runServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        shadowOf( app.getMainLooper() ).idle();
        while ( ( intent = shadowOf( app ).getNextStartedService() ) != null ) {
            runService( intent );
        }
    }

    /** Delivers one started intent: to a bound service, or to a new IntentService; then runs the main looper. */
    static void runService( Intent intent ) {
        try {
            Class<?> serviceClass = Class.forName( intent.getComponent().getClassName() );
            // The host lists binds among the started services; the cache is bound with no action.
            if ( services.containsKey( serviceClass ) && intent.getAction() != null ) {
                services.get( serviceClass ).onStartCommand( intent, 0, 1 );
            } else if ( IntentService.class.isAssignableFrom( serviceClass ) ) {
                Robolectric.buildIntentService( serviceClass.asSubclass( IntentService.class ), intent ).create().handleIntent();
            }
        } catch ( ClassNotFoundException e ) {
            throw new IllegalStateException( e );
        }
        shadowOf( RuntimeEnvironment.getApplication().getMainLooper() ).idle();
    }

    static void print( Activity screen ) {
        System.out.println( "title: " + screen.getTitle() );
        print( screen.getWindow().getDecorView(), "" );
    }

    private static void print( View view, String indent ) {
        if ( view.getVisibility() != View.VISIBLE ) {
            return;
        }
        String name = view.getId() > 0 ? view.getResources().getResourceEntryName( view.getId() ) : "";
        if ( view instanceof TextView && ( (TextView) view ).getText().length() > 0 ) {
            System.out.println( indent + name + " \"" + ( (TextView) view ).getText() + "\"" );
        } else if ( view instanceof SeekBar ) {
            SeekBar bar = (SeekBar) view;
            System.out.println( indent + name + " " + bar.getProgress() + "/" + bar.getMax() + ( bar.isEnabled() ? "" : " disabled" ) );
        } else if ( view instanceof ImageView && view.getId() > 0 ) {
            CharSequence description = view.getContentDescription();
            System.out.println( indent + "[" + name + ( description != null ? ": " + description : "" ) + "]" );
        } else if ( view instanceof RecyclerView ) {
            System.out.println( indent + name + ":" );
        }
        if ( view instanceof ViewGroup ) {
            for ( int i = 0; i < ( (ViewGroup) view ).getChildCount(); i++ ) {
                print( ( (ViewGroup) view ).getChildAt( i ), view instanceof RecyclerView ? indent + "  " : indent );
            }
        }
    }
}
