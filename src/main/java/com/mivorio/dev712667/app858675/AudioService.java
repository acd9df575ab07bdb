/*
 * Drives one MediaPlayer over a shared Playlist through the PlaybackState values. onStartCommand
 * maps the play, pause, stop, previous and next actions onto play, resume, stop and
 * startCurrentTrack. Every state change goes through setState, which copies the state into the
 * playlist and broadcasts it with the player type. Playlist managers reach the running instance
 * through static hooks posted to the main looper. Bound screens read position, duration and modes
 * through the getters. Tracks load asynchronously, so Preparing lasts until the prepared listener
 * starts playback.
 */
package com.mivorio.dev712667.app858675;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist with MediaPlayer. Screens bind to it (action START) to read its state and
 * start it with the play, pause, stop, previous and next actions; it reports back through local
 * broadcasts.
 */
public class AudioService extends Service {

    /**
     * Stopped means no player is held. Preparing means a player exists but is not prepared. Paused
     * and Playing mean a prepared player.
     */
    public enum PlaybackState { Stopped, Paused, Preparing, Playing }

    private static final String PREFIX = "com.mivorio.dev712667.app858675.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREV = PREFIX + "audio.action.PREV";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";

    /** The running service, for the playlist managers' static hooks. */
    private static AudioService instance;

