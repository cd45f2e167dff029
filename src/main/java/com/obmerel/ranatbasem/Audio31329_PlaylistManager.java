package com.obmerel.ranatbasem;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.obmerel.ranatbasem.Playlist.PlaylistExpander;
import com.obmerel.ranatbasem.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * {@link IntentService} to manage playlists, such as reading a playlist from a file,
 * expanding a playlist from Android resources, or writing a playlist to a file.
 */
public class Audio31329_PlaylistManager extends IntentService {

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms. The L suffixes keep the arithmetic in long. This
     * default applies only when a LOAD intent has no max-age extra.
     */
    private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 24L * 60L * 60L * 1000L; // 1 day

    // Name of the shared preferences that hold the status of this manager
    private static final String PREFERENCES_NAME =
            "com.obmerel.ranatbasem.Audio31329.PlaylistManager";

    // LOAD action for reading a playlist from a file
    private static final String AUDIO_31329_PLAYLISTMANAGER_ACTION_LOAD =
            "com.obmerel.ranatbasem.Audio31329.PlaylistManager.action.LOAD";

    // EXPAND action for building a playlist from Android resources
    private static final String AUDIO_31329_PLAYLISTMANAGER_ACTION_EXPAND =
            "com.obmerel.ranatbasem.Audio31329.PlaylistManager.action.EXPAND";

    // SAVE action for saving a playlist to a file
    private static final String AUDIO_31329_PLAYLISTMANAGER_ACTION_SAVE =
            "com.obmerel.ranatbasem.Audio31329.PlaylistManager.action.SAVE";

    // CANCEL action for asking the current load, expand, or save request to stop
    // For example, it can stop loading or expanding a playlist, or saving a playlist to a file
    private static final String AUDIO_31329_PLAYLISTMANAGER_ACTION_CANCEL =
            "com.obmerel.ranatbasem.Audio31329.PlaylistManager.action.CANCEL";

    // Broadcast to indicate a playlist was saved to a file
    private static final String AUDIO_31329_PLAYLISTMANAGER_BROADCAST_PLAYLIST_SAVED =
            "com.obmerel.ranatbasem.Audio31329.PlaylistManager.broadcast.PLAYLIST_SAVED";

    // Broadcast to indicate a playlist was loaded from a file
    private static final String AUDIO_31329_PLAYLISTMANAGER_BROADCAST_PLAYLIST_LOADED =
            "com.obmerel.ranatbasem.Audio31329.PlaylistManager.broadcast.PLAYLIST_LOADED";

    // Broadcast to indicate a playlist was not loaded from a file
    private static final String AUDIO_31329_PLAYLISTMANAGER_BROADCAST_PLAYLIST_NOT_LOADED =
            "com.obmerel.ranatbasem.Audio31329.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    // Broadcast to indicate a playlist was expanded
    private static final String AUDIO_31329_PLAYLISTMANAGER_BROADCAST_PLAYLIST_EXPANDED =
            "com.obmerel.ranatbasem.Audio31329.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    // Broadcast to indicate we encountered an error
    private static final String AUDIO_31329_PLAYLISTMANAGER_BROADCAST_ERROR =
            "com.obmerel.ranatbasem.Audio31329.PlaylistManager.broadcast.ERROR";

    // Name for the extra string to store and retrieve the file name
    private static final String AUDIO_31329_PLAYLISTMANAGER_EXTRA_FILENAME =
            "com.obmerel.ranatbasem.PlaylistManager.extra.FILENAME";

    // Name for the extra string to store and retrieve the playlist ID
    private static final String AUDIO_31329_PLAYLISTMANAGER_EXTRA_PLAYLIST_ID =
            "com.obmerel.ranatbasem.PlaylistManager.extra.PLAYLIST_ID";

    // Name for the extra string to store and retrieve the playlist status
    private static final String AUDIO_31329_PLAYLISTMANAGER_EXTRA_STATUS =
            "com.obmerel.ranatbasem.PlaylistManager.extra.STATUS";

