/*
 * Runs playlist work on the IntentService's queued worker thread for three request types. A load
 * reads a saved playlist file, with an optional age limit. An expand rebuilds the cached playlist
 * with tracks from four string-array resources and can save the result afterwards. A save writes
 * the cached playlist to a file. Each step records a PlaylistStatus both in a field and in
 * SharedPreferences, so other components can poll it through the static helpers, and outcomes go
 * out as local broadcasts. The static lastPlaylist links the steps: a load or expand fills it, and
 * an expand or save reads it.
 */
package com.mivorio.dev712667.app858675;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service that loads, expands and saves playlists and keeps the last
 * playlist in a static cache. Expanding builds a full playlist from string-array
 * resources holding the files, titles, descriptions and track types.
 */
public class Audio432704_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives any single service instance and is shared with the static accessors.
     * A successful load or expand replaces it, an expand takes it as input and a save writes it
     * out.
     */
    private static Playlist lastPlaylist;

    /**
     * The SharedPreferences file that holds the status name, so readStatus can answer from any
     * context while the service is not running.
     */
    private static final String PREFS_NAME = "com.mivorio.dev712667.app858675.Audio432704.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    private static final String PACKAGE_PREFIX = "com.mivorio.dev712667.app858675.Audio432704.PlaylistManager";

    private static final String ACTION_LOAD_PLAYLIST = PACKAGE_PREFIX + ".action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = PACKAGE_PREFIX + ".action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = PACKAGE_PREFIX + ".action.SAVE";
    private static final String ACTION_CANCEL = PACKAGE_PREFIX + ".action.CANCEL";

    /**
     * Extras use this prefix, not PACKAGE_PREFIX, so senders and receivers must build extra keys
     * from these constants.
     */
    private static final String PREFIX = "com.mivorio.dev712667.app858675.PlaylistManager";
    private static final String EXTRA_FILENAME = PREFIX + ".extra.FILENAME";
    private static final String EXTRA_MAX_AGE = PREFIX + ".extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = PREFIX + ".extra.STATUS";
    private static final String EXTRA_FILES_RESID = PREFIX + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RESID = PREFIX + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RESID = PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RESID = PREFIX + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + ".extra.PLAYLIST_ID";

    /**
     * Default age limit for load intents that carry no EXTRA_MAX_AGE; createLoadIntent always sets
     * it to 0.
     */
    private static final long ONE_DAY_MILLIS = 24 * 60 * 60 * 1000;

    private LocalBroadcastManager broadcaster;
    /**
     * These fields are written by onStartCommand on the main thread and read by onHandleIntent on
     * the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader of a load or of a save; onDestroy and cancel requests act on whichever was
     * stored last.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio432704_PlaylistManager() {
        super("Audio432704_PlaylistManager");
    }

    /**
     * Broadcast actions are this prefix followed by "broadcast.PLAYLIST_LOADED", "broadcast.ERROR"
     * and so on, so receivers can build their filters from it.
     */
    public static String getActionPrefix() {
        return PACKAGE_PREFIX + ".";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A save also stores its loader here, so the loader is left alone while the status is
        // SAVING and a save in progress is not marked cancelled.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Cancel is handled here because onStartCommand runs as each intent arrives, whereas
        // onHandleIntent would see the cancel only after the current job finishes.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        // The cancel intent is still handed to the superclass and queued; onHandleIntent does
        // nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * These checks read the persisted status, so they report the last recorded state until
     * setStatus writes a new one, even when the service is not running.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus curStatus = readStatus(context);
        return ((curStatus == PlaylistStatus.SAVING) || (curStatus == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus curStatus = readStatus(context);
        return ((curStatus == PlaylistStatus.LOADING) || (curStatus == PlaylistStatus.EXPANDING));
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio432704_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 fails the maxAgeMillis > 0 test in loadPlaylist, so a playlist of any age
        // is accepted.
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when no status has ever been stored; setStatus always stores an enum name(),
     * which valueOf maps back to the constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus curStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PREFS_STATUS)) {
            curStatus = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return curStatus;
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        Playlist result = null;

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE, ONE_DAY_MILLIS);
                if ((filename != null) && !"".equals(filename)) {
                    result = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked first because a cancelled load also yields a null
                    // result and would otherwise be reported as PLAYLIST_NOT_LOADED.
                    if (cancelled
                            || ((loader != null) && loader.isCancelled())
                            || ((expander != null) && expander.isCancelled())) {
                        // loading was cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (result == null) {
                        // broadcast cancel or error, client should be able to see if its the expected filename
                        Intent resultIntent = new Intent();
                        // Sent when the load ran but produced nothing; the status extra says why,
                        // for example STALE or NOT_FOUND.
                        resultIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        resultIntent.putExtra(EXTRA_STATUS, status.name());
                        resultIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(resultIntent);
                    } else {
                        // Broadcast
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Update local cache
                        lastPlaylist = result;
                        resultIntent.putExtra(EXTRA_FILENAME, filename);
                        resultIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                        broadcaster.sendBroadcast(resultIntent);  // broadcast local
                    }
                } else {
                    // A null or empty filename is reported as an error without touching the
                    // loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist oldPlaylist = lastPlaylist;  // save reference in case one of the others update class member
                if (oldPlaylist == null) {
                    // nothing to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = oldPlaylist.id;
                result = null;
                // Each resource id defaults to 0 when its extra is missing.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RESID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns off saving. A null filename with the flag set still
                // reaches savePlaylist, which then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // A cancel that arrived before this job started stops it before any resources are
                // read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    return;
                } else {
                    final Resources res = getResources();
                    if (res != null) {
                        // The new playlist keeps the old id, title, description, image URL, author
                        // and link; only its tracks come from the four parallel resource arrays.
                        expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
                        if (expander != null) {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            expander.description = oldPlaylist.description;
                            expander.imageUrl = oldPlaylist.imageUrl;
                            expander.author = oldPlaylist.author;
                            expander.link = oldPlaylist.link;
                            result = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Cancellation is tested before the null result for the same reason as in the load
                // branch.
                if ((expander != null) && expander.isCancelled()) {
                    // run was cancelled, report it to the client
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (result == null) {
                    // expanding failed, report it to the client
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(oldPlaylist);

                    // Broadcast
                    Intent resultIntent = new Intent();
                    resultIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (result != null) {
                        // Update local cache
                        lastPlaylist = result;
                        resultIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                        broadcaster.sendBroadcast(resultIntent);  // broadcast local
                    }
                    // now that the broadcast has been sent, save the playlist if requested
                    if (saveAfterExpanding) {
                        savePlaylist(result, filename);
                    }
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // savePlaylist sets SAVING again for valid input and reports ERROR_SAVING when
                // lastPlaylist is null or the filename is null or empty.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(lastPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Opens the file, compares the stored timestamp with the age limit and reads the playlist only
     * when it is fresh. Returns null when the playlist is stale, missing, failed or cancelled, and
     * records the reason as the status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with a one-day limit and a timestamp 25 hours old, playlistAge
                    // exceeds 86,400,000 ms and the status becomes STALE. A timestamp later than
                    // now gives a negative age, which also counts as stale.
                    long playlistAge = now - loader.timestamp;
                    if ((maxAgeMillis > 0) && ((playlistAge < 0) || (playlistAge > maxAgeMillis))) {
                            // playlist is too old, so it has to be reloaded
                            setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Writes the playlist through a new loader and broadcasts PLAYLIST_SAVED on success. Invalid
     * input or an IOException ends in ERROR_SAVING with an error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean succeeded = false;
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field; onDestroy checks for the SAVING status so that it does
            // not cancel this loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    succeeded = true;
                    setStatus(PlaylistStatus.SAVED);
                    // Broadcast
                    Intent resultIntent = new Intent();
                    resultIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    resultIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(resultIntent);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        if (!succeeded) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so a readStatus made after any broadcast that follows already
     * sees the new status.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The current status goes into every error broadcast, so clients can tell a cancellation from
     * a failure. The filename and playlist id are added only when given.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Lets other components seed or replace the playlist that the next expand or save will use.
     */
    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }
}