    /** Track played when a list is set while play-on-load is on. */
    int startIndex;
    /**
     * Used once: setPlaylist clears it when it starts playback at startIndex.
     */
    private boolean playOnLoad;
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Comes from the last bind or start intent, keeping the old value when the extra is absent,
     * and is sent with every state broadcast.
     */
    private int playerType;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // The hook is cleared only if no newer instance has replaced it.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            if (ACTION_PLAY.equals(action)) {
                // Without an index, -1 is passed, and play treats that as out of range.
                play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
            } else if (ACTION_PAUSE.equals(action)) {
                // Pause applies only to a playing track; Preparing, Paused and Stopped ignore it.
                if (state == PlaybackState.Playing) {
                    player.pause();
                    setState(PlaybackState.Paused);
                }
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if ((ACTION_PREV.equals(action) || ACTION_NEXT.equals(action)) && (playlist != null)) {
                // NEXT advances as a manual move and PREV steps back; either returns false when no
                // move happens, which leaves the player alone.
                boolean moved = ACTION_NEXT.equals(action)
                        ? playlist.advance(Playlist.AdvanceReason.MANUAL) : playlist.moveToPrevious();
                // A loaded track gives way to the new one; a stopped player only moves.
                if (moved && (state == PlaybackState.Stopped)) {
                    broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
                } else if (moved) {
                    startCurrentTrack();
                }
            }
        }
        // After a kill the system does not restart the service with a null intent; the null check
        // above still guards.
        return START_NOT_STICKY;
    }

    /** Called by a playlist manager after a fresh load: a service without a list takes it. */
    static void onPlaylistLoaded(final Playlist playlist) {
        // Posted so the change runs on the main thread, where onStartCommand and the player
        // callbacks also run.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                // A service that already holds a list keeps it; setPlaylist may start
                // play-on-load.
                if ((instance != null) && (instance.playlist == null)) {
                    instance.setPlaylist(playlist);
                }
            }
        });
    }

    /** Called by a playlist manager with the list it expanded: an idle service lets it go. */
    static void onPlaylistExpanded(final Playlist oldPlaylist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                // The list is dropped only if it is the same object and no track is loaded, so a
                // loaded track keeps its list.
                if ((instance != null) && (instance.playlist == oldPlaylist) && !instance.hasTrack()) {
                    instance.playlist = null;
                }
            }
        });
    }

    /**
     * Plays the track at index. An index that is not in the list resumes a paused track, or
     * plays the list's current track (the first when none); the track already loaded is resumed
     * rather than restarted.
     */
    private void play(int index) {
        if ((playlist == null) || (playlist.size() == 0)) return;
        // For example, play(-1) while Paused resumes. While Stopped with a valid current index of
        // 3, it plays track 3. With no valid current index, it plays track 0.
        if (!playlist.isValidIndex(index)) {
            if (state == PlaybackState.Paused) {
                resume();
                return;
            }
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        // The same loaded track is resumed rather than restarted. resume does nothing while
        // Preparing or Playing.
        if ((state != PlaybackState.Stopped) && playlist.isCurrentTrack(index)
                && AudioItem.areSame(playlist.getItem(index), currentItem)) {
            resume();
            return;
        }
        playlist.setCurrentIndex(index);
        startCurrentTrack();
    }

    private void resume() {
        if (state == PlaybackState.Paused) {
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void startCurrentTrack() {
        // The old player is released first, so at most one player is ever held.
        releasePlayer();
        currentItem = playlist.getCurrentItem();
        setState(PlaybackState.Preparing);
        broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getTitle()));

        player = new MediaPlayer();
        // prepareAsync returns at once; this listener moves Preparing to Playing.
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                mp.start();
                setState(PlaybackState.Playing);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                // Repeating one track plays it again; otherwise the list moves on or ends.
                if ((getRepeatMode() == Playlist.RepeatMode.ONE_TRACK)
                        || ((playlist != null) && playlist.advance(Playlist.AdvanceReason.MANUAL))) {
                    startCurrentTrack();
                } else {
                    stop();
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer mp, int what, int extra) {
                fail();
                // Returning true marks the error handled, so the completion listener does not also
                // run.
                return true;
            }
        });
        try {
            if (currentItem.isAsset()) {
                // Assets are opened by descriptor under the playlist's folder; the descriptor is
                // closed once setDataSource has taken it.
                try (AssetFileDescriptor fd = getAssets().openFd(Playlist.assetPath(playlist.folder, currentItem.url))) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else {
                player.setDataSource(currentItem.url);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            fail();
        }
    }

    private void fail() {
        String title = getTitle();
        stop();
        broadcast(new Intent(PREFIX + "broadcast.ERROR")
                .putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.unable_to_play_track, title)));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The shared playlist keeps a copy of the state for whoever else holds it.
            playlist.playbackState = newState;
        }
        broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED")
                .putExtra(PREFIX + "extra.STATE", newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public PlaybackState playbackState() {
        return state;
    }

    /** The now-playing text: the current track's title, else its URL. */
    public String getTitle() {
        if (currentItem == null) return "";
        // For example, an item whose title is empty gives its url.
        return ((currentItem.title != null) && (currentItem.title.length() > 0)) ? currentItem.title : currentItem.url;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The flag is cleared before play, so a later setPlaylist does not start again. An invalid
        // startIndex falls back as play describes.
        if (playOnLoad && (playlist != null)) {
            playOnLoad = false;
            play(startIndex);
        }
    }

    public void setPlayOnLoad(boolean playOnLoad) {
        this.playOnLoad = playOnLoad;
    }

    /** Position in ms, -1 when no track is loaded. */
    public int getPosition() {
        // Preparing also returns -1, because its player is not prepared yet.
        return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
    }

    /** Duration in ms, -1 when unknown. */
    public int getDuration() {
        return isPlaying() || isPaused() ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean hasTrack() {
        return state != PlaybackState.Stopped;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /** Playing over the network rather than from the app's assets or a file. */
    public boolean isStreaming() {
        // URL and STREAM tracks count, but only while Playing; a paused stream returns false.
        return isPlaying() && (currentItem != null) && !currentItem.isAsset()
                && (currentItem.source != AudioItem.TrackType.FILE);
    }

    /** True while no track plays yet: stopped, or still preparing one. */
    public boolean isLoading() {
        return (state == PlaybackState.Stopped) || (state == PlaybackState.Preparing);
    }

    public void seekTo(int ms) {
        // Seeking needs a prepared player, so it is ignored while Stopped or Preparing.
        if (isPlaying() || isPaused()) {
            player.seekTo(ms);
            broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", ms));
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, repeat reads as OFF and shuffle as SEQUENTIAL.
        return (playlist == null) ? Playlist.RepeatMode.OFF : playlist.repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist == null) ? Playlist.ShuffleMode.SEQUENTIAL : playlist.shuffleMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // With no playlist the new mode is dropped, not kept for a later list.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }
}
