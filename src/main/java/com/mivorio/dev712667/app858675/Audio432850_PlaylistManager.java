package com.mivorio.dev712667.app858675;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev712667.app858675.Playlist.PlaylistBuilder;
import com.mivorio.dev712667.app858675.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 *
 * A helper method is provided for creating the intent that loads a playlist. Then
 * start the service by passing the returned intent to a Context's startService() method.
 *
 * Results are reported to clients through local broadcasts.
 */
public class Audio432850_PlaylistManager extends IntentService {
    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistBuilder builder;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;


    // Many clients need quick/frequent lookup of current playlist, so we keep it static.
    private static Playlist currentPlaylist;

    public Audio432850_PlaylistManager() {
        super("Audio432850_PlaylistManager");
    }

    // "Unique" prefix for actions and broadcasts of this service
    public static String getPrefix() {
        // Actions and broadcasts share this prefix. The Extras keys use a different prefix of
        // their own.
        return "com.mivorio.dev712667.app858675.Audio432850.PlaylistManager.";
    }

    // keys used for live Intents to the PlaylistManager service
    private static class Actions {
        final static String LOAD = getPrefix() + "action.LOAD";
        final static String EXPAND = getPrefix() + "action.EXPAND";
        final static String SAVE = getPrefix() + "action.SAVE";
        final static String CANCEL = getPrefix() + "action.CANCEL";
    }

    private static class Extras {
        private final static String PREFIX = "com.mivorio.dev712667.app858675.PlaylistManager.extra.";
        final static String FILENAME = PREFIX + "FILENAME";
        final static String FILES_RES_ID = PREFIX + "FILES_RES_ID";
        final static String TITLES_RES_ID = PREFIX + "TITLES_RES_ID";
        final static String DESCRIPTIONS_RES_ID = PREFIX + "DESCRIPTIONS_RES_ID";
        final static String TRACK_TYPES_RES_ID = PREFIX + "TRACK_TYPES_RES_ID";
        final static String STATUS = PREFIX + "STATUS";
        final static String MAX_AGE_MILLISECS = PREFIX + "MAX_AGE_MILLISECS";
        final static String PLAYLIST_ID = PREFIX + "PLAYLIST_ID";
        final static String SAVE_AFTER_EXPANDING = PREFIX + "SAVE_AFTER_EXPANDING";
    }

    // local broadcast actions and default values
    private static class Defaults {
        /**
         * 24 hours in milliseconds: 24 * 60 * 60 * 1000.
         */
        final static long DEFAULT_PLAYLIST_FRESHNESS = 86400000L; // 24 hours
        final static String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
        final static String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
        final static String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
        final static String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
        final static String BROADCAST_PLAYLIST_ERROR = getPrefix() + "broadcast.ERROR";
    }

    // name of the SharedPreferences file holding the status
    private static final String PREFERENCES_NAME = "com.mivorio.dev712667.app858675.Audio432850.PlaylistManager";


