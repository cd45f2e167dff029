/*
 * Robolectric tests that start the Audio31329 screen through AppStart.launch and drive it as a
 * user would: clicking rows, toolbar indicators and menu items, and long-pressing rows for their
 * context menu. The helpers find a row's view by adapter position, read its state icon, collect a
 * context menu's entries by title and take the text of the next started send intent. Clicks that
 * start or pause playback only show on the screen after AppStart.runServices has run the services,
 * so each such click is followed by that call. Each test opens its own screen, but the shuffle
 * test shows that the setting outlives a screen.
 */
package com.obmerel.ranatbasem;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The screen as the app starts it (AppStart.launch, with the real services): its toolbar, its rows,
 * the shuffle and repeat indicators, sharing and the rows' context menu.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    @Before
    public void giveTheTracksALength() {
        // Gives every data source a length of 2000 ms and no preparation delay, so the shadow
        // player can prepare whichever track a test plays.
        ShadowMediaPlayer.setMediaInfoProvider( source -> new ShadowMediaPlayer.MediaInfo( 2000, 0 ) );
    }

    private static Audio31329 open() {
        return AppStart.launch( Audio31329.class, new Intent( Intent.ACTION_MAIN ) ).get();
    }

    private static View row( Activity screen, int position ) {
        RecyclerView list = screen.findViewById( R.id.recycler );
        // Only rows that are laid out have a holder; for any other position this returns null and
        // reading itemView throws.
        return list.findViewHolderForAdapterPosition( position ).itemView;
    }

    private static CharSequence state( Activity screen, int position ) {
        View state = row( screen, position ).findViewById( R.id.item_state );
        // A hidden state icon counts as no state (null); a visible one is read by its content
        // description, such as "Playing" or "Paused".
        return state.getVisibility() == View.VISIBLE ? state.getContentDescription() : null;
    }

    /** Long-presses the row and returns its context menu's list. */
    private static ListView menu( Activity screen, int position ) {
        // performLongClick is true only when the press was handled, so this fails here rather than
        // reading an older dialog as the menu.
        assertTrue( row( screen, position ).performLongClick() );
        return ( (AlertDialog) ShadowDialog.getLatestDialog() ).getListView();
    }

    private static List<String> titles( ListView menu ) {
        List<String> titles = new ArrayList<>();
        for ( int i = 0; i < menu.getAdapter().getCount(); i++ ) {
            // Each adapter item's string form is the entry's title, which is what tests compare.
            titles.add( menu.getAdapter().getItem( i ).toString() );
        }
        return titles;
    }

    private static String sent( Activity screen ) {
        // getNextStartedActivity removes the intent it returns, so two shares in a row read two
        // different intents.
        Intent intent = shadowOf( screen ).getNextStartedActivity();
        assertEquals( Intent.ACTION_SEND, intent.getAction() );
        return intent.getStringExtra( Intent.EXTRA_TEXT );
    }

    /** Chooses Share in the row's context menu and returns the text sent. */
    private static String shareRow( Activity screen, int position ) {
        ListView menu = menu( screen, position );
        // The entry is clicked at the position its title has, so the test does not depend on the
        // menu's order.
        shadowOf( menu ).performItemClick( titles( menu ).indexOf( "Share" ) );
        return sent( screen );
    }

    @Test
    public void opensWithTitleRowsAndControlsThenShowsThePlayingRow() {
        Audio31329 screen = open();
        assertEquals( "Audio", ( (Toolbar) screen.findViewById( R.id.toolbar ) ).getTitle() );
        // The only screen listed is this one, so there is no parent to go up to.
        assertEquals( 0, screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP );
        // The toolbar's colour reaches the controls inflated from their stub in onCreate.
        assertEquals( 0xff1a237e, ( (ColorDrawable) screen.findViewById( R.id.music_controls ).getBackground() ).getColor() );

        String[] titles = { "Morning Tone", "Evening Chime", "Night Hum" };
        for ( int i = 0; i < titles.length; i++ ) {
            // Rows 0 to 2 follow the list's order, and none shows a state before anything plays.
            assertEquals( titles[i], ( (TextView) row( screen, i ).findViewById( R.id.item_title ) ).getText().toString() );
            assertEquals( null, state( screen, i ) );
        }

        row( screen, 1 ).performClick();
        // Runs the services so the play request reaches them and the screen hears back before the
        // title and row state are read.
        AppStart.runServices();
        assertEquals( "Evening Chime", ( (TextView) screen.findViewById( R.id.track_title ) ).getText().toString() );
        assertEquals( "Playing", state( screen, 1 ) );
        // Only the playing row shows a state; row 0 stays hidden.
        assertEquals( null, state( screen, 0 ) );

        screen.findViewById( R.id.pause ).performClick();
        AppStart.runServices();
        assertEquals( "Paused", state( screen, 1 ) );
    }

    @Test
    public void shuffleTogglesWithToastAndIsRememberedOnReopening() {
        // Each open() starts a new screen; the second click reports "off", which shows the first
        // screen's "on" was carried over.
        open().findViewById( R.id.indicator_shuffle ).performClick();
        assertEquals( "Shuffle is on", ShadowToast.getTextOfLatestToast() );

        open().findViewById( R.id.indicator_shuffle ).performClick();
        assertEquals( "Shuffle is off", ShadowToast.getTextOfLatestToast() );
    }

    @Test
    public void repeatCyclesWithToastsAndTheSubmenuSetsTheService() {
        Audio31329 screen = open();
        List<String> toasts = new ArrayList<>();
        for ( int i = 0; i < 3; i++ ) {
            screen.findViewById( R.id.indicator_repeat ).performClick();
            toasts.add( ShadowToast.getTextOfLatestToast() );
        }
        // Starting from off, three clicks go current song, all songs, then back to off.
        assertEquals( Arrays.asList( "Repeating the current song", "Repeating all songs", "Repeat is off" ), toasts );

        shadowOf( screen ).clickMenuItem( R.id.repeat_mode_all );
        // The submenu entry sets the mode on the service itself, read back through
        // AppStart.services.
        assertEquals( Playlist.RepeatMode.ALL_TRACKS, ( (AudioService) AppStart.services.get( AudioService.class ) ).getRepeatMode() );
    }

    @Test
    public void shareSendsTheAppTitleWhenNothingPlaysElseTheNowPlayingText() {
        Audio31329 screen = open();
        shadowOf( screen ).clickMenuItem( R.id.share );
        // With nothing playing, the shared text names the app title.
        assertEquals( "Listening to Audio", sent( screen ) );

        row( screen, 0 ).performClick();
        AppStart.runServices();
        shadowOf( screen ).clickMenuItem( R.id.share );
        assertEquals( "Listening to Morning Tone", sent( screen ) );
    }

    @Test
    public void sharedTrackTextNamesAlbumArtistAndGenreThatAreSet() {
        Audio31329 screen = open();
        AudioItem item = (AudioItem) ( (MusicAdapter) ( (RecyclerView) screen.findViewById( R.id.recycler ) ).getAdapter() ).getItem( 2 );
        // Parts that are null or empty are left out: with album null and artist "B", "Night Hum
        // (B, G)"; with all three empty, the parentheses go too.
        String[][] cases = {
                // album, artist, genre, text
                { "A", "B", "G", "Night Hum (A, B, G)" },
                { "A", null, "G", "Night Hum (A, G)" },
                { null, "B", "G", "Night Hum (B, G)" },
                { null, null, "G", "Night Hum (G)" },
                { "", "", "", "Night Hum" } };
        for ( String[] c : cases ) {
            item.album = c[0];
            item.artist = c[1];
            item.genre = c[2];
            // Each case edits the adapter's own item, so the next share reads the new fields.
            assertEquals( "Listening to " + c[3], shareRow( screen, 2 ) );
        }

        // A web link's address follows.
        item.uri = "http://127.0.0.1/night.mp3";
        assertEquals( "Listening to Night Hum http://127.0.0.1/night.mp3", shareRow( screen, 2 ) );
    }

    @Test
    public void longPressShowsTheContextMenuEntriesOfTheRow() {
        Audio31329 screen = open();
        List<String> entries = titles( menu( screen, 0 ) );
        // containsAll rather than equality: the menu may hold more entries than these.
        assertTrue( entries.toString(), entries.containsAll( Arrays.asList( "Track info", "Set as notification sound", "Set as alarm sound", "Share", "Play" ) ) );

        row( screen, 0 ).performClick();
        AppStart.runServices();
        entries = titles( menu( screen, 0 ) );
        // Once the row plays, the menu offers playback control in place of plain play.
        assertTrue( entries.toString(), entries.containsAll( Arrays.asList( "Pause", "Stop", "Restart" ) ) );

        // A web link is offered the download until its file is in the cache, then its deletion.
        AudioItem item = (AudioItem) ( (MusicAdapter) ( (RecyclerView) screen.findViewById( R.id.recycler ) ).getAdapter() ).getItem( 2 );
        item.uri = "http://127.0.0.1/night.mp3";
        item.trackType = AudioItem.TrackType.URL;
        // Entries 5 to 7 follow the five fixed entries listed above.
        assertEquals( Arrays.asList( "Stream", "Download and play", "Download" ), titles( menu( screen, 2 ) ).subList( 5, 8 ) );
        AudioCacheMap map = ( (AudioCacheService) AppStart.services.get( AudioCacheService.class ) ).cacheMap;
        map.setItemPath( item.uri, map.createPath( item.uri ) );
        // Giving the URL a cache path and marking it downloaded is what turns the download entries
        // into a single delete entry.
        map.setItemDownloaded( item.uri, true );
        assertEquals( Arrays.asList( "Stream", "Delete download" ), titles( menu( screen, 2 ) ).subList( 5, 7 ) );
    }

    @Test
    public void prevAndNextWithoutPlaylistShowTheError() throws Exception {
        // With a playlist file the list waits for the playlist manager, which has not answered yet.
        assertTrue( new File( RuntimeEnvironment.getApplication().getFilesDir(), "Audio31329_playlist.json" ).createNewFile() );
        // Only create() runs, without AppStart.launch, so the playlist manager never answers and
        // the list has no playlist.
        Audio31329 screen = Robolectric.buildActivity( Audio31329.class ).create().get();
        for ( int id : new int[] { R.id.prev, R.id.next } ) {
            // Clears earlier toasts, so the latest toast read belongs to this click.
            ShadowToast.reset();
            screen.findViewById( id ).performClick();
            assertEquals( "There is no playlist", ShadowToast.getTextOfLatestToast() );
        }
    }
}