    // Name for the extra long to store and retrieve the maximum age, in milliseconds, allowed for a loaded playlist
    private static final String AUDIO_31329_PLAYLISTMANAGER_EXTRA_MAX_AGE_MILLISECS =
            "com.obmerel.ranatbasem.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Name for the extra boolean to store and retrieve a value that indicates we should save
    // the playlist to a file after expanding it
    private static final String AUDIO_31329_PLAYLISTMANAGER_EXTRA_SAVE_AFTER_EXPANDING =
            "com.obmerel.ranatbasem.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Name for the extra resource ID of the string array with the track files
    private static final String AUDIO_31329_PLAYLISTMANAGER_EXTRA_FILES_RES_ID =
            "com.obmerel.ranatbasem.PlaylistManager.extra.FILES_RES_ID";

    // Name for the extra resource ID of the string array with the track titles
    private static final String AUDIO_31329_PLAYLISTMANAGER_EXTRA_TITLES_RES_ID =
            "com.obmerel.ranatbasem.PlaylistManager.extra.TITLES_RES_ID";

    // Name for the extra resource ID of the string array with the track descriptions
    private static final String AUDIO_31329_PLAYLISTMANAGER_EXTRA_DESCRIPTIONS_RES_ID =
            "com.obmerel.ranatbasem.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    // Name for the extra resource ID of the string array with the track types
    private static final String AUDIO_31329_PLAYLISTMANAGER_EXTRA_TRACK_TYPES_RES_ID =
            "com.obmerel.ranatbasem.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // The current playlist loaded into memory
    private static Playlist currentPlaylist = null;

    // A reference to the actor that loads a playlist
    private volatile PlaylistLoader loader = null;

    // A reference to the actor that expands a playlist by
    // building its tracks from various Android resources
    private volatile PlaylistExpander expander = null;

    // A flag to indicate this service was stopped by an application call
    private volatile boolean cancelled = false;

    // Manager that broadcasts messages
    private LocalBroadcastManager broadcastManager = null;

    // The latest status of the currently requested loading, expanding, or saving playlist operation
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * IntentService uses this name for its single worker thread, which runs every onHandleIntent
     * call in turn.
     */
    public Audio31329_PlaylistManager() {
        super("Audio31329_PlaylistManager");
    }

