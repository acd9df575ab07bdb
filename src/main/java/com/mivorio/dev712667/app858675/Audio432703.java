package com.mivorio.dev712667.app858675;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for PlaylistAdapter, so every control tap lands in onClick, every row tap
 * in onItemClick and every row long-press in onCreateItemMenu.
 */
public class Audio432703 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean controlsEnabled = true;
    /**
     * Static, so every instance of this screen shares one helper; isParentReachable asks it, with
     * the "material" argument, whether an up-navigation target exists.
     */
    private static MivorioActivity.ParentReachability parentHelper = new MivorioActivity.ParentReachability();
    private int toolbarColor;
    /**
     * Text last handed to setTrackTitle. It is kept even when the title view is missing, saved as
     * "StatusText" across recreation, and compared with the no_track string to decide whether a
     * title from the service may replace it.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy. It is null until the
     * first bind completes, which is why almost every control path checks it before use.
     */
    private AudioService audioService;
    /**
     * These three receivers are registered in onStart only while null and are unregistered and set
     * back to null in onStop, so a null field means the receiver is not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * May be null when the cache service is not bound; cache actions then fall back to starting
     * AudioCacheService with an explicit Intent instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * A new task is made on each cache-service connection, because an AsyncTask instance can run
     * only once; onStop cancels it and drops the reference.
     */
    private CacheSyncTask syncTask;
    /**
     * Inflated by onCreateDialog(2) and filled by onPrepareDialog(2). A fresh view replaces it
     * each time the dialog is recreated, so the fields below, not the view, carry the info across
     * recreation.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog. onSaveInstanceState reads it from the live
     * ScrollView, onPrepareDialog restores it with a posted scrollTo, and every new lookup result
     * resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Text shown in the info dialog sections. A null or empty value hides that section's heading,
     * divider and value; fillTrackInfo sets artist, album and year to empty, so those sections
     * stay hidden after any fresh lookup.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. A non-null value means a lookup is in flight: it is
     * saved as "GettingTrackInfo", and onCreate treats its presence as a pending info request.
     */
    AudioItem pendingItem;
    /**
     * The running lookup; cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared once a result is shown.
     */
    MetadataTaskBase loadTask;
    /**
     * URL checked by hasNewHtml: a live item whose url equals it skips the network lookup and
     * shows empty info at once. Volatile, so a write from any thread is seen by the next read on
     * another.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources need expansion by the playlist manager. The playlist then
     * arrives by broadcast instead of being built in onCreate, onStop saves it, and onRestart
     * reloads or re-expands it.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainedInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item whose action view is swapped for a spinner; null before the menu is
     * created or when the refresh entry was removed.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made before the refresh item existed; onCreateOptionsMenu starts
     * the spinner once the item is there.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh entry; set from playlistExpandable in
     * onCreate and restored from saved state.
     */
    private boolean needRefresh;
    /**
     * True while the info dialog is meant to be visible; both dialog buttons and cancel clear it,
     * and onCreate uses it to choose the playlist max age.
     */
    boolean showingTrackInfo;
    /**
     * The list this screen shows. It may be a separate object from the service's playlist;
     * isSameAs against the service's list decides whether controls reflect the service.
     */
    private Playlist playlist;
    private CacheConnection cacheListener;
    /**
     * Views below are looked up lazily with findViewById and cached; onStop clears titleView and
     * seekBar so the next start looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    int appIconResId = -1;
    /**
     * Codes 1, 2 and 3 stand for ringtone, notification and alarm; -1 in both fields means no
     * request waits for a permission answer. The pair is set before any permission prompt so the
     * answer can resume the right save.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused so a quick series of messages replaces the showing text instead of
     * queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Starting tint for the main controls; applyThemeColors replaces it, and onCreate calls that
     * method, so the starting value only matters if theme lookup finds nothing.
     */
    private int controlColor = -536870913;
    private int secondaryControlColor = -536870913;
    /**
     * serviceBound follows onServiceConnected and onServiceDisconnected; serviceBinding marks a
     * bind call still waiting. onStart binds only when both are false, and onStop unbinds when
     * either is true, then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Each flag gates a context-menu entry when the menu is built and is checked again when the
     * choice is handled; shareMenuEnabled does the same for the toolbar share item.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Flips on each blink tick; the tick shows the time label when it is true and hides it
     * otherwise.
     */
    private boolean blinkVisible = false;
    /**
     * A no-argument Handler uses the looper of the thread that constructs it, the main thread for
     * an activity, so runnables posted here from lookup callbacks run where views may be touched.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index from the launch Intent's "AutoPlayTrack" extra; -1 means none. It is used once,
     * when both a playlist and the service are present, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Receives the player service; on connect it lines up the service's playlist with this
     * screen's one and runs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service; the checks below treat a null result
            // as no service.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Controls are refreshed first so the seek bar, times and title show the service's
            // track before any playlist change.
            updatePlayerControls();
            // When the service is paused on this screen's playlist, the time label starts blinking
            // to show the paused state.
            if (audioService != null && isServicePlaylist()
                    && audioService.playbackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // If the service already holds a non-empty list equal to ours, its instance is adopted
            // so index and playback state agree; if it holds nothing, ours is handed over. A
            // service holding some other list is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Handing over a list resets the start index and turns off play-on-load,
                        // so receiving the list alone does not start playback.
                        audioService.startIndex = 0;
                        audioService.setPlayOnLoad(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setPlayOnLoad(false);
                }
                // A track index from the launch Intent wins over the generic pending flag; both
                // are cleared after use so the auto-play happens once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Receives the cache service and starts a background pass that brings its per-track states in
     * line with the disk and the player.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // Order matters as written: the shared cache file name goes to mergeAndDelete before
            // this screen's own file is made current, and only then does the sync task read
            // per-track states.
            cacheService.mergeAndDelete("audio_cache.dat");
            cacheService.setCurrentFile("Audio432703_cache.dat");
            syncTask = new CacheSyncTask();
            syncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The cache reference itself is kept; only the bound flag and the listener change
            // here.
            cacheServiceBound = false;
            cacheListener = null;
        }
    };
    // Toggles the current time display while playback is paused.
    private BlinkHandler blinker = new BlinkHandler(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // INVISIBLE keeps the view's space so the layout does not
                // move.
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                // The flag flips after each tick, so the label alternates between shown and hidden
                // on successive runs.
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service once a second while it plays. It reschedules itself only while isPlaying()
     * is true, so a pause ends the loop, and updatePlayerControls starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // getPosition returns -1 when there is no position; the bar then gets -1,
                    // which SeekBar clamps to its minimum, and the label shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // postDelayed on the seek bar ties the next tick to that view's message queue;
                    // the one-second delay sets the refresh rate of the time label.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share line "title (artist, album, year)", omitting missing parts, then appends
     * the url after a space when the item is shareable. Example: title "Song", artist "A", no
     * album, year "1999" gives "Song (A, 1999)"; only year "1999" gives "Song (1999)"; only album
     * "B" gives "Song (B)". With no title the url alone is used, and a null item gives empty text;
     * the result is always wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesised part is added only when at least one of artist, album and year
                // is non-empty, so a bare title stays without brackets.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                text = item.isShareable() ? (title.length() > 0 ? title + " " : title) + item.url : title;
            } else {
                // No title: the url stands in, and if it is empty too the text stays empty.
                String uri = item.url;
                if (uri != null && uri.length() > 0) {
                    text = item.url;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Runs the ringtone, notification or alarm save once WRITE_EXTERNAL_STORAGE is granted;
     * otherwise it stores the request and asks for the permission, showing a rationale dialog
     * first when the system says one is due. The stored pair is cleared after a direct save, after
     * a declined or cancelled rationale, and in onRequestPermissionsResult.
     */
    private void saveWithPermission(int requestCode, int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;
        // Any result other than PERMISSION_GRANTED means storage writing is not
        // allowed yet.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The rationale path returns right away; the real request is only sent if the user
            // presses OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Any button other than BUTTON_POSITIVE drops the
                        // pending request.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // The stored request code is reused as the permission request code, so
                            // onRequestPermissionsResult receives 1, 2 or 3 and knows which sound
                            // type to set.
                            ActivityCompat.requestPermissions(Audio432703.this,
                                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                            return;
                        }
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
                return;
            }
            // First-time or no-rationale path: ask directly, with the request code doubling as the
            // sound-type selector in the result callback.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Permission already held: 1, 2 and 3 map to the ringtone, notification and alarm types;
        // any other code does nothing.
        switch (requestCode) {
            case 1:
                setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Cleared after the save so a later onActivityResult(50) cannot replay this request.
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist. maxAge is in
     * milliseconds: onRestart and the usual onCreate path pass 86400000, which is 24 × 60 × 60 ×
     * 1000, one day, while onCreate passes 0 when track info was showing or pending. The answer
     * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev712667.app858675.Audio432703.PlaylistManager.action.LOAD", null,
                this, Audio432703_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev712667.app858675.PlaylistManager.extra.FILENAME", "Audio432703_playlist.json");
        intent.putExtra("com.mivorio.dev712667.app858675.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        // startService returns at once; nothing here waits for the load, so the list stays empty
        // until the broadcast arrives.
        startService(intent);
    }

    /**
     * Fills the info fields from the item and an optional ExpandedItem. With info, the title gains
     * two line breaks and the info text, and the stream field gets five lines: online or offline
     * status, current and unique listeners, peak, max and bitrate. Without info, only the title
     * and description remain.
     */
    private void fillTrackInfo(AudioItem item, ExpandedItem info) {
        String shoutcast;
        // ExpandedItem.empty() is compared by reference, so that shared empty value is handled the
        // same way as null.
        if (info != null && info != ExpandedItem.empty()) {
            String separator = System.getProperty("line.separator");
            // Example: title "Radio" with info text "Now: X" becomes "Radio", a blank line, then
            // "Now: X"; with empty info text the title is left bare.
            trackInfoTitle = info.getInfoText().length() > 0
                    ? item.title + separator + separator + info.getInfoText() : item.title;
            // online is a number, and any non-zero value counts as online.
            shoutcast = new StringBuilder()
                    .append(getString(info.online != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners)).append(separator)
                    .append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(separator)
                    .append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(separator)
                    .append(getString(R.string.metadata_bitrate, info.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Lookups fill only title, stream details and description; clearing the other three hides
        // their sections in onPrepareDialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Shows fetched details. The lookup is marked finished at once, and the dialog work is posted
     * to the main-thread handler because callers may run off that thread.
     */
    void showTrackInfo(final AudioItem item, final ExpandedItem info) {
        loadTask = null;
        pendingItem = null;
        if (handler != null) {
            // Inside the posted runnable the progress dialog is removed before the info dialog is
            // shown, and the scroll offset is reset so new info opens at its top.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog(3) discards the progress dialog entirely, so the next
                    // showDialog(3) builds a fresh one through onCreateDialog.
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.url);
                }
            });
        }
    }

    // Drops an info dialog left from an earlier lookup, so only the new one shows.
    void removeAnyExistingTrackInfoDialog() {
        removeDialog(2);
    }

    // Called once a lookup has filled the info fields: nothing is pending any more, and the new
    // info shows from its top.
    void saveTrackInfo() {
        loadTask = null;
        pendingItem = null;
        trackInfoScrollY = 0;
    }

    // Shows the kept title in the info view, if one is built.
    void updateTrackInfoString() {
        if (trackInfoView != null) {
            ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(
                    trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with controlColor; SEQUENTIAL and any other
     * mode reset the shuffle drawable and tint it with secondaryControlColor. No button in the
     * layout means nothing happens.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryControlColor;
                    break;
                case SHUFFLE:
                    color = controlColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryControlColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the local list and to the service's list, updates the icon,
     * persists the mode under "PLAYLIST_MODE" and shows the message if one is given. Menu paths
     * pass null and show no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        // The service's list is reshuffled only if it does not hold the same tracks as ours, or if
        // we have no list; when it does, the shuffle done above is not repeated on it.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.sameTracks(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        // commit writes synchronously, so the mode is on disk before the next getShuffleMode reads
        // it.
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF uses the plain repeat drawable with secondaryControlColor, ONE_TRACK the repeat-one
     * drawable with controlColor, and ALL_TRACKS the plain drawable with controlColor; the filter
     * set last is the one in effect.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryControlColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = controlColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    color = controlColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryControlColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service is told first, then the local list; the mode is persisted under "REPEAT_MODE"
     * and the icon updated even when neither list exists.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        // Stored in the shared mode file, so getRepeatMode reads this value back on the next call
        // and on the next start.
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers back and outside taps, which press no button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void updatePlayButtons(boolean playing) {
        // The pause button shows only when the service is playing this screen's list; in every
        // other case the play button shows, so exactly one of the two is visible.
        boolean showPause = playing && isServicePlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only with a bound cache service, a non-empty path and an existing file at the location
     * that cacheService.getFilePath gives for the path.
     */
    private boolean isCachedFileAvailable(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * A null url always counts as not new, so live items without a url go straight to empty info.
     */
    private boolean hasNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Used when write-settings access is missing. The OK button opens the system screen for this
     * package; its result comes back to onActivityResult with code 50, which resumes the save
     * through saveWithPermission.
     */
    private void requestSettingsPermission(int requestCode, int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                // The positive button opens the system screen where the user can grant
                // write-settings access for this package.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.mivorio.dev712667.app858675"));
                    // Request code 50 is the value onActivityResult checks to recognise this
                    // settings round trip.
                    startActivityForResult(intent, 50);
                    return;
                }
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    // Hands the freshly loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // The service keeps its list when it plays something other than both our current list and
        // the new one; otherwise it receives the new list, with the current index carried over.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.syncState();
                // If the service's list equals our current one by sameAs, the index search is
                // skipped and only the playback state is copied.
                if (!current.sameAs((Object) playlist)) {
                    // The service plays a list unrelated to both ours and the new one, so it is
                    // left untouched.
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept while it still points at the service's
                    // current item; if it is -1 or points at another item, the item is searched in
                    // the new list by equality and then by url.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Example: the service's index is stale and its current item is at
                            // position 5 of the new list, so indexOf gives 5; if equality finds
                            // nothing but an item with the same url sits at 2, the url search
                            // gives 2.
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range for the new list leaves the new list's
                    // own current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the state lets the new list show playing or paused like the one it
                // replaces.
                newPlaylist.playbackState = audioService.playbackState();
            }
            // Reached whenever the service has no list yet, or after the index step; the start
            // index is reset each time.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Empty or null messages show nothing, so callers may pass an optional message straight
     * through.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Sets the control tints. -1 means no colour was supplied: the tint is then derived as the
     * contrast colour of the toolbar theme, and if that theme attribute cannot be resolved the
     * previous controlColor stays. onCreate passes -1; onToolbarSwatchReady passes its accent
     * colour.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                color = ThemeUtils.getContrastColor(ThemeUtils.getThemeTarget(this, themeRes));
                this.controlColor = color;
            }
        } else {
            this.controlColor = color;
        }
        // The secondary tint starts equal to the main one and is replaced by a theme-derived
        // variant only when the toolbar theme resolves.
        secondaryControlColor = this.controlColor;
        int themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            secondaryControlColor = ThemeUtils.applyColor(ThemeUtils.getThemeTarget(this, themeRes),
                    this.controlColor);
        }
        // Play, pause, skip buttons and time and title texts take the main tint; the shuffle and
        // repeat indicators take the secondary one.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.controlColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.controlColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryControlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryControlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.controlColor);
        }
    }

    /**
     * Checks run in order: mounted external storage, a playlist, a valid item, a non-live source,
     * and telephony when the type is ringtone. Each failure shows a long toast and stops; success
     * starts SetRingtoneService with the item, the playlist folder and the type.
     */
    private void setAsSound(int index, int soundType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    // A live stream has no fixed file to install, so it is refused with a message
                    // naming the sound type.
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    // Only the ringtone type needs telephony; notification and alarm sounds
                    // proceed on devices without it.
                    if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The service does the copy and settings work in the background; its outcome
                    // is broadcast to SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev712667.app858675.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev712667.app858675.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev712667.app858675.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG)
                .show();
    }

    /**
     * Like setCurrentTime and setTrackTitle, this looks the view up only once and silently skips
     * the update when the layout has no such view.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Sets the local current index, then, only if the adapter has an item at that index and the
     * service exists, hands over the list and sends a play Intent with the index. With no adapter
     * or no service only the local index changes.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            // Play-on-load is turned off because the explicit play Intent below does the starting.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setPlayOnLoad(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev712667.app858675.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes the next updatePlayerControls take the title
            // from the service, since it treats a null view as a stale title.
            titleView = null;
            // When the service is not bound yet, the same play Intent is used to bind;
            // onServiceConnected then refreshes the controls.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerControls();
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException. The shown callers pass only those three types.
     */
    private String getSoundTypeName(int soundType) {
        int nameRes;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameRes = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameRes = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameRes = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(nameRes);
    }

    private void setTrackTitle(String text) {
        // The text is stored before the view lookup so saved state and later comparisons see it
        // even without a view.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Rebuilds the playlist from the track resource arrays in the background: a fresh list with
     * the stored modes is set as the manager's current list, the four array ids go in the Intent,
     * and the manager is told to save after expanding. The spinner runs until PLAYLIST_EXPANDED or
     * an ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev712667.app858675.Audio432703.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio432703_PlaylistManager.class);
        // The storage key and owner class give the expanded list the same identity as the list
        // onCreate builds from resources.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.storageKey = "Audio432703/playlist_858675_712667_432703";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();
        // The manager reads this static current playlist, so it must be set before startService.
        Audio432703_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev712667.app858675.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio432703_track_files);
        intent.putExtra("com.mivorio.dev712667.app858675.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio432703_track_titles);
        intent.putExtra("com.mivorio.dev712667.app858675.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio432703_track_descriptions);
        intent.putExtra("com.mivorio.dev712667.app858675.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio432703_track_types);
        intent.putExtra("com.mivorio.dev712667.app858675.PlaylistManager.extra.FILENAME", "Audio432703_playlist.json");
        intent.putExtra("com.mivorio.dev712667.app858675.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpin();
    }

    /**
     * Binds the current list to the adapter, creating the adapter the first time, restores the
     * saved scroll position, and runs any pending auto-play once the service is known.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // A later call swaps the list into the existing adapter instead of building a new one, so
        // the RecyclerView keeps its adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio432703));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // "listIndex" is written by savePlaylistState on pause and refresh, so the list reopens at
        // the first row that was fully visible.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
                // Because && binds tighter than ||, this reads: play if the service is loading, or
                // if it is paused on a different list. Example: request 4, service paused on
                // another list, so track 4 plays; service busy on this same list, so nothing plays
                // and the request is dropped.
                if (audioService.isLoading() || audioService.isPaused() && !sameAsService) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    // Nothing pending, so the pending flag needs no reset.
                    return;
                }
                boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isLoading() || audioService.isPaused() && !sameAsService) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * A named file rather than getPreferences, so the shuffle and repeat modes are shared with any
     * other code that opens the same file name.
     */
    private SharedPreferences getModePreferences() {
        return getSharedPreferences("com.mivorio.dev712667.app858675.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored mode wins, defaulting to OFF when the key is missing; valueOf throws for a stored
     * string that is not a RepeatMode name. The list and service fallbacks apply only when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getModePreferences();
        Playlist.RepeatMode mode;
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode: stored value, default SEQUENTIAL, then the list's and the
     * service's modes only without preferences.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences = getModePreferences();
        Playlist.ShuffleMode mode;
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Writes the first fully visible row (0 when none is), plus the list's playback state and
     * current index, to this activity's private preferences.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            // NO_POSITION comes back when no row is fully visible, such as an empty list, and is
            // stored as 0 so scrollToPosition gets a valid index.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The central test used throughout: controls mirror the service only while the service holds a
     * list equal to this screen's list.
     */
    private boolean isServicePlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before Android M there is no runtime write-settings grant, so writing counts as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        // A missing telephony manager counts as having telephony.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With the refresh item present the spinner layout replaces its icon; otherwise the request is
     * remembered for onCreateOptionsMenu. Either way progressWhenReady ends up true only while the
     * spinner still waits for its item.
     */
    private void startRefreshSpin() {
        boolean pending;
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.refresh_progress);
            pending = false;
        } else {
            pending = true;
        }
        progressWhenReady = pending;
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * A null action view brings back the item's normal icon; the pending request is dropped too,
     * so a menu built later shows no spinner.
     */
    private void stopRefreshSpin() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        progressWhenReady = false;
    }

    /**
     * Two outcomes: when the service plays this screen's list, the seek bar is enabled and set
     * from the service's duration and position, polling starts if playing, and a seek listener is
     * attached; otherwise every control is reset to the no-track state and the list is redrawn.
     */
    private void updatePlayerControls() {
        // Looked up again on every call instead of using the cache, because onStop clears the
        // field and the layout may be new.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isServicePlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title replaces the shown one only when no title view is
                    // cached, no text was set, or the text is the no_track placeholder, so a newer
                    // broadcast title is not overwritten.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTitle());
                    }
                    // -1 from getPosition or getDuration means unknown and is shown as "0:00".
                    int position = audioService.getPosition();
                    String positionText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTime(positionText);
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    // Starts the one-second poll; progressUpdater stops rescheduling itself once
                    // playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only drags by the user seek; programmatic setProgress calls also reach
                        // this listener with fromUser false and are ignored. The label follows the
                        // drag even if the service has moved to another list.
                        if (fromUser && audioService != null) {
                            if (isServicePlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayButtons(audioService.isPlaying());
                return;
            }
            // The no-track state: disabled bar, zero times, the no_track title and no blinking.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            // Redrawing lets rows drop any playing or paused marks they showed.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Sends the current list to the manager for writing to the JSON file; the manager answers with
     * PLAYLIST_SAVED or an ERROR broadcast.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev712667.app858675.Audio432703.PlaylistManager.action.SAVE", null,
                this, Audio432703_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev712667.app858675.PlaylistManager.extra.FILENAME", "Audio432703_playlist.json");
        // The list is passed through the manager's static field, so it must be set before the
        // service starts.
        Audio432703_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            // The time is left showing after blinking stops.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both icons come from the persisted modes, so they match what the next toggle will read.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    @Override
    public final void onItemClick(int index) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info)
     * and the item id carries the track index; onContextItemSelected decodes both. An invalid
     * index produces an empty menu.
     */
    @Override
    public final void onCreateItemMenu(ContextMenu contextMenu, int i) {
        if (this.playlist != null && this.playlist.isValidIndex(i)) {
            AudioItem item = this.playlist.getItem(i);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                // The info entry is added only when an item exists at the index; a null item gets
                // a generic header instead.
                contextMenu.add(6, i, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in setAsSound.
            if (this.ringtoneEnabled && hasTelephony()) {
                contextMenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, i, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio432703_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 returns from the write-settings screen. If access is now granted, the stored request
     * resumes through saveWithPermission, which may still ask for storage permission; if not, the
     * request is dropped.
     */
    @Override
    protected void onActivityResult(int i, int i2, Intent intent) {
        if (i == 50) {
            if (canWriteSettings()) {
                // Both values must still be set; a request already cleared is not replayed.
                if (this.pendingRequestCode != -1 && this.pendingItemIndex != -1) {
                    saveWithPermission(this.pendingRequestCode, this.pendingItemIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingItemIndex = -1;
            }
        }
        super.onActivityResult(i, i2, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes control-bar taps by view id. Play, pause and stop go to the service as Intents; prev
     * and next go to the service only when it plays this list, and otherwise just move the local
     * cursor; shuffle and repeat cycle their modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            Intent intent;
            int id = view.getId();
            // Play hands this screen's list to the service and starts at its current index, or 0
            // without a list; with no service the tap does nothing.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.mivorio.dev712667.app858675.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev712667.app858675.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service is on another list, prev and next only move the local current
                // index and redraw the list; nothing starts playing.
                if (isServicePlaylist()) {
                    startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isServicePlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; any non-sequential stored mode
                // counts as on and is switched off.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                String string;
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                switch (getRepeatMode()) {
                    case OFF:
                        string = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, string);
                        return;
                    case ONE_TRACK:
                        string = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, string);
                        return;
                    case ALL_TRACKS:
                        string = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, string);
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Handles context choices by group id, with the item id as the track index. Groups this method
     * knows but cannot act on fall through to a final true, so the menu is still consumed; unknown
     * groups and item id -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        switch (groupId) {
            // Sound groups 1 to 3 check write-settings access first; with it, saveWithPermission
            // handles storage permission and the save, and without it the settings screen is
            // requested and the save resumes in onActivityResult.
            case 1:
                if (this.ringtoneEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(1, itemId);
                        return true;
                    }
                    requestSettingsPermission(1, itemId);
                    return true;
                }
                break;
            case 2:
                if (this.notificationEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(2, itemId);
                        return true;
                    }
                    requestSettingsPermission(2, itemId);
                    return true;
                }
                break;
            case 3:
                if (this.alarmEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(3, itemId);
                        return true;
                    }
                    requestSettingsPermission(3, itemId);
                    return true;
                }
                break;
            // Share builds a plain-text SEND Intent from describeTrack; a missing list or item
            // shows an error toast and no chooser.
            case 4: {
                if (this.shareEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            String describeTrack = describeTrack(item);
                            // An empty description falls back to a generic share text built from
                            // the app name.
                            String text = describeTrack.length() == 0
                                    ? getString(R.string.listening_to, DeviceInfo.getAppName(this, appIconResId))
                                    : describeTrack;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            }
            // Track info stores the item and shows the progress dialog; onPrepareDialog(3) then
            // picks and starts the matching lookup.
            case 6: {
                if (this.playlist != null) {
                    AudioItem item2 = this.playlist.getItem(itemId);
                    if (item2 != null) {
                        item2.source.isLive();
                        this.pendingItem = item2;
                        showDialog(3);
                    }
                }
                break;
            }
            // Download-and-play: a PendingIntent for the service's PLAY action is built with the
            // track index, playlist id, manager prefix, optional title and a PendingIntent that
            // reloads the playlist. It goes to the bound cache service, or inside a DOWNLOAD
            // Intent when no service is bound. Live and non-cacheable items fall through.
            case 11: {
                if (this.playlist != null) {
                    AudioItem item3 = this.playlist.getItem(itemId);
                    if (item3 != null && item3.isCacheable() && !item3.source.isLive()) {
                        // Each PendingIntent takes its own id from NotificationIds.nextId, so one
                        // created now is not matched with one from an earlier request.
                        int nextId = NotificationIds.nextId();
                        Playlist playlist = this.playlist;
                        String str = item3.title;
                        Intent intent3 = new Intent("com.mivorio.dev712667.app858675.audio.action.PLAY", null, this,
                                AudioService.class);
                        intent3.putExtra("com.mivorio.dev712667.app858675.extra.TRACK_INDEX", itemId);
                        intent3.putExtra("com.mivorio.dev712667.app858675.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            intent3.putExtra("com.mivorio.dev712667.app858675.extra.PLAYLIST_ID", playlist.id);
                        }
                        intent3.putExtra("com.mivorio.dev712667.app858675.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio432703_PlaylistManager.getActionPrefix());
                        if (str != null && !str.isEmpty()) {
                            intent3.putExtra("com.mivorio.dev712667.app858675.extra.TITLE", str);
                        }
                        Intent loadIntent = Audio432703_PlaylistManager.createLoadIntent(this, "Audio432703_playlist.json");
                        intent3.putExtra("com.mivorio.dev712667.app858675.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, NotificationIds.nextId(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, nextId, intent3, 0);
                        if (service != null) {
                            // The bound cache service takes the request directly; otherwise the
                            // same url, autoplay flag and PendingIntent travel in an explicit
                            // Intent.
                            if (this.cacheService != null) {
                                this.cacheService.startDownload(item3.url, false, true, service);
                            } else {
                                Intent intent4 = new Intent("com.mivorio.dev712667.app858675.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent4.putExtra("com.mivorio.dev712667.app858675.extra.FROM_URI", item3.url);
                                intent4.putExtra("com.mivorio.dev712667.app858675.extra.AUTOPLAY", true);
                                intent4.putExtra("com.mivorio.dev712667.app858675.extra.AUTOPLAY_INTENT", service);
                                startService(intent4);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            }
            // Download only, with autoplay off; same bound-or-Intent choice as above.
            case 12: {
                if (this.playlist != null) {
                    AudioItem item4 = this.playlist.getItem(itemId);
                    if (item4 != null && item4.isCacheable() && !item4.source.isLive()) {
                        if (this.cacheService != null) {
                            this.cacheService.download(item4.url);
                            return true;
                        }
                        Intent intent = new Intent("com.mivorio.dev712667.app858675.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev712667.app858675.extra.FROM_URI", item4.url);
                        intent.putExtra("com.mivorio.dev712667.app858675.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; without one the choice is consumed and
            // nothing happens.
            case 13: {
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem item5 = this.playlist.getItem(itemId);
                    if (item5 != null) {
                        this.cacheService.cancelDownload(item5.url);
                        return true;
                    }
                }
                break;
            }
            // Groups 14 and 15 both just play the chosen track.
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause (16) and stop (17) act only on the track the service is playing from this
            // list; for any other row the choice is consumed without effect.
            case 16:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentTrack(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setPlayOnLoad(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentTrack(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setPlayOnLoad(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            // Restart: for the service's current track it seeks to 0 and clears the saved
            // progress; for another track it only clears saved progress, which needs the cache
            // service. The list is redrawn when anything changed.
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentTrack(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setPlayOnLoad(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getItemKey(itemId), 0);
                        }
                        changed = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setProgress(this.playlist.getItemKey(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached file through the bound cache service, or by a DELETE Intent when
            // it is not bound.
            case 19: {
                if (this.playlist != null) {
                    AudioItem item6 = this.playlist.getItem(itemId);
                    if (item6 != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteCachedFile(item6.url);
                            return true;
                        }
                        Intent intent = new Intent("com.mivorio.dev712667.app858675.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev712667.app858675.extra.FROM_URI", item6.url);
                        startService(intent);
                        return true;
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Sets up the controls and list, restores info-dialog state from the bundle, then gets the
     * playlist one of three ways: wait for a load already running in the manager, ask the manager
     * to load (expandable lists), or build it directly from the resource arrays.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio432703_activity_title);
        // The music controls live in a ViewStub and are inflated here, before any button lookups
        // below.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id the inflated root has in its own layout, which
            // onToolbarSwatchReady looks up as R.id.music_controls.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // -1 means no app icon has been looked up yet.
        if (this.appIconResId == -1) {
            this.appIconResId = DeviceInfo.getAppIconResId(this);
        }
        boolean trackInfoPending;
        // A non-null pendingItem means a lookup was running when the old instance was saved, so
        // the info is treated as pending and the progress dialog will restart it.
        if (bundle != null) {
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            // Spinner, refresh-entry and expandable flags come back from the bundle, so a
            // recreated screen keeps its menu state while the manager works.
            this.progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play for the generic case is off here; only a track index from the Intent triggers
        // playback.
        this.autoPlayPending = false;
        // The manager is already busy, so no new request is sent and the result arrives by
        // broadcast. After recreation the restored flags are kept; on a fresh start they are
        // computed.
        if (Audio432703_PlaylistManager.isLoading(this)) {
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio432703_track_types, R.array.Audio432703_track_files);
                this.needRefresh = this.playlistExpandable;
            }
            if (Audio432703_PlaylistManager.isExpanding(this)) {
                startRefreshSpin();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio432703_track_types, R.array.Audio432703_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // Pending or visible track info passes a max age of 0, every other start one day;
                // how the age is applied is up to the manager.
                loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // Lists that need no expansion are built synchronously from the resource arrays
                // with the stored modes and shown at once.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.storageKey = "Audio432703/playlist_858675_712667_432703";
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.withResources(this,
                        R.array.Audio432703_track_files, R.array.Audio432703_track_titles,
                        R.array.Audio432703_track_descriptions, R.array.Audio432703_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClass = getClass().getName();
                this.playlist = resourceBuilder.build();
                refreshList();
            }
        }
        // The volume keys control media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        findViewById(R.id.contentAdLayout);
        AdManager.loadAd();
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.rotation = defaultDisplay.getRotation();
        }
        // -1 derives the tints from the toolbar theme until onToolbarSwatchReady supplies a
        // colour.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track-info dialog and dialog 3 the indeterminate progress shown during a
     * lookup; other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        // OK and cancel both clear the flag, so a recreated screen does not show
                        // the dialog again.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the lookup and removes the dialog, so the next info
                        // request builds a fresh progress dialog and onPrepareDialog starts a new
                        // lookup; with no lookup running, only the default cancel happens.
                        if (loadTask != null) {
                            loadTask.cancel(true);
                            loadTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is forced onto the toolbar and given the share icon, or removed when
        // sharing is off.
        if (this.shareMenuEnabled) {
            MenuItem findItem = menu.findItem(R.id.share);
            if (findItem != null) {
                findItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (findItem != null) {
                    findItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    findItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh entry is kept only when the list can be expanded; a spinner requested before
        // the menu existed starts now.
        if (this.needRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                startRefreshSpin();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdManager.loadAd();
    }

    /**
     * The lookup is cancelled so its callback does not act on a destroyed screen; the blinker is
     * stopped for the same reason.
     */
    @Override
    protected void onDestroy() {
        if (this.loadTask != null) {
            this.loadTask.cancel(true);
            this.loadTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        this.blinker.stop();
        super.onDestroy();
    }

    /**
     * Handles toolbar choices; refresh saves the scroll position before re-expanding, the repeat
     * items act only with a playlist, and share prefers what the service is playing.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // With a service track, the text is the listening_to line for its title (unless that
            // title is the no_track placeholder) plus the url when shareable; without one,
            // describeTrack of the local current item is used; an empty result falls back to the
            // app name.
            case R.id.share: {
                String t = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getTitle();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        t = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (t.length() > 0) {
                            t = t + " ";
                        }
                        t = t + currentItem.url;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    t = describeTrack(this.playlist.getCurrentItem());
                }
                String text = t.length() == 0
                        ? getString(R.string.listening_to, DeviceInfo.getAppName(this, this.appIconResId)) : t;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                startActivity(intent);
                handled = true;
                break;
            }
            // The shuffle items return false, so the superclass also sees the selection after the
            // mode is set.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (handled) {
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saving here means the scroll position is stored even if the process is later killed without
     * onStop.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        this.retainedInstance = false;
    }

    /**
     * Called before each showing of a managed dialog. For 2 it fills the sections from the stored
     * fields; for 3 it starts the lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Filling happens only while the dialog is meant to be visible and its view exists.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView title = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        title.setText(getString(R.string.track_has_no_title));
                    } else {
                        title.setText(this.trackInfoTitle);
                    }
                }
                // Each optional section (artist, album, year, stream details, description) hides
                // heading, divider and value together when its text is null or empty, and shows
                // all three otherwise.
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistValue = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistValue != null) {
                        artistValue.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistValue != null) {
                        artistValue.setText(this.trackInfoArtist);
                        artistValue.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumValue = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumValue != null) {
                        albumValue.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumValue != null) {
                        albumValue.setText(this.trackInfoAlbum);
                        albumValue.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearValue = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearValue != null) {
                        yearValue.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearValue != null) {
                        yearValue.setText(this.trackInfoYear);
                        yearValue.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastValue = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastValue != null) {
                        shoutcastValue.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastValue != null) {
                        shoutcastValue.setText(this.trackInfoShoutcast);
                        shoutcastValue.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionValue = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionValue != null) {
                        descriptionValue.setVisibility(View.GONE);
                    }
                    return;
                }
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionValue != null) {
                    descriptionValue.setText(this.trackInfoDescription);
                    descriptionValue.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the scroll happens after the layout pass that sizes the new
                        // text; an immediate scrollTo could be clamped to the old height. The
                        // restore runs only when a description is shown.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == 3) {
            // Picks a lookup by item kind: a live stream fetches stream info unless its url equals
            // lastBadHtml, an asset reads its file descriptor, and anything else is read by
            // MetadataTask from its url. Each task reports back through a callback bound to this
            // activity and the item.
            AudioItem audioItem = this.pendingItem;
            if (audioItem != null) {
                if (audioItem.source.isLive()) {
                    if (hasNewHtml(audioItem.url)) {
                        this.pendingItem = audioItem;
                        Audio432703ItemCallback itemLookupCallback = new Audio432703ItemCallback(this, audioItem);
                        ItemCallbackHost itemCallbackHost = new ItemCallbackHost(itemLookupCallback);
                        this.loadTask = itemCallbackHost;
                        itemCallbackHost.execute(new String[]{audioItem.url});
                        return;
                    }
                    // The url matches the last bad one, so empty info is shown at once instead of
                    // a new fetch.
                    showTrackInfo(audioItem, ExpandedItem.empty());
                    return;
                }
                this.pendingItem = audioItem;
                Audio432703TrackInfoCallback trackInfoLoadCallback = new Audio432703TrackInfoCallback(this, audioItem);
                if (audioItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(trackInfoLoadCallback);
                    this.loadTask = assetTask;
                    try {
                        String str = audioItem.url;
                        String folder = this.playlist.folder;
                        // Example: folder "audio" and url "a.mp3" give "audio/a.mp3"; a null or
                        // empty folder leaves the url unchanged.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + str : str;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.loadTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio432703ShowInfoRunnable(this, audioItem));
                        }
                    }
                    return;
                }
                MetadataTask metadataTask = new MetadataTask(trackInfoLoadCallback);
                this.loadTask = metadataTask;
                metadataTask.execute(new String[]{audioItem.url});
                return;
            }
            // No pending item, for example after the lookup was cleared, so an error runnable is
            // posted instead of a lookup.
            if (this.handler != null) {
                this.handler.post(new Audio432703ErrorRunnable(this));
            }
        }
    }

    /**
     * Checks the shuffle and repeat radio items that match the persisted modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem findItem = menu.findItem(R.id.shuffle_mode);
        if (findItem != null) {
            SubMenu subMenu = findItem.getSubMenu();
            if (subMenu != null) {
                findItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (findItem != null) {
                    findItem.setChecked(true);
                }
            }
        }
        findItem = menu.findItem(R.id.repeat_mode);
        if (findItem != null) {
            SubMenu subMenu2 = findItem.getSubMenu();
            if (subMenu2 != null) {
                int i;
                // Any mode other than ONE_TRACK or ALL_TRACKS checks the off item.
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        i = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        i = R.id.repeat_mode_all;
                        break;
                    default:
                        i = R.id.repeat_mode_off;
                        break;
                }
                findItem = subMenu2.findItem(i);
                if (findItem != null) {
                    findItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 mirror saveWithPermission: a grant runs setAsSound with the stored index for
     * the matching type, a denial does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int i, String[] strArr, int[] iArr) {
        switch (i) {
            case 1:
                if (iArr.length > 0 && iArr[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (iArr.length > 0 && iArr[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (iArr.length > 0 && iArr[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(i, strArr, iArr);
                break;
        }
        // Cleared after every code, including ones passed to the superclass.
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * For expandable lists the manager's last status decides the action on return: EXPANDED
     * re-expands, SAVED reloads with a one-day max age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.resume();
            PlaylistStatus readStatus = Audio432703_PlaylistManager.readStatus(this);
            if (readStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (readStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys written here must match the ones onCreate reads, including "LastBad7Html" and
     * "GettingTrackInfo"; the pending item is written only when a lookup is running.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise the
        // last stored value is kept.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds the player and cache services and registers the three local receivers, then shows the
     * controls in their current state; the full update follows once the player connection arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // The binding flag stops a second bind while the first is still waiting for
        // onServiceConnected.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev712667.app858675.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev712667.app858675.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start, matching the unconditional unbind in onStop.
        bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        if (this.audioServiceReceiver == null) {
            // LocalBroadcastManager delivers only broadcasts sent within this process, and each
            // receiver is registered only while its field is null.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev712667.app858675.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev712667.app858675.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev712667.app858675.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev712667.app858675.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev712667.app858675.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev712667.app858675.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev712667.app858675.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev712667.app858675.Audio432703.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev712667.app858675.Audio432703.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev712667.app858675.Audio432703.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev712667.app858675.Audio432703.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev712667.app858675.Audio432703.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
        updatePlayerControls();
    }

    /**
     * Undoes onStart: saves an expandable list unless the manager is saving already, cancels the
     * sync task, unbinds both services, unregisters the receivers and drops cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio432703_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (this.syncTask != null) {
            this.syncTask.cancel(true);
            this.syncTask = null;
        }
        unbindService(this.cacheConnection);
        this.cacheServiceBound = false;
        // unbindService throws IllegalArgumentException for a connection that is not bound, so the
        // player is unbound only when bound or still binding.
        if (this.serviceBound || this.serviceBinding) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Cleared so the next start looks the views up in the layout again.
        this.titleView = null;
        this.seekBar = null;
        stopRefreshSpin();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int accentColor) {
        // A swatch of -1 leaves the controls background as it is; the accent colour always goes to
        // applyThemeColors, where -1 means derive from the theme.
        if (toolbarSwatch != -1) {
            this.toolbarColor = toolbarSwatch;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Layout hook used by the base activity.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts; it reads
     * the action and takes no further step for either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev712667.app858675.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev712667.app858675.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's answers: a loaded or expanded list replaces this screen's
     * list, a missing saved list triggers an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev712667.app858675.Audio432703.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the list is replaced: true when the service exists and either
                // holds no list or holds one equal to the old local list. Example: the service
                // plays another list B while this screen shows A, so a new A' is not given to it
                // here.
                boolean serviceTakesPlaylist = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio432703_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    // The stored modes are applied over those read from the file, so the user's
                    // latest choice wins.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncing comes before the direct hand-over so the service's current track is
                    // carried into the new list.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    savePlaylist();
                    if (serviceTakesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlayerControls();
                    if (audioService != null && isServicePlaylist()
                            && audioService.playbackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            // Nothing saved, or too old, so the list is rebuilt from resources.
            if ("com.mivorio.dev712667.app858675.Audio432703.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Same as the loaded case without the save and control refresh, since the manager
            // saves after expanding; the spinner stops either way.
            if ("com.mivorio.dev712667.app858675.Audio432703.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceTakesPlaylist = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio432703_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    if (serviceTakesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshSpin();
                return;
            }
            // Only ERROR broadcasts get here; valueOf throws for a status that is not a
            // PlaylistStatus name, and only ERROR_EXPANDING has a visible effect.
            if (!"com.mivorio.dev712667.app858675.Audio432703.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev712667.app858675.Audio432703.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev712667.app858675.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    switch (PlaylistStatus.valueOf(statusName)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpin();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies player broadcasts to the controls, but only while the service plays this screen's
     * list; all others are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isServicePlaylist()) {
                return;
            }
            if ("com.mivorio.dev712667.app858675.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev712667.app858675.extra.STATE");
                intent.getIntExtra("com.mivorio.dev712667.app858675.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state string.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the pause button and resets the position display, since a
                    // new track is starting.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped resets the bar and shows the play button; the title is blanked
                    // unless it is already the no_track placeholder.
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing refreshes all controls, which also restarts the one-second poll.
                    case Playing:
                        updatePlayerControls();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Redrawn after every state change so rows show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The position comes as an extra, defaulting to 0, and is applied without asking the
            // service.
            if ("com.mivorio.dev712667.app858675.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev712667.app858675.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
                return;
            }
            if ("com.mivorio.dev712667.app858675.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev712667.app858675.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    // While stopped, non-empty text is blanked when a real title is already
                    // showing; empty text always becomes the no_track placeholder.
                    if (audioService != null && audioService.playbackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            // Only ERROR has an effect here, showing its message as the title; TRACK_CHANGED
            // passes this test without changing anything.
            if (!"com.mivorio.dev712667.app858675.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev712667.app858675.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev712667.app858675.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache service's per-track states in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Runs off the main thread over each item of the current list. With a player service it
         * also marks the playing item; without one it only checks files. It returns whether any
         * state changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist current = playlist;
            boolean changed = false;
            if (current != null && cacheService != null) {
                // Both checks are read once before the loop, so a change in storage or download
                // permission during the pass is not seen.
                boolean storageAvailable = CachePolicy.isAllowed();
                boolean networkAvailable = CachePolicy.isDownloadAllowed();
                if (audioService != null) {
                    boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() stands in for its
                    // item, so no row here counts as playing.
                    AudioItem playingItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    // The loop tests isCancelled each step, so onStop's cancel ends the pass
                    // between items.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            boolean isPlayingItem = item.matches(playingItem);
                            if (cacheService.contains(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                // A pinned item loses its saved flag when storage is unavailable
                                // or its file is gone.
                                if (cacheItem.pinned) {
                                    if (!(storageAvailable && isCachedFileAvailable(cacheItem.filePath))) {
                                        cacheService.setSaved(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An unpinned downloaded item becomes saved when its file is
                                    // there, or drops to NONE when it is not.
                                    if (storageAvailable && isCachedFileAvailable(cacheItem.filePath)) {
                                        cacheService.setSaved(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading when downloads are allowed,
                                // unless live or not cacheable.
                                if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLive()) {
                                        cacheService.download(item.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isPlayingItem)) {
                                    // A PLAYING or STREAMING mark left on a row the service is not
                                    // playing is turned into STOPPED.
                                    cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item gets STREAMING, PLAYING or PAUSED from
                            // the live player state; a stopped player leaves its mark unchanged.
                            if (isCurrentPlaylist && isPlayingItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only file checks run; items whose state is already right
                    // are skipped with continue so they do not count as changed.
                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            if (cacheService.contains(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (storageAvailable && isCachedFileAvailable(cacheItem.filePath)) {
                                        continue;
                                    }
                                    cacheService.setSaved(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && isCachedFileAvailable(cacheItem.filePath)) {
                                        cacheService.setSaved(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        /**
         * Runs on the main thread, so the adapter can be refreshed directly; the list is redrawn
         * only for a finished, uncancelled pass that changed something.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