    @Override
    public void onCreate(){
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy(){
        // A running save is left alone so that a half-written playlist file is not abandoned; only
        // loading is flagged as cancelled here.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            // Flag telling loader to ignore current result.
            loader.state = PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((builder != null) && (builder.isPending() || builder.isRunning())) {
            // stop building
            builder.cancel();
        }
        super.onDestroy();
    }


    /**
     * Creates an intent that starts this service to load a playlist file, without
     * a maximum age. If the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(Actions.LOAD, null, context, Audio432850_PlaylistManager.class);
        intent.putExtra(Extras.FILENAME, playlistFilename);
        intent.putExtra(Extras.MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    private Playlist loadPlaylistFile(String playlistFilename, long maxAgeMillis){
        // load playlist data from playlist file
        Playlist playlist = null;
        loader = new PlaylistLoader();
        if (loader != null){
            try {
                long startTime = System.currentTimeMillis();
                loader.open(this, playlistFilename);
                // A cancelled load returns null without changing the status, so the status stays
                // LOADING until onHandleIntent sets the outcome; a failed one is ERROR_LOADING.
                if (loader.hasFailed()) { setStatus(PlaylistStatus.ERROR_LOADING); }
                if (loader.isCancelled() || loader.hasFailed()) { return null; }
                // if reached here, file loaded completely.
                // Compare the age of the loaded data with the maximum age
                long ageMillisecs = startTime - loader.timestamp;
                // if expiry flag set, check if file is too old
                if ((maxAgeMillis > 0) &&
                    ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillis))) {
                    setStatus(PlaylistStatus.STALE);
                    playlist = null;
                } else {
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is given the new playlist only when it is fresh; stale data is
                    // never handed to it.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException file_x){
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException io_x){
                io_x.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }


    // Init playlistManagerStatus from saved value in SharedPreferences.
    // Note that this is no guarantee that the current status is still valid,
    // because memory may be reclaimed at any time, after which app will
    // restart from scratch, while the playlist-manager may keep same status.
    static PlaylistStatus getStatus( ContextWrapper context ) {
        // If no status was ever saved, the result is UNKNOWN. A stored name that is not a
        // PlaylistStatus constant makes valueOf throw IllegalArgumentException.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }


    static void setCurrentPlaylist( Playlist playlist){
        currentPlaylist = playlist;
    }


    /**
     * A null playlist, or a null or empty filename, reports ERROR_SAVING and a broadcast, with no
     * file written.
     */
    private void savePlaylist(Playlist playlist, String playlistFilename){
        if ((playlist != null) && (playlistFilename != null) && (!"".equals(playlistFilename))) {
            setStatus(PlaylistStatus.SAVING);
            loader = new PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, playlistFilename);
                    // playlist file successfully saved
                    setStatus(PlaylistStatus.SAVED);
                    Intent localIntent = new Intent();
                    localIntent.setAction(Audio432850_PlaylistManager.Defaults.BROADCAST_PLAYLIST_SAVED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra(Extras.FILENAME, playlistFilename);
                    broadcastManager.sendBroadcast(localIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(playlistFilename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
        }
    }


    /**
     * The status is also written to SharedPreferences so the static queries can read it from any
     * context. commit() writes synchronously, so the value is stored before the broadcast that
     * follows it.
     */
    private void setStatus(PlaylistStatus updatedStatus) {
        // keep track of status, also in SharedPreferences
        status = updatedStatus;
        SharedPreferences prefs = this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", updatedStatus.name());
                editor.commit();
            }
        }
    }


    private void broadcastError(String playlistFilename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(Defaults.BROADCAST_PLAYLIST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status sent is the one set just before the call, so callers must call setStatus
        // first.
        errorIntent.putExtra(Extras.STATUS, status.name());
        if (playlistFilename != null) {errorIntent.putExtra(Extras.FILENAME, playlistFilename);}
        if (playlistId != null) {errorIntent.putExtra(Extras.PLAYLIST_ID, playlistId);}
        broadcastManager.sendBroadcast(errorIntent);
    }


    static Playlist getCurrentPlaylist(){
        return currentPlaylist;
    }



    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }


    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistManagerStatus = getStatus(context);
        return (playlistManagerStatus == PlaylistStatus.LOADING) ||
               (playlistManagerStatus == PlaylistStatus.EXPANDING);

    }


    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistManagerStatus = getStatus(context);
        return (playlistManagerStatus == PlaylistStatus.SAVING) ||
               (playlistManagerStatus == PlaylistStatus.EXPANDING);

    }


    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            if (Actions.LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String playlistFilename = intent.getStringExtra(Extras.FILENAME);
                // default maximum age is 24 hours
                final long maxAgeMillis = intent.getLongExtra(Extras.MAX_AGE_MILLISECS, Defaults.DEFAULT_PLAYLIST_FRESHNESS);
                if ((playlistFilename != null) && (!"".equals(playlistFilename))) {
                    Playlist playlist = loadPlaylistFile(playlistFilename, maxAgeMillis);

                    // Any of three cancel signals discards the loaded result: the service flag,
                    // the loader being cancelled, or a builder left from an earlier expand being
                    // cancelled. In that case the result is reported as an error with
                    // CANCELLED_LOADING, not as PLAYLIST_NOT_LOADED.
                    if (!cancelled && ((loader == null) || !loader.isCancelled()) && ((builder == null) || !builder.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                // notify clients that the playlist was loaded.
                                Intent localIntent = new Intent();
                                localIntent.setAction(Defaults.BROADCAST_PLAYLIST_LOADED);
                                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // also save as currentPlaylist
                                currentPlaylist = playlist;
                                localIntent.putExtra(Extras.FILENAME, playlistFilename);
                                localIntent.putExtra(Extras.PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(localIntent);
                            }
                        } else {
                            // playlist was not loaded, broadcast error
                            Intent errorIntent = new Intent();
                            errorIntent.setAction(Defaults.BROADCAST_PLAYLIST_NOT_LOADED);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra(Extras.STATUS, status.name());
                            errorIntent.putExtra(Extras.FILENAME, playlistFilename);
                            broadcastManager.sendBroadcast(errorIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                }

            } else if (Actions.EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static field is read once, so the whole expansion works on one playlist even
                // if the field is replaced meanwhile.
                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    String playlistId = sourcePlaylist.id;
                    // The resource ids default to 0 when missing; getStringArray then throws
                    // Resources.NotFoundException, which nothing here catches.
                    final int filesResId = intent.getIntExtra(Extras.FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(Extras.TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(Extras.DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(Extras.TRACK_TYPES_RES_ID, 0);
                    final String playlistFilename = intent.getStringExtra(Extras.FILENAME); // may be blank
                    // Saving needs a non-empty filename as well as the flag. A null filename still
                    // passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(playlistFilename)) && intent.getBooleanExtra(Extras.SAVE_AFTER_EXPANDING, false);
                    Playlist playlist = null;

                    if (cancelled){
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else {
                        // build an expanded copy of the current playlist
                        Resources res = this.getResources();
                        if (res != null) {
                            builder = new PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
                            //  parse resources from res id's given in Extras
                            if (builder != null) {
                                String[] fileEntryArray = res.getStringArray(filesResId);
                                String[] titleEntryArray = res.getStringArray(titlesResId);
                                String[] descriptionEntryArray = res.getStringArray(descriptionsResId);
                                String[] trackTypeEntryArray = res.getStringArray(trackTypesResId);
                                // set default values from existing Playlist
                                builder.fileDefaults = sourcePlaylist.fileDefaults;
                                builder.descriptionDefaults = sourcePlaylist.descriptionDefaults;
                                builder.titleDefaults = sourcePlaylist.titleDefaults;
                                builder.trackTypeDefaults = sourcePlaylist.trackTypeDefaults;
                                playlist = builder.addTracks(fileEntryArray, titleEntryArray, descriptionEntryArray, trackTypeEntryArray).build();// expand entire list...
                            }
                        } else {
                            playlist = null;
                        }
                    }
                    // check if expanding was cancelled. ONLY keep the builder's result if NOT cancelled.
                    if ((builder != null) && builder.isCancelled()) {
                        // cancelled by Intent or onDestroy();
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The source playlist is released only after a successful expansion, so a
                        // failed or cancelled expand leaves the current playlist in use.
                        AudioService.onPlaylistExpanded(sourcePlaylist);

                        if (playlist != null) {
                            // notify clients that Playlist expanded successfully.
                            Intent localIntent = new Intent();
                            localIntent.setAction(Defaults.BROADCAST_PLAYLIST_EXPANDED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // the expanded playlist becomes the current playlist
                            currentPlaylist = playlist;
                            localIntent.putExtra(Extras.PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(localIntent);
                        }
                        // do not trigger SAVE if playlist could not be expanded.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, playlistFilename);
                        }
                    } else {
                        // new playlist was not built or returned null for some other reason, broadcast error
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (Actions.SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself; setting it here as well covers the time
                // before it runs.
                setStatus(PlaylistStatus.SAVING);
                final String playlistFilename = intent.getStringExtra(Extras.FILENAME);
                savePlaylist(currentPlaylist, playlistFilename);

            } else if (Actions.CANCEL.equals(action)) {
                // handled in onStartCommand()
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is acted on here rather than in onHandleIntent, because this runs on the main
        // thread at once while onHandleIntent only sees intents in queue order, after the running
        // task finishes. Setting the flags lets a running load or build notice the cancel and lets
        // later queued work see cancelled.
        if (((intent != null) && (Actions.CANCEL.equals(intent.getAction())))) {
            cancelled = true;
            if (loader != null) {
                loader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
            if ((builder != null)) {
                builder.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