    /**
     * Convenience function to create an intent for loading one of the playlists, from a playlist
     * file, with a specified filename.
     * @param playlistFilename The filename of the playlist to use.
     * @return An intent.
     */
    static Intent createLoadIntent(Context context, final String playlistFilename) {
        // An explicit intent aimed at this class. The data URI is null because the request is
        // carried entirely in extras.
        Intent result = new Intent(AUDIO_31329_PLAYLISTMANAGER_ACTION_LOAD, null,
                context, Audio31329_PlaylistManager.class);
        result.putExtra(AUDIO_31329_PLAYLISTMANAGER_EXTRA_FILENAME, playlistFilename);
        // Zero overrides the one-day default, so loads started through this intent accept a
        // playlist of any age.
        result.putExtra(AUDIO_31329_PLAYLISTMANAGER_EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /**
     * Loads the specified playlist
     * @param filename The filename of the playlist file
     * @param maxAgeMillisecs The maximum age, in milliseconds, of the loaded playlist. An older
     *                        playlist is stale and is not returned. Zero or less accepts any age.
     * @return If successful then a playlist, else null.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist result = null;
        // Kept in a volatile field so onStartCommand and onDestroy, on the main thread, can mark
        // this load CANCELLED while it runs on the worker thread.
        loader = new PlaylistLoader();
        if (loader != null) {

            try {
                // Taken before load() runs. If loadedAtMillis ends up later than this, elapsed is
                // negative and the playlist is rejected, unless the max age is zero or less.
                final long untilTimeMillisecs = System.currentTimeMillis();
                loader.load(this, filename);

                // Check for cancellations
                if ((!loader.isCancelled()) &&
                        (loader.state == PlaylistLoader.LoaderState.COMPLETE)) {
                    // Make sure the load is fresh
                    final long elapsedTimeMillisecs =
                            (untilTimeMillisecs - loader.loadedAtMillis);
                    // Freshness rule: with maxAge 86,400,000, a playlist loaded 90,000,000 ms
                    // earlier is STALE, while one loaded 3,600,000 ms earlier is FRESH.
                    if ((maxAgeMillisecs <= 0) ||
                            ((elapsedTimeMillisecs >= 0) &&
                                    (elapsedTimeMillisecs <= maxAgeMillisecs))) {
                        result = new Playlist(loader, this);
                        setStatus(PlaylistStatus.FRESH);

                        // Tell the AudioService about this new Playlist
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file sets NOT_FOUND without a stack trace. onHandleIntent then
                // broadcasts PLAYLIST_NOT_LOADED carrying this status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Returns the prefix used by the actions of this class.
     * @return The prefix.
     */
    public static String getPrefix() {
        // Everything before "action", dot included:
        // "com.obmerel.ranatbasem.Audio31329.PlaylistManager.". The extra names use a different
        // prefix and do not start with it.
        return AUDIO_31329_PLAYLISTMANAGER_ACTION_LOAD.substring(
            0, AUDIO_31329_PLAYLISTMANAGER_ACTION_LOAD.indexOf("action"));
    }

    /**
     * Returns the load status of the playlist currently loading or expanding, or the latest loaded playlist.
     * @param context The context whose preferences are read.
     * @return The load status, or UNKNOWN
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        // The status lives in shared preferences, so any component with a context can read it
        // without a service instance. Because preferences persist, the last status written
        // survives the service and the process.
        final SharedPreferences sharedPref =
                context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            if (sharedPref.contains("STATUS")) {
                // Only names written by putStatusPref are expected here. Enum valueOf throws
                // IllegalArgumentException for any other string.
                result = PlaylistStatus.valueOf(
                        sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    /**
     * Sets the current playlist
     * @param playlist The new playlist
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        // Replaces the shared playlist without changing the status or sending a broadcast.
        currentPlaylist = playlist;
    }

    /**
     * Saves the specified playlist using the specified filename.
     * @param playlist The playlist to save
     * @param filename The filename to use
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist, or a null or empty filename, skips the file and reports ERROR_SAVING.
        // The error broadcast omits a null filename.
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the loader field, so a CANCEL during a save marks the save loader
            // CANCELLED.
            loader = new PlaylistLoader(playlist);
            if (loader != null) {

                // Save to the specified filename
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sets the current status of this manager
     * @param status The new status.
     */
    private void setStatus(final PlaylistStatus status) {
        // The volatile field is what onDestroy and broadcastError read. The preference is what
        // readStatus reads.
        this.status = status;
        putStatusPref("STATUS", status);
    }

    /**
     * Broadcasts that a playlist was saved with the specified filename <i>filename</i>.
     * @param filename The filename
     */
    private void broadcastPlaylistSaved(final String filename) {
        Intent result = new Intent();
        result.setAction(AUDIO_31329_PLAYLISTMANAGER_BROADCAST_PLAYLIST_SAVED);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AUDIO_31329_PLAYLISTMANAGER_EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(result);
    }

    /**
     * Adds the specified status <i>status</i> to this Manager's preferences.
     * @param key The preference key to use
     * @param status The status to save
     */
    private void putStatusPref(String key, final PlaylistStatus status) {
        final SharedPreferences sharedPref =
                getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so readStatus sees the new value as soon as
                // setStatus returns. It blocks, but it is reached only from the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast error messages
     * @param filename The filename that caused the error, or null
     * @param playlistId The playlist ID that caused the error, or null
     */
    private void broadcastError(String filename, String playlistId) {
        Intent result = new Intent();
        result.setAction(AUDIO_31329_PLAYLISTMANAGER_BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // The error carries whatever status is current, so every caller sets the status before
        // calling this.
        result.putExtra(AUDIO_31329_PLAYLISTMANAGER_EXTRA_STATUS, status.name());
        if (filename != null) {
            result.putExtra(AUDIO_31329_PLAYLISTMANAGER_EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            result.putExtra(AUDIO_31329_PLAYLISTMANAGER_EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(result);
    }

    /**
     * Returns the most recently loaded, or expanded, playlist.
     * @return The current playlist, or null
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns whether or not the current playlist is being expanded from Android resources.
     * @param context The context whose preferences are read.
     * @return true if it is being expanded, or false otherwise.
     */
    static boolean isExpanding(ContextWrapper context) {
        // Based on the persisted status, so it reflects the last status written, not necessarily
        // work in progress.
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns whether or not the current playlist is being loaded or expanded.
     * @param context The context whose preferences are read.
     * @return true if it is being loaded or expanded, or false otherwise.
     */
    static boolean isLoading(ContextWrapper context) {
        // EXPANDING counts as loading because an expansion replaces the current playlist.
        final PlaylistStatus currentStatus = readStatus(context);
        return ((currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING));
    }

    /**
     * Returns whether or not the current playlist is being saved or expanded.
     * @param context The context whose preferences are read.
     * @return true if it is being saved or expanded, or false otherwise.
     */
    static boolean isSaving(ContextWrapper context) {
        // EXPANDING counts as saving because an expansion may end with a save.
        final PlaylistStatus currentStatus = readStatus(context);
        return ((currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING));
    }

    /**
     * Called when this service is created for the first time
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses this manager. onHandleIntent runs only after onCreate, so it
        // is set by then.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels any loading or expanding that is still in progress.
     */
    @Override
    public void onDestroy() {
        // Set the loader state to cancelled
        if ((status != PlaylistStatus.SAVING) && (loader != null)) {
            // The outer test leaves a running save alone, although savePlaylist also uses the
            // loader field. Only an ACTIVE or PENDING load is marked CANCELLED.
            if ((loader.state == PlaylistLoader.LoaderState.ACTIVE) ||
                    (loader.state == PlaylistLoader.LoaderState.PENDING)) {
                loader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // Only an expander still ACTIVE or PENDING is cancelled. A finished one is left as it is.
        if ((expander != null) &&
                ((expander.state == PlaylistExpander.ExpanderState.ACTIVE) ||
                (expander.state == PlaylistExpander.ExpanderState.PENDING))) {
            expander.cancel();
        }

        // Called after the cancel flags are set, so work still running on the worker thread can
        // see them.
        super.onDestroy();
    }

    /**
     * Supports all Playlist operations.
     * @param intent The incoming intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (AUDIO_31329_PLAYLISTMANAGER_ACTION_LOAD.equals(action)) {
                // Do the load here
                setStatus(PlaylistStatus.LOADING);

                // Load the playlist using the filename
                String filename = intent.getStringExtra(AUDIO_31329_PLAYLISTMANAGER_EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(
                        AUDIO_31329_PLAYLISTMANAGER_EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
                // A missing or empty filename ends in ERROR_LOADING without trying to load.
                if ((filename != null) && (!"".equals(filename))) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked after the load, so even a loaded playlist is
                    // discarded as CANCELLED_LOADING and currentPlaylist keeps its old value.
                    if (cancelled || ((loader != null) && loader.isCancelled())
                            || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // Successful load
                        if (playlist != null) {
                            // Broadcast
                            Intent result = new Intent();
                            result.setAction(
                                    AUDIO_31329_PLAYLISTMANAGER_BROADCAST_PLAYLIST_LOADED);
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            // Static, so the playlist outlives this service instance and stays
                            // available through getCurrentPlaylist.
                            currentPlaylist = playlist;
                            result.putExtra(
                                    AUDIO_31329_PLAYLISTMANAGER_EXTRA_FILENAME, filename);
                            result.putExtra(
                                    AUDIO_31329_PLAYLISTMANAGER_EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(result);
                        }
                    } else {
                        // Unsuccessful load
                        Intent result = new Intent();
                        result.setAction(
                                AUDIO_31329_PLAYLISTMANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        result.putExtra(
                                AUDIO_31329_PLAYLISTMANAGER_EXTRA_STATUS, status.name());
                        result.putExtra(
                                AUDIO_31329_PLAYLISTMANAGER_EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(result);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (AUDIO_31329_PLAYLISTMANAGER_ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always starts from the current playlist. With none, the request ends
                // in ERROR_EXPANDING with a null playlist ID.
                Playlist oldPlaylist = currentPlaylist;
                String oldPlaylistId = null;
                if (oldPlaylist != null) {
                    oldPlaylistId = oldPlaylist.id;
                    Playlist newPlaylist = null;
                    // Each resource ID defaults to 0 when its extra is missing. getStringArray
                    // throws Resources.NotFoundException for an ID with no string array.
                    final int filesResourceId =
                            intent.getIntExtra(
                                    AUDIO_31329_PLAYLISTMANAGER_EXTRA_FILES_RES_ID, 0);
                    final int titlesResourceId =
                            intent.getIntExtra(
                                    AUDIO_31329_PLAYLISTMANAGER_EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResourceId =
                            intent.getIntExtra(
                                    AUDIO_31329_PLAYLISTMANAGER_EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResourceId =
                            intent.getIntExtra(
                                    AUDIO_31329_PLAYLISTMANAGER_EXTRA_TRACK_TYPES_RES_ID, 0);
                    // The playlist may be saved after expanding it
                    String filename = intent.getStringExtra(
                            AUDIO_31329_PLAYLISTMANAGER_EXTRA_FILENAME);
                    // A null filename still passes this test. savePlaylist then sets ERROR_SAVING
                    // and broadcasts an error.
                    final boolean saveAfterExpanding =
                            ((!"".equals(filename)) && intent.getBooleanExtra(
                                    AUDIO_31329_PLAYLISTMANAGER_EXTRA_SAVE_AFTER_EXPANDING,
                                    false));

                    // Expand the playlist
                    if (cancelled) {
                        // A cancel received before this point ends the request without reading any
                        // resources.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                    } else {
                        if (oldPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The expanded playlist keeps the ID and folder of the old one,
                                // and lines below copy over its name, description, category and
                                // mode.
                                expander = new PlaylistExpander(oldPlaylist.id, oldPlaylist.folder);
                                if (expander != null) {
                                    String[] files = resources.getStringArray(filesResourceId);
                                    String[] titles = resources.getStringArray(titlesResourceId);
                                    String[] descriptions =
                                            resources.getStringArray(descriptionsResourceId);
                                    String[] trackTypes =
                                            resources.getStringArray(trackTypesResourceId);
                                    expander.name = oldPlaylist.name;
                                    expander.description = oldPlaylist.description;
                                    expander.category = oldPlaylist.category;
                                    expander.mode = oldPlaylist.mode;
                                    newPlaylist = expander
                                            .withResources(files, titles, descriptions, trackTypes)
                                            .build();
                                }
                            }
                        }
                    }

                    // Checked after build, so a finished expansion is still discarded on cancel
                    // and currentPlaylist keeps the old playlist.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Tell the AudioService about the playlist that was expanded
                        AudioService.onPlaylistExpanded(newPlaylist);

                        if (newPlaylist != null) {
                            // Broadcast
                            Intent result = new Intent();
                            result.setAction(
                                    AUDIO_31329_PLAYLISTMANAGER_BROADCAST_PLAYLIST_EXPANDED);
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            // Assigned before sendBroadcast, so a receiver calling
                            // getCurrentPlaylist gets the expanded playlist.
                            currentPlaylist = newPlaylist;
                            result.putExtra(
                                    AUDIO_31329_PLAYLISTMANAGER_EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(result);
                        }
                        // Runs on the same worker thread after the EXPANDED broadcast. The status
                        // moves EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            // Save the expanded playlist to the file with the specified filename
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                }
            } else if (AUDIO_31329_PLAYLISTMANAGER_ACTION_SAVE.equals(action)) {
                // Set here even though savePlaylist sets SAVING again only when its arguments are
                // valid.
                setStatus(PlaylistStatus.SAVING);
                final String filename =
                        intent.getStringExtra(AUDIO_31329_PLAYLISTMANAGER_EXTRA_FILENAME);
                // Saves whatever playlist is current. With none, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (AUDIO_31329_PLAYLISTMANAGER_ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Handles the cancel request before the intent is queued.
     * @param intent The incoming intent
     * @return The value returned by the superclass
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread when the intent arrives, before it is queued. A CANCEL
        // therefore takes effect while the worker thread is still busy with an earlier request.
        if (intent != null) {
            final String action = intent.getAction();
            // stopSelf() without a start ID stops the service, and onDestroy then marks any ACTIVE
            // or PENDING work as cancelled.
            if (AUDIO_31329_PLAYLISTMANAGER_ACTION_CANCEL.equals(action)) {
                // If we have received a cancel signal then set the cancelled flag
                cancelled = true;
                // The state is set directly, with no state check, so even a finished or saving
                // loader becomes CANCELLED.
                if (loader != null) {
                    // Make sure the loader stops early
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    // Make sure the expander stops early
                    expander.cancel();
                }

                // Stop this service
                stopSelf();
            }
        }
        // The CANCEL intent is still queued, and onHandleIntent then does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
