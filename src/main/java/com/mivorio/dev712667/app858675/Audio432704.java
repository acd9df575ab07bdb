/*
 * Drives an audio playlist screen: it builds or loads the track list, shows it in a RecyclerView,
 * and routes play, pause, seek, skip, shuffle and repeat requests to a bound AudioService, partly
 * by direct calls and partly by intents. Loading, expanding and saving the list run in a separate
 * playlist manager service that answers by local broadcast; the activity then adopts the manager's
 * last playlist and reconciles it with whatever list the player service already holds. A second
 * bound service keeps per-track cache records, which a background task reconciles with files on
 * disk each time that service connects. Per-track context menus set ringtone, notification or
 * alarm sounds once the needed permissions are granted, share text, show a track info dialog fed
 * by background metadata lookups, and manage downloads. Bindings and receivers are made in onStart
 * and released in onStop.
 */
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
 * Acts as its own click listener for the player buttons and as the playlist adapter's item click
 * and context menu callback, so the adapter is built with this same instance in each of those
 * roles.
 */
public class Audio432704 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance of the screen; isParentReachable asks it whether the parent screen
     * can be reached, passing the name material.
     */
    private static MivorioActivity.ParentReachability reachability = new MivorioActivity.ParentReachability();
    /**
     * -1 means "not resolved yet". onCreate fills it from DeviceInfo only while it still holds
     * -1.
     */
    int appIconResId = -1;
    /**
     * Last toolbar colour reported to onToolbarSwatchReady, which also paints it as the background
     * of the controls bar.
     */
    private int toolbarColor;
    /**
     * True from onServiceConnected until a disconnect or onStop; playTrackAt binds again when it
     * finds this false.
     */
    private boolean serviceBound;
    private LocalBroadcastManager localBroadcastManager;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Created each time the cache service connects and cancelled in onStop; its loops check
     * isCancelled between items, so a cancel takes effect at the next item.
     */
    private Audio432704.CacheSyncTask cacheSyncTask;
    /**
     * Ringtone request parked while a permission prompt or the settings screen is open. The type
     * uses the context menu group numbers, 1 ringtone, 2 notification, 3 alarm, and -1 in either
     * field means nothing is pending. Each prompt outcome, grant or refusal, sets both back to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * True when the track arrays must be expanded by the playlist manager rather than read
     * straight from resources; it decides whether the refresh action is kept, whether onStop saves
     * the list and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both a local playlist and the player service exist; onCreate
     * sets it false, and onServiceConnected or refreshPlaylistView, whichever sees both ready
     * first, consumes it.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Copy of the last text passed to setTrackTitle. It outlives the cached view reference, is
     * saved with the instance state, and is compared with the no_track string to decide whether a
     * title may be replaced or blanked.
     */
    private String statusText;
    /**
     * Set when the refresh spinner is wanted before the options menu has been built;
     * onCreateOptionsMenu replays showRefreshSpinner once the refresh item exists.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; when false onCreateOptionsMenu removes it and
     * forgets refreshMenuItem.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private boolean cacheBound;
    private Playlist playlist;
    private CacheConnection cacheServiceRef;
    /**
     * Refreshed from PodcastPreferences at every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set as soon as bindService is called, before the connection arrives, so onStart does not
     * bind a second time while the first bind is still pending; onStop clears it together with
     * serviceBound.
     */
    private boolean serviceBindRequested = false;
    private Toast toast = null;
    /**
     * Tint for active controls; applyThemeColors replaces it with the theme contrast colour or the
     * toolbar accent. Both colour fields start with the same constant.
     */
    private int activeIconColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators when they are off; applyThemeColors derives it
     * from the active colour.
     */
    private int inactiveIconColor = -536870913;
    /**
     * Text for the track info dialog (dialog 2). These fields are saved and restored with the
     * instance state so the dialog can be rebuilt after recreation; a null or empty field hides
     * its whole section in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while dialog 2 is up; its OK and cancel handlers clear it, and onCreate uses it to pass
     * a zero max age to the first playlist load.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Vertical scroll of the description area, captured in onSaveInstanceState and re-applied when
     * dialog 2 is prepared; every new lookup resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Item whose metadata is being fetched behind progress dialog 3. It is saved as a Parcelable
     * so a recreated activity can restart the lookup when that dialog is prepared again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running metadata lookup, kept so the progress dialog's cancel handler and onDestroy can
     * cancel it.
     */
    MetadataTaskBase trackInfoTask;
    /**
     * Url compared by isNewBadHtml: a live item whose url equals it gets empty info without any
     * lookup. Declared volatile so a read on any thread sees the latest write.
     */
    volatile String lastBadHtml;
    /**
     * The four context menu switches are checked both when the menu is built and again when an
     * entry is chosen; shareActionEnabled only decides whether the toolbar share item is kept.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Phase of the paused-state blink: each tick applies it to the current time label and then
     * flips it, so the label alternates between visible and invisible.
     */
    private boolean statusBlinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it from background
     * lookup callbacks run on that thread and may touch views.
     */
    private final Handler handler = new Handler();
    private BlinkHandler blinkHandler = new BlinkHandler(new Runnable() {
        @Override
        public final void run() {
            // Does nothing until the time label has been looked up once, because
            // setCurrentTimeText fills currentTimeView lazily.
            if(Audio432704.this.currentTimeView != null) {
                Audio432704.this.currentTimeView.setVisibility(Audio432704.this.statusBlinkVisible?View.VISIBLE:View.INVISIBLE);
                Audio432704.this.statusBlinkVisible = !Audio432704.this.statusBlinkVisible;
            }

        }
    });
    /**
     * Display rotation captured at the end of onCreate, -1 before that.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. It takes priority
     * over autoPlayPending and is reset to -1 once acted on.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to the player service. Its callback refreshes the controls, adopts or hands over
     * the playlist and carries out any pending autoplay request.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder exposes the service object through serviceRef, and the activity keeps it
            // to call methods such as getPlaylist and seekTo directly.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Controls are refreshed before the playlist hand-over; a service that is paused on
            // this screen's list restarts the blink of the time label.
            updatePlayerControls();
            if(audioService != null && isPlayingPlaylist()
                    && audioService.playbackState() == AudioService.PlaybackState.Paused) {
                if(blinkHandler != null) {
                    blinkHandler.start();
                }
            }

            // Reconciles the two lists. When the service holds a non-empty list that isSameAs
            // ours, its instance replaces ours, keeping the index and state it carries, and the
            // adapter redraws from it. When it holds none or an empty one, ours is given to it
            // with play-on-load off. A different non-empty list in the service is left alone.
            if(playlist != null && audioService != null) {
                Playlist newPlaylist = audioService.getPlaylist();
                if(newPlaylist != null && newPlaylist.size() != 0) {
                    if(playlist.isSameAs(newPlaylist)) {
                        playlist = newPlaylist;
                        audioService.startIndex = 0;
                        audioService.setPlayOnLoad(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if(playlistAdapter != null) {
                            playlistAdapter.setPlaylist(newPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setPlayOnLoad(false);
                }

                // Autoplay only runs when a local list exists: an explicit track index plays
                // first, otherwise a pending request plays index 0. Both requests are cleared
                // after use, so a later reconnect does not replay them.
                if(autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if(autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Icons follow the stored preferences through getShuffleMode and getRepeatMode, the
            // same source the options menu uses.
            updateShuffleIcon(Audio432704.this.getShuffleMode());
            updateRepeatIcon(Audio432704.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService field keeps its reference until
            // onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Connection to the cache service; each connection starts a fresh CacheSyncTask.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // Calls mergeAndDelete on audio_cache.dat and selects Audio432704_cache.dat as the
            // current file before the sync task starts, so the task reads the records as they
            // stand after both calls.
            audioCacheService.mergeAndDelete("audio_cache.dat");
            audioCacheService.setCurrentFile("Audio432704_cache.dat");

            // The task reads this activity's playlist and service fields directly through
            // activityRef from its background thread.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activityRef = Audio432704.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheServiceRef = null;
        }
    };
    /**
     * Polls the service once per 1000 ms while it is playing and reschedules itself only in that
     * case, so the loop ends on its own once playback pauses or stops; updatePlayerControls starts
     * it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service reports none; the label then reads 0:00.
                    if(position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }

            }
        }
    };

    /**
     * Builds share text for an item. With a title, the non-empty artist, album and year follow in
     * brackets, separated by commas; a shareable item then gets a space and its url. Without a
     * title the url alone is used, or an empty string when it is null or empty. Example: title
     * Song, artist Band, no album, year 1999 gives Song (Band, 1999). The result is always wrapped
     * in the listening_to format, even for a null item.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";
        if(audioItem != null) {
            String trackText = audioItem.title;
            if(trackText != null && trackText.length() > 0) {
                nowPlaying = audioItem.title;
                String trackArtist = audioItem.artist;
                String trackAlbum = audioItem.album;
                String trackYear = audioItem.year;
                boolean hasArtistInfo = trackArtist != null && trackArtist.length() > 0;
                boolean hasAlbumInfo = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasYearInfo = trackYear != null && trackYear.length() > 0;
                // The bracket is opened only when at least one of artist, album or year is
                // present, so a title alone stays bare.
                if(hasArtistInfo || hasAlbumInfo || hasYearInfo) {
                    nowPlaying = nowPlaying + " (";
                    if(hasArtistInfo) {
                        nowPlaying = nowPlaying + trackArtist;
                        if(hasAlbumInfo) {
                            nowPlaying = nowPlaying + ", " + trackAlbum;
                        }

                        if(hasYearInfo) {
                            nowPlaying = nowPlaying + ", " + trackYear;
                        }
                    } else if(hasAlbumInfo) {
                        nowPlaying = nowPlaying + trackAlbum;
                        if(hasYearInfo) {
                            nowPlaying = nowPlaying + ", " + trackYear;
                        }
                    } else if(hasYearInfo) {
                        nowPlaying = nowPlaying + trackYear;
                    }

                    nowPlaying = nowPlaying + ")";
                }

                // The url goes after the bracketed details, separated by a space only when some
                // text already precedes it.
                if(audioItem.isShareable()) {
                    if(nowPlaying.length() > 0) {
                        nowPlaying = nowPlaying + " ";
                    }

                    nowPlaying = nowPlaying + audioItem.url;
                }
            } else {
                nowPlaying = audioItem.url;
                if(nowPlaying == null || nowPlaying.length() <= 0) {
                    nowPlaying = "";
                }
            }

            return this.getString(R.string.listening_to, new Object[]{nowPlaying});
        } else {
            return this.getString(R.string.listening_to, new Object[]{nowPlaying});
        }
    }

    /**
     * Second step of the ringtone flow, reached once writing system settings is allowed. It
     * records the request, then either asks for storage write permission, using the type 1, 2 or 3
     * as the request code so onRequestPermissionsResult knows which action to resume, or, when
     * permission is already granted, starts the ringtone service at once and clears the record.
     */
    private void setRingtoneOrRequestPermission(final int ringtoneType, final int trackIndex) {
        this.pendingRingtoneType = ringtoneType;
        this.pendingTrackIndex = trackIndex;
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the platform wants a rationale, the confirm dialog comes first and permission
            // is requested only after OK; the request code is read from pendingRingtoneType, which
            // still holds ringtoneType at that point.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            // Besides the negative and positive buttons, any other
                            // outcome drops the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio432704.this.pendingRingtoneType = -1;
                                Audio432704.this.pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio432704.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio432704.this.pendingRingtoneType);
                                break;
                            default:
                                Audio432704.this.pendingRingtoneType = -1;
                                Audio432704.this.pendingTrackIndex = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio432704.this.pendingRingtoneType = -1;
                        Audio432704.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
            }
        } else {
            // Maps menu group numbers to RingtoneManager types: 1 ringtone, 2 notification, 3
            // alarm. Any other value starts nothing, but the pending record is still cleared.
            switch(ringtoneType) {
                case 1:
                    this.startRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.startRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.startRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
            }

            this.pendingRingtoneType = -1;
            this.pendingTrackIndex = -1;
        }

    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, with maxAge sent as the
     * MAX_AGE_MILLISECS extra; onCreate and onRestart pass 86400000 ms, which is 24 hours. The
     * outcome arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev712667.app858675.Audio432704.PlaylistManager.action.LOAD", (Uri) null, this, Audio432704_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev712667.app858675.PlaylistManager.extra.FILENAME", "Audio432704_playlist.json");
        intent.putExtra("com.mivorio.dev712667.app858675.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Final step of a metadata lookup, called from the lookup callbacks. The work is posted to the
     * main-thread handler, where it removes progress dialog 3, fills the info fields and shows
     * dialog 2, whose onPrepareDialog copies them into the view.
     */
    void showTrackInfo(final AudioItem item, final ExpandedItem status) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio432704.this.removeDialog(3);
                    // ExpandedItem.empty() is treated like null: only the title is shown and the
                    // stream status section stays hidden because its text is empty. Otherwise the
                    // status lines are joined with the platform line separator: online or offline,
                    // then current and unique listeners, peak, maximum and bitrate, one per line.
                    if(status != null && status != ExpandedItem.empty()) {
                        String newline = System.getProperty("line.separator");
                        Audio432704.this.trackInfoTitle = status.getInfoText().length() > 0?item.title + newline + newline + status.getInfoText():item.title;
                        String shoutcast = Audio432704.this.getString(status.online != 0?R.string.metadata_status_online:R.string.metadata_status_offline);
                        shoutcast = shoutcast + newline + Audio432704.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(status.currentListeners), Integer.valueOf(status.uniqueListeners)});
                        shoutcast = shoutcast + newline + Audio432704.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(status.peakListeners)});
                        shoutcast = shoutcast + newline + Audio432704.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(status.maxListeners)});
                        shoutcast = shoutcast + newline + Audio432704.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(status.bitrate)});
                        Audio432704.this.trackInfoShoutcast = shoutcast;
                    } else {
                        Audio432704.this.trackInfoTitle = item.title;
                        Audio432704.this.trackInfoShoutcast = "";
                    }

                    // Artist, album and year are blanked so values from an earlier file lookup
                    // cannot show for this item; onPrepareDialog then hides their sections.
                    Audio432704.this.trackInfoArtist = "";
                    Audio432704.this.trackInfoAlbum = "";
                    Audio432704.this.trackInfoYear = "";
                    Audio432704.this.trackInfoDescription = item.description;
                    Audio432704.this.trackInfoScrollY = 0;
                    Audio432704.this.showingTrackInfo = true;
                    Audio432704.this.showDialog(2);
                    Audio432704.this.isNewBadHtml(item.url);
                }
            });
        }

    }

    /**
     * Drops an info dialog left from an earlier lookup, so only the new one shows.
     */
    void removeAnyExistingTrackInfoDialog() {
        removeDialog(2);
    }

    /**
     * Called once a lookup has filled the info fields: nothing is pending any more, and the new
     * info shows from its top.
     */
    void saveTrackInfo() {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        this.trackInfoScrollY = 0;
    }

    /**
     * Shows the kept title in the info view, if one is built.
     */
    void updateTrackInfoString() {
        if(this.trackInfoView != null) {
            ((TextView) this.trackInfoView.findViewById(R.id.title_text)).setText(
                    this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
                            : this.getString(R.string.track_has_no_title));
        }
    }

    /**
     * Tints the shuffle indicator: SHUFFLE keeps the current drawable and uses the active colour,
     * while SEQUENTIAL and any other mode reset the drawable and use the inactive colour. Nothing
     * happens when the controls are not inflated.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            int color;
            switch(shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveIconColor;
                    break;
                case SHUFFLE:
                    color = this.activeIconColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the local list and to the service's list, updates the icon, stores
     * the mode under PLAYLIST_MODE and shows the toast when a message is given. Choosing SHUFFLE
     * reshuffles the local list each time, even if it was already shuffled.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if(this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if(this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is reshuffled only when there is no local list or its tracks
            // differ from the local one; when both hold the same tracks, the service's copy keeps
            // its order.
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.sameTracks(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        this.updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = this.getAppPreferences();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                // commit writes synchronously, so the stored mode is in place before
                // getShuffleMode next reads it.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat drawable in the inactive colour, ONE_TRACK the repeat-one
     * drawable and ALL_TRACKS the plain drawable, both in the active colour. The colorPrimary
     * filter set for ALL_TRACKS is replaced by the active-colour SRC_IN filter applied after the
     * switch.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if(repeatView != null) {
            int color;
            switch(repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveIconColor;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.activeIconColor;
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    color = this.activeIconColor;
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service and on the local list, updates the icon and stores it under
     * REPEAT_MODE; getRepeatMode reads that preference back, so it is what the menus and later
     * screens show.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIcon(repeatMode);
        SharedPreferences prefs = this.getAppPreferences();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; the cancel
     * listener covers the back key and outside touches, which fire neither button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause shows only when playback runs and the service plays this screen's list; in every other
     * case play shows, including while the service plays some other list. Buttons are looked up
     * lazily and kept.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingPlaylist = isPlaying && this.isPlayingPlaylist();
        if(this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(isPlayingPlaylist) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(isPlayingPlaylist) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * path the service maps it to; the sync task uses it to tell whether a cache record is backed
     * by a file on disk.
     */
    static boolean hasCachedFile(Audio432704 activity, String fileName) {
        return activity.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(activity.audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for any non-null url that differs from lastBadHtml; while lastBadHtml is null every
     * non-null url counts as new.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * First step for ringtone actions when the app may not write system settings. OK opens the
     * system screen for this package with request code 50; onActivityResult checks again and, if
     * writing is now allowed, continues into setRingtoneOrRequestPermission with the recorded type
     * and index. Cancel or back clears the record.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int trackIndex) {
        this.pendingRingtoneType = ringtoneType;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio432704.this.pendingRingtoneType = -1;
                        Audio432704.this.pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev712667.app858675"));
                        Audio432704.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Audio432704.this.pendingRingtoneType = -1;
                        Audio432704.this.pendingTrackIndex = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio432704.this.pendingRingtoneType = -1;
                Audio432704.this.pendingTrackIndex = -1;
            }
        });
    }

    // Hands the given playlist to the service, keeping the service's current track and state when it plays the same list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if(this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.syncState();
                // When the service still holds the old local list, no index matching is needed and
                // only the state is copied below. When it holds a list that is not isSameAs the
                // new one, nothing is handed over and the method returns.
                if(!servicePlaylist.sameAs((Object) this.playlist)) {
                    if(!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service list's index is kept when it points at the item the service is
                    // playing; otherwise that item is looked up in the new list by identity, then
                    // by url. Example: service index -1, playing item found by url at position 7
                    // of the new list, so 7 becomes current.
                    int index = servicePlaylist.getCurrentIndex();
                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem nowPlayingItem = this.audioService.getCurrentItem();
                        if(nowPlayingItem != null) {
                            index = newPlaylist.indexOf(nowPlayingItem);
                            if(index == -1) {
                                index = newPlaylist.indexOfUrl(nowPlayingItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index rejected by isValidIndex leaves the new list's current index as it
                    // was.
                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copies the service's playback state into the new list so the adapter and saved
                // state reflect it.
                newPlaylist.playbackState = this.audioService.playbackState();
            }

            // Also reached when the service had no list at all, in which case the new list is
            // handed over without any matching.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * A single Toast is reused, so rapid messages replace each other instead of queueing. It is
     * shown for Toast.LENGTH_SHORT.
     */
    private void showToast(String text) {
        if(text != null && text.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }

        }
    }

    /**
     * colorAccent -1 asks for a colour derived from the toolbar theme: the contrast colour of its
     * target becomes the active colour, and if the theme attribute resolves to 0 the active colour
     * keeps its earlier value. The inactive colour starts equal to the active one and is adjusted
     * by ThemeUtils.applyColor when the theme resolves. Controls are then retinted, with shuffle
     * and repeat set to the inactive colour regardless of mode until the icon updaters run.
     */
    private void applyThemeColors(int colorAccent) {
        int toolbarThemeRes;
        if(colorAccent == -1) {
            toolbarThemeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if(toolbarThemeRes != 0) {
                colorAccent = ThemeUtils.getContrastColor(ThemeUtils.getThemeTarget(this, toolbarThemeRes));
                this.activeIconColor = colorAccent;
            }
        } else {
            this.activeIconColor = colorAccent;
        }

        this.inactiveIconColor = this.activeIconColor;
        toolbarThemeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if(toolbarThemeRes != 0) {
            this.inactiveIconColor = ThemeUtils.applyColor(ThemeUtils.getThemeTarget(this, toolbarThemeRes), this.activeIconColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if(playView != null) {
            playView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if(pauseView != null) {
            pauseView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if(titleView != null) {
            titleView.setTextColor(this.activeIconColor);
        }

        TextView currentTimeLabel = (TextView) findViewById(R.id.time_current);
        if(currentTimeLabel != null) {
            currentTimeLabel.setTextColor(this.activeIconColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if(prevView != null) {
            prevView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView iconView = (ImageView) findViewById(R.id.next);
        if(iconView != null) {
            iconView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView) findViewById(R.id.indicator_shuffle);
        if(iconView != null) {
            iconView.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView) findViewById(R.id.indicator_repeat);
        if(iconView != null) {
            iconView.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeLabel = (TextView) findViewById(R.id.time_total);
        if(totalTimeLabel != null) {
            totalTimeLabel.setTextColor(this.activeIconColor);
        }

    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for TYPE_RINGTONE only, that the device has telephony; each
     * failure shows a long toast and stops. Otherwise SetRingtoneService receives the item, the
     * playlist folder and the type, and answers with a RINGTONE_SET or ERROR broadcast.
     */
    private void startRingtoneService(int trackIndex, int ringtoneType) {
        if("mounted".equals(Environment.getExternalStorageState())) {
            if(this.playlist != null) {
                AudioItem audioItem = null;
                if(this.playlist.isValidIndex(trackIndex)) {
                    audioItem = this.playlist.getItem(trackIndex);
                }

                if(audioItem != null) {
                    if(audioItem.source.isLive()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getRingtoneTypeLabel(ringtoneType)}), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if(!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev712667.app858675.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev712667.app858675.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.mivorio.dev712667.app858675.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getRingtoneTypeLabel(ringtoneType)}), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The label is looked up once and kept; without the view the text is dropped.
     */
    private void setTotalTimeText(String totalTime) {
        if(this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }

        if(this.totalTimeView != null) {
            this.totalTimeView.setText(totalTime);
        }

    }

    /**
     * Marks the index as current on the local list, then, when the adapter yields an item and the
     * service is known, hands the whole list to the service and sends a play intent carrying the
     * index. With no service yet, no intent is sent, but the local index change stands.
     */
    private void playTrackAt(int trackIndex) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem = null;
        if(playlistAdapter != null) {
            audioItem = (AudioItem) playlistAdapter.getItem(trackIndex);
        }

        if(audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setPlayOnLoad(false);
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.mivorio.dev712667.app858675.extra.TRACK_INDEX", trackIndex);
            this.startService(playIntent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            this.trackTitleView = null;
            // When the binding was lost, binding with the play intent reconnects, and
            // onServiceConnected refreshes the controls then; otherwise they are refreshed now.
            if(!this.serviceBound) {
                this.serviceBindRequested = true;
                this.bindService(playIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updatePlayerControls();
            }
        }
    }

    private void setCurrentTimeText(String currentTimeText) {
        if(this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if(this.currentTimeView != null) {
            this.currentTimeView.setText(currentTimeText);
        }

    }

    /**
     * Returns audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_" + "event";
    }

    /**
     * Takes RingtoneManager type constants, not menu group numbers: TYPE_RINGTONE,
     * TYPE_NOTIFICATION and TYPE_ALARM map to their labels, and any other value, including 3,
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        String labelString;
        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                labelString = this.getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelString = this.getString(R.string.notification_sound);
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            case RingtoneManager.TYPE_ALARM:
                labelString = this.getString(R.string.alarm_sound);
        }

        return labelString;
    }

    /**
     * statusText is updated even when the view is missing, so the text is kept for saving and for
     * later comparisons.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if(this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }

    }

    /**
     * Sends the EXPAND request with the resource array ids for files, titles, descriptions and
     * types and asks the manager to save after expanding. The builder's playlist, carrying the
     * stored modes, is put in the manager's static last-playlist slot before the intent goes out.
     * The spinner runs until PLAYLIST_EXPANDED or an expanding error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev712667.app858675.Audio432704.PlaylistManager.action.EXPAND", (Uri) null, this.getApplicationContext(), Audio432704_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.storageKey = "Audio432704/playlist_858675_712667_432704";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClass = this.getClass().getName();
        Audio432704_PlaylistManager.setLastPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev712667.app858675.PlaylistManager.extra.FILES_RES_ID", R.array.Audio432704_track_files);
        intent.putExtra("com.mivorio.dev712667.app858675.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio432704_track_titles);
        intent.putExtra("com.mivorio.dev712667.app858675.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio432704_track_descriptions);
        intent.putExtra("com.mivorio.dev712667.app858675.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio432704_track_types);
        intent.putExtra("com.mivorio.dev712667.app858675.PlaylistManager.extra.FILENAME", "Audio432704_playlist.json");
        intent.putExtra("com.mivorio.dev712667.app858675.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshSpinner();
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current list, then scrolls to
     * the position saved by savePlaybackState, 0 if none. With the service known, pending autoplay
     * runs only when it is loading or paused on a different list, so a track already playing from
     * this list is not restarted; either request is consumed even when nothing plays.
     */
    private void refreshPlaylistView() {
        if(this.recyclerView != null) {
            if(this.recyclerView.getAdapter() == null) {
                PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio432704);
                this.recyclerView.setAdapter(playlistAdapter);
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if(playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if(preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if(this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            if(this.playlist != null && this.audioService != null) {
                if(this.autoPlayTrack >= 0) {
                    boolean playlistIsSame = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if(this.audioService.isLoading() || this.audioService.isPaused() && !playlistIsSame) {
                        this.playTrackAt(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                } else if(this.autoPlayPending) {
                    boolean playlistIsSame = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if(this.audioService.isLoading() || this.audioService.isPaused() && !playlistIsSame) {
                        this.playTrackAt(0);
                    }
                } else {
                    return;
                }

                this.autoPlayPending = false;
            }
        }

    }

    /**
     * Named preferences file that holds the shuffle and repeat modes; the list position lives
     * instead in this activity's own getPreferences file.
     */
    private SharedPreferences getAppPreferences() {
        return this.getSharedPreferences("com.mivorio.dev712667.app858675.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF. Enum.valueOf never returns null, so the playlist,
     * service and OFF fallbacks apply only when the preferences object is null, and a stored name
     * matching no constant throws IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = this.getAppPreferences();
        if(prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if(repeatMode == null) {
            if(this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if(this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL, with the same
     * fallback order and the same exception for an unknown stored name.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = this.getAppPreferences();

        Playlist.ShuffleMode shuffleMode = null;
        if(prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if(shuffleMode == null) {
            if(this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if(this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, 0 when none is fully visible, together with the list's
     * playback state name and current index. Nothing is saved before the layout manager exists.
     */
    private void savePlaybackState() {
        int listIndex;
        if(this.layoutManager != null) {
            listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if(preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if(editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if(this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name()).putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * True only when the service is known, a local list exists and the service's list isSameAs it;
     * most control updates and every AudioServiceReceiver action depend on this.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Below Android M there is no per-app grant, so writing settings counts as allowed.
     */
    private boolean canWriteSystemSettings() {
        boolean canWriteSystemSettings = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSystemSettings = Settings.System.canWrite(this);
        }

        return canWriteSystemSettings;
    }

    /**
     * PHONE_TYPE_NONE means the device has no phone radio. If TelephonyManager is unavailable the
     * device is assumed to have one.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager phone = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if(phone != null) {
            hasTelephony = phone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return hasTelephony;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent screen class names come from a string array resource.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio432704_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        return reachability.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Puts the progress view into the refresh item when it exists; otherwise the flag stays set so
     * onCreateOptionsMenu shows the spinner later.
     */
    private void showRefreshSpinner() {
        this.startProgressWhenReady = true;
        if(this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(R.layout.refresh_progress);
            this.startProgressWhenReady = false;
        }

    }

    /**
     * Clears both the spinner and the deferred request, so a menu built later does not show it
     * again.
     */
    private void hideRefreshSpinner() {
        if(this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(null);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * Rebuilds the control bar. When the service plays this list and has a track, the seek bar max
     * is the duration, progress and both labels come from the service, a -1 position or duration
     * shows 0:00, and the poll starts if playing; the title is taken from the service only when
     * nothing real is shown yet. Otherwise everything resets to 0:00 and no_track, the blink stops
     * and the list redraws.
     */
    private void updatePlayerControls() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if(this.seekBar != null) {
            if(this.audioService != null && this.isPlayingPlaylist()) {
                this.seekBar.setEnabled(true);
                if(this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if(this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getTitle());
                    }

                    String currentTime = "0:00";
                    int audioDur = this.audioService.getPosition();
                    if(audioDur != -1) {
                        this.seekBar.setProgress(audioDur);
                        currentTime = TimeFormat.format(audioDur);
                    } else {
                        this.seekBar.setProgress(0);
                    }

                    this.setCurrentTimeText(currentTime);
                    audioDur = this.audioService.getDuration();
                    currentTime = "0:00";
                    if(audioDur != -1) {
                        currentTime = TimeFormat.format(audioDur);
                    }

                    this.setTotalTimeText(currentTime);
                    if(this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressRunnable, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // Only user drags seek, and only while the service plays this list; the label
                // follows the drag either way. setProgress calls from code arrive with fromUser
                // false and are ignored.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if(fromUser && Audio432704.this.audioService != null) {
                            if(Audio432704.this.isPlayingPlaylist()) {
                                Audio432704.this.audioService.seekTo(progress);
                            }

                            Audio432704.this.setCurrentTimeText(TimeFormat.format(progress));
                        }

                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopStatusBlink();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * The playlist reaches the manager through a static slot set just before the SAVE intent, not
     * inside the intent; the PLAYLIST_SAVED reply causes no change here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev712667.app858675.Audio432704.PlaylistManager.action.SAVE", (Uri) null, this, Audio432704_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev712667.app858675.PlaylistManager.extra.FILENAME", "Audio432704_playlist.json");
        Audio432704_PlaylistManager.setLastPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Leaves the time label visible whatever phase the blink stopped in.
     */
    private void stopStatusBlink() {
        if(this.blinkHandler != null && this.currentTimeView != null) {
            this.blinkHandler.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public final void onItemClick(int index) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if(index >= 0) {
            this.playTrackAt(index);
            getEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    /**
     * The group id selects the action and the item id carries the list position, which
     * onContextItemSelected reads back: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. The
     * ringtone entry also needs telephony, and an invalid position gets no entries at all.
     */
    @Override
    public final void onCreateItemMenu(ContextMenu menu, int position) {
        if(this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(this.ringtoneMenuEnabled && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 50 is handled here; the result code is ignored and the outcome is
        // judged by checking canWriteSystemSettings again.
        if(requestCode == 50) {
            if(this.canWriteSystemSettings()) {
                if(this.pendingRingtoneType != -1 && this.pendingTrackIndex != -1) {
                    this.setRingtoneOrRequestPermission(this.pendingRingtoneType, this.pendingTrackIndex);
                }
            } else {
                this.pendingRingtoneType = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if(view != null) {
            switch(view.getId()) {
                case R.id.indicator_shuffle: {
                    Playlist.ShuffleMode mode = this.getShuffleMode();
                    // Any mode other than SEQUENTIAL counts as on, so pressing the button switches
                    // shuffle off.
                    if(mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    } else {
                        this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                case R.id.indicator_repeat:
                    Playlist.RepeatMode mode = this.getRepeatMode();
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                    // step.
                    switch(mode) {
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    }
                    break;
                // Hands the list to the service and plays from the list's current index, or 0 when
                // there is no list, with player type 0. Nothing happens before the service
                // connects.
                case R.id.play:
                    if(this.audioService != null) {
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.startIndex = 0;
                        Intent playIntent = new Intent(this.audioService.getPlayAction(), (Uri) null, this, this.audioService.getClass());
                        int selectedTrackIndex = 0;
                        if(this.playlist != null) {
                            selectedTrackIndex = this.playlist.getCurrentIndex();
                        }

                        playIntent.putExtra("com.mivorio.dev712667.app858675.extra.TRACK_INDEX", selectedTrackIndex);
                        playIntent.putExtra("com.mivorio.dev712667.app858675.extra.PLAYER_TYPE", 0);
                        this.startService(playIntent);
                        getEventName();
                        this.getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if(this.audioService != null) {
                        this.startService(new Intent(this.audioService.getPauseAction(), (Uri) null, this, this.audioService.getClass()));
                    }
                    break;
                case R.id.stop:
                    if(this.audioService != null) {
                        this.startService(new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass()));
                    }
                    break;
                // While the service plays this list the service moves the track; otherwise only
                // the local selection moves and the list redraws, without starting playback. Next
                // below works the same way.
                case R.id.prev:
                    if(this.isPlayingPlaylist()) {
                        this.startService(new Intent(this.audioService.getPrevAction(), (Uri) null, this, this.audioService.getClass()));
                    } else if(this.playlist != null) {
                        this.playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if(this.isPlayingPlaylist()) {
                        this.startService(new Intent(this.audioService.getNextAction(), (Uri) null, this, this.audioService.getClass()));
                    } else if(this.playlist != null) {
                        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Dispatches on group id, with the list position as item id: 1 to 4 and 6 are the entries
     * built in onCreateItemMenu, 11 to 19 handle downloads, playback and cache actions. The outer
     * switch is labelled groups, so break groups reaches the final return true, and a plain break
     * in the inner switch reaches the analytics calls and also returns true. Unknown groups go to
     * the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 goes straight to the superclass.
        if(itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Dialog 3 is the progress dialog. Its onPrepareDialog starts the metadata fetch for
        // pendingTrackInfoItem.
        if(groupId == 6) {
            if(this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(itemId);
                if(audioItem != null) {
                    audioItem.source.isLive();
                    // The item is parked before showDialog because onPrepareDialog for dialog 3
                    // reads pendingTrackInfoItem and takes its error path when it is null.
                    this.pendingTrackInfoItem = audioItem;
                    this.showDialog(3);
                }
            }
            return true;
        }

        groups:
        switch(groupId) {
            // Each sound group first checks the system settings permission and starts the settings
            // flow when it is missing. A disabled entry still consumes the click by returning true
            // at the end.
            case 1:
                if(this.ringtoneMenuEnabled) {
                    if(this.canWriteSystemSettings()) {
                        this.setRingtoneOrRequestPermission(1, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(1, itemId);
                    return true;
                }
                break;
            case 2:
                if(this.notificationMenuEnabled) {
                    if(this.canWriteSystemSettings()) {
                        this.setRingtoneOrRequestPermission(2, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(2, itemId);
                    return true;
                }
                break;
            case 3:
                if(this.alarmMenuEnabled) {
                    if(this.canWriteSystemSettings()) {
                        this.setRingtoneOrRequestPermission(3, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(3, itemId);
                    return true;
                }
                break;
            // The share text comes from getNowPlayingText, with the app name fallback used only
            // for empty text. A missing list or item shows a toast and still returns true.
            case 4:
                if(this.shareMenuEnabled) {
                    Intent shareIntent = null;
                    if(this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if(audioItem != null) {
                            String nowPlaying = this.getNowPlayingText(audioItem);
                            if(nowPlaying.length() == 0) {
                                nowPlaying = this.getString(R.string.listening_to, new Object[]{DeviceInfo.getAppName(this, this.appIconResId)});
                            }

                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if(shareIntent != null) {
                        this.startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            default: {
                switch(groupId) {
                    // Download then play: a PendingIntent for AudioService's PLAY action carries
                    // the index, player type 0, playlist id, manager action prefix, title and a
                    // second PendingIntent that reloads the saved playlist. Each PendingIntent
                    // gets its own NotificationIds.nextId request code so it is not matched with
                    // an earlier one whose intent compares equal. The cache service gets it
                    // directly when bound, otherwise through a DOWNLOAD intent with AUTOPLAY true.
                    case 11:
                        if(this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(itemId);
                            // Only cacheable, non-live items qualify; any other item falls through
                            // to return true with no action.
                            if(audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                                int requestCode = NotificationIds.nextId();
                                Playlist currentPlaylist = this.playlist;
                                String title = audioItem.title;
                                Intent playIntent = new Intent("com.mivorio.dev712667.app858675.audio.action.PLAY", (Uri) null, this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev712667.app858675.extra.TRACK_INDEX", itemId);
                                playIntent.putExtra("com.mivorio.dev712667.app858675.extra.PLAYER_TYPE", 0);
                                if(currentPlaylist != null) {
                                    playIntent.putExtra("com.mivorio.dev712667.app858675.extra.PLAYLIST_ID", currentPlaylist.id);
                                }

                                playIntent.putExtra("com.mivorio.dev712667.app858675.extra.PLAYLIST_MANAGER_PREFIX", Audio432704_PlaylistManager.getActionPrefix());
                                if(title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev712667.app858675.extra.TITLE", title);
                                }

                                Intent loadIntent = Audio432704_PlaylistManager.createLoadIntent(this, "Audio432704_playlist.json");
                                playIntent.putExtra("com.mivorio.dev712667.app858675.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.nextId(), loadIntent, 0));
                                PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if(playPendingIntent != null) {
                                    if(this.audioCacheService != null) {
                                        this.audioCacheService.startDownload(audioItem.url, false, true, playPendingIntent);
                                        break;
                                    }

                                    Intent downloadIntent = new Intent("com.mivorio.dev712667.app858675.AudioCache.action.DOWNLOAD", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev712667.app858675.extra.FROM_URI", audioItem.url);
                                    downloadIntent.putExtra("com.mivorio.dev712667.app858675.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev712667.app858675.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    this.startService(downloadIntent);
                                    break;
                                }

                                // Reached only when PendingIntent.getService returns null.
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                        break groups;
                    // Queues a download without autoplay, directly when the cache service is bound
                    // and otherwise by a DOWNLOAD intent to AudioCacheService.
                    case 12:
                        if(this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(itemId);
                            if(audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                                if(this.audioCacheService != null) {
                                    this.audioCacheService.download(audioItem.url);
                                    return true;
                                }

                                Intent downloadIntent = new Intent("com.mivorio.dev712667.app858675.AudioCache.action.DOWNLOAD", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev712667.app858675.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("com.mivorio.dev712667.app858675.extra.AUTOPLAY", false);
                                this.startService(downloadIntent);
                                return true;
                            }
                        }
                        break groups;
                    // Cancelling needs the bound cache service; there is no intent fallback, so
                    // without it nothing happens.
                    case 13:
                        if(this.playlist != null && this.audioCacheService != null) {
                            AudioItem audioItem = this.playlist.getItem(itemId);
                            if(audioItem != null) {
                                this.audioCacheService.cancelDownload(audioItem.url);
                                return true;
                            }
                        }
                        break groups;
                    // Both groups simply play the chosen row.
                    case 14:
                    case 15:
                        this.playTrackAt(itemId);
                        break;
                    // Pause here and stop in group 17 act only when the chosen row is the current
                    // track of the list the service plays; for any other row nothing is sent.
                    case 16:
                        if(this.audioService != null && this.playlist != null
                                && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentTrack(itemId)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setPlayOnLoad(false);
                            this.startService(new Intent(this.audioService.getPauseAction(), (Uri) null, this, this.audioService.getClass()));
                            return true;
                        }
                        break groups;
                    case 17:
                        if(this.audioService != null && this.playlist != null
                                && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentTrack(itemId)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setPlayOnLoad(false);
                            this.startService(new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass()));
                            return true;
                        }
                        break groups;
                    // Rewinds the current track to 0 and clears its stored cache progress, or, for
                    // any other row, only clears the stored progress. The list redraws only when
                    // something changed and an adapter exists; true is returned in every case.
                    case 18:
                        if(this.audioService != null && this.playlist != null) {
                            boolean changed = false;
                            if(this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentTrack(itemId)) {
                                this.audioService.startIndex = 0;
                                this.audioService.setPlayOnLoad(false);
                                this.audioService.seekTo(0);
                                if(this.audioCacheService != null) {
                                    this.audioCacheService.setProgress(this.playlist.getItemKey(itemId), 0);
                                }
                                changed = true;
                            } else if(this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getItemKey(itemId), 0);
                                changed = true;
                            }

                            if(changed) {
                                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if(adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break groups;
                    // Deletes the cached file directly when the cache service is bound, otherwise
                    // through a DELETE intent.
                    case 19:
                        if(this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(itemId);
                            if(audioItem != null) {
                                if(this.audioCacheService != null) {
                                    this.audioCacheService.deleteCachedFile(audioItem.url);
                                    return true;
                                }

                                Intent deleteIntent = new Intent("com.mivorio.dev712667.app858675.AudioCache.action.DELETE", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev712667.app858675.extra.FROM_URI", audioItem.url);
                                this.startService(deleteIntent);
                                return true;
                            }
                        }
                        break groups;
                    default:
                        return super.onContextItemSelected(item);
                }

                getEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
        }

        return true;
    }

    /**
     * Wires the controls, restores saved state and then picks the playlist source. With the
     * manager idle, an expandable list is loaded asynchronously while a plain one is built from
     * resource arrays and shown at once; with the manager busy, the list will arrive by its
     * broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio432704_activity_title);
        ViewStub controlsStub = (ViewStub) this.findViewById(R.id.music_controls);
        if(controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID makes the inflated layout keep its own root id instead of taking one from the
            // stub.
            controlsStub.setInflatedId(View.NO_ID);
            if(controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if(this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if(repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if(this.appIconResId == -1) {
            this.appIconResId = DeviceInfo.getAppIconResId(this);
        }

        boolean restoringTrackInfo;
        // restoringTrackInfo is true when the dialog was showing or a lookup was running before
        // recreation; it then makes the first load use a max age of 0.
        if(savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if(this.pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = this.getIntent();
        if(intent != null) {
            // AutoPlayTrack defaults to -1, meaning no explicit track.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;
        if(!Audio432704_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio432704_track_types, R.array.Audio432704_track_files);
            if(this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms is 24 hours; 0 is passed instead when the track info dialog was up
                // or being fetched before recreation.
                this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // A plain list is built synchronously from the four resource arrays, with the
                // stored modes and this class as owner, and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.storageKey = "Audio432704/playlist_858675_712667_432704";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Audio432704_track_files, R.array.Audio432704_track_titles, R.array.Audio432704_track_descriptions, R.array.Audio432704_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getShuffleMode();
                resourceBuilder.repeatMode = this.getRepeatMode();
                resourceBuilder.ownerClass = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.refreshPlaylistView();
            }
        } else {
            // Only a fresh start recomputes expandability here; a recreated activity already
            // restored it and needRefreshAction from the bundle.
            if(savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio432704_track_types, R.array.Audio432704_track_files);
            }

            if(Audio432704_PlaylistManager.isExpanding(this)) {
                this.showRefreshSpinner();
            }
        }

        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        this.findViewById(R.id.contentAdLayout);
        AdManager.loadAd();
        Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if(defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }

        // -1 selects the theme-derived accent until onToolbarSwatchReady supplies a real one.
        this.applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case 2:
                // The inflated view is kept in trackInfoView so onPrepareDialog,
                // updateTrackInfoString and onSaveInstanceState can reach its children.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio432704.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio432704.this.showingTrackInfo = false;
                    }
                }).create();
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner cancels the running lookup and removes the cached dialog,
                // so a later showDialog(3) builds a new one and starts a new lookup in
                // onPrepareDialog. With no running task the cancel changes nothing here.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if(Audio432704.this.trackInfoTask != null) {
                            Audio432704.this.trackInfoTask.cancel(true);
                            Audio432704.this.trackInfoTask = null;
                            Audio432704.this.pendingTrackInfoItem = null;
                            Audio432704.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Share is pinned to the action bar when enabled and removed otherwise. The refresh item is
     * remembered only when needRefreshAction is set, and a spinner requested earlier is applied
     * now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem shareMenuItem;
        if(this.shareActionEnabled) {
            shareMenuItem = menu.findItem(R.id.share);
            if(shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.startProgressWhenReady) {
                this.showRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        this.findViewById(R.id.contentAdLayout);
        AdManager.loadAd();
    }

    /**
     * audioService is cleared only here, so between onStop and onDestroy the field still refers to
     * the service.
     */
    @Override
    protected void onDestroy() {
        if(this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackInfoItem = null;
        this.audioService = null;
        this.blinkHandler.stop();
        super.onDestroy();
    }

    /**
     * Shuffle entries leave handled false, so their return value comes from
     * super.onOptionsItemSelected; repeat entries count as handled only when a list exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch(item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                this.savePlaybackState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, (String) null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, (String) null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, (String) null);
                    handled = true;
                }
                break;
            // Prefers the service's track: its title unless it reads no_track, plus the url for a
            // shareable item. Without a service track, the list's current item goes through
            // getNowPlayingText. Empty text falls back to the app name.
            case R.id.share: {
                Intent intent;
                String nowPlaying = "";
                if(this.audioService != null && this.audioService.hasTrack()) {
                    String trackTitle = this.audioService.getTitle();
                    if(trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        nowPlaying = this.getString(R.string.listening_to, new Object[]{trackTitle});
                    }

                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if(audioItem != null && audioItem.isShareable()) {
                        if(nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }

                        nowPlaying = nowPlaying + audioItem.url;
                    }
                } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = this.playlist.getCurrentItem();
                    nowPlaying = this.getNowPlayingText(audioItem);
                }

                if(nowPlaying.length() == 0) {
                    nowPlaying = this.getString(R.string.listening_to, new Object[]{DeviceInfo.getAppName(this, this.appIconResId)});
                }

                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", nowPlaying);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, (String) null);
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, (String) null);
                break;
            case R.id.stop:
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }

        if(!handled && !super.onOptionsItemSelected(item)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Saves the list position and playback state each time the screen leaves the foreground;
     * refreshPlaylistView reads the position back.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            // Each section of the info layout, artist, album, year, stream status and description,
            // shows with its heading and divider only when its text is non-empty, and is hidden as
            // a group otherwise.
            case 2:
                if(this.showingTrackInfo && this.trackInfoView != null) {
                    TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if(titleText != null) {
                        titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0?this.trackInfoTitle:this.getString(R.string.track_has_no_title));
                    }

                    View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if(artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if(artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if(artistText != null) {
                            artistText.setText(this.trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }

                        if(artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }

                        if(artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if(albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }

                        if(albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if(albumText != null) {
                            albumText.setText(this.trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }

                        if(albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }

                        if(albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if(yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }

                        if(yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if(yearText != null) {
                            yearText.setText(this.trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }

                        if(yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }

                        if(yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if(shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if(shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if(shoutcastText != null) {
                            shoutcastText.setText(this.trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }

                        if(shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }

                        if(shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if(descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if(descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if(descriptionText != null) {
                            descriptionText.setText(this.trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                            if(scrollView != null) {
                                // The scroll is posted so it runs after the view has laid out the
                                // new description text.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, Audio432704.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if(descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }

                        if(descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }

                        if(descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // Chooses the lookup for pendingTrackInfoItem: a live item uses the stream lookup
                // unless its url equals lastBadHtml, an asset item reads a descriptor from the
                // app's assets, and any other item passes its url to MetadataTask. Each started
                // task is stored in trackInfoTask so it can be cancelled.
                final AudioItem currentAudioItem = this.pendingTrackInfoItem;
                if(currentAudioItem != null) {
                    if(currentAudioItem.source.isLive()) {
                        if(this.isNewBadHtml(currentAudioItem.url)) {
                            this.pendingTrackInfoItem = currentAudioItem;
                            ItemCallbackHost.ItemCallback taskCallback = new ItemCallbackHost.ItemCallback() {
                                @Override
                                public final void onItemExpanded(ExpandedItem metadata) {
                                    Audio432704.this.showTrackInfo(currentAudioItem, metadata);
                                }
                            };
                            ItemCallbackHost streamTask = new ItemCallbackHost(new Audio432704ItemCallback(this, currentAudioItem));
                            this.trackInfoTask = streamTask;
                            streamTask.execute(new String[]{currentAudioItem.url});
                        } else {
                            this.showTrackInfo(currentAudioItem, ExpandedItem.empty());
                        }
                        return;
                    }

                    this.pendingTrackInfoItem = currentAudioItem;
                    TrackInfoCallback fileCallback = new Audio432704TrackInfoCallback(this, currentAudioItem);
                    if(currentAudioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(fileCallback);
                        this.trackInfoTask = assetTask;
                        try {
                            String source = currentAudioItem.url;
                            // A restored dialog may be prepared before the playlist is back.
                            String assetFolder = this.playlist != null ? this.playlist.folder : null;
                            // Example: folder music and url a.mp3 give music/a.mp3; a null or
                            // empty folder leaves a.mp3 as is.
                            String assetPath = assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + source : source;
                            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if(this.handler != null) {
                                Runnable showEmptyInfo = new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio432704.this.showTrackInfo(currentAudioItem, ExpandedItem.empty());
                                    }
                                };
                                this.handler.post(new Audio432704ShowInfoRunnable(this, currentAudioItem));
                            }
                        }
                        return;
                    }

                    MetadataTask fileTask = new MetadataTask(fileCallback);
                    this.trackInfoTask = fileTask;
                    fileTask.execute(new String[]{currentAudioItem.url});
                } else if(this.handler != null) {
                    Runnable removeProgress = new Runnable() {
                        @Override
                        public final void run() {
                            Audio432704.this.removeDialog(3);
                        }
                    };
                    this.handler.post(new Audio432704ErrorRunnable(this));
                }
        }

    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu opens; ONE_TRACK
     * and ALL_TRACKS pick their items, any other repeat mode checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if(shuffleMenu != null) {
                MenuItem checkedItem = shuffleMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL?R.id.shuffle_mode_off:R.id.shuffle_mode_on);
                if(checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if(repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if(repeatMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch(repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem checkedItem = repeatMenu.findItem(checkedId);
                if(checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the types sent by setRingtoneOrRequestPermission and map to the
     * RingtoneManager types with the parked track index. An empty result array, which the platform
     * sends when the request is interrupted, starts nothing. The parked request is cleared for
     * every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startRingtoneService(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startRingtoneService(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startRingtoneService(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists refresh on restart: the manager's stored status EXPANDED expands
        // again, SAVED reloads with a 24 hour max age, and any other status does nothing.
        if(this.playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio432704_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys match those read in onCreate. The scroll offset is refreshed from the live view only
     * while dialog 2 shows; otherwise the key is left out and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(this.pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Binding with BIND_AUTO_CREATE starts the service if needed. Receivers are
        // created only when null, and onStop nulls them, so each start registers exactly once.
        if(!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev712667.app858675.audio.action.START", (Uri) null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev712667.app858675.extra.PLAYER_TYPE", 0);
            this.bindService(startIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound on every start and unbound on every stop, so each start runs
        // a new sync pass once it connects.
        this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);

        if(this.audioServiceReceiver == null) {
            // Local broadcasts from the player service: state, now-playing text, position, track
            // change and errors.
            IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev712667.app858675.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev712667.app858675.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev712667.app858675.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev712667.app858675.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev712667.app858675.broadcast.ERROR");
            audioServiceFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, audioServiceFilter);
            }
        }

        if(this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev712667.app858675.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev712667.app858675.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if(this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }

        if(this.playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev712667.app858675.Audio432704.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev712667.app858675.Audio432704.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev712667.app858675.Audio432704.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev712667.app858675.Audio432704.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev712667.app858675.Audio432704.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if(this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }

        // Runs even before the service connects, showing the reset state until onServiceConnected
        // refreshes it.
        this.updatePlayerControls();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the sync
     * task, unbinds both services and unregisters the receivers. Cached view references are
     * cleared so the next start finds them again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if(this.playlistExpandable && !Audio432704_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if(this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        this.unbindService(this.cacheServiceConnection);
        this.cacheBound = false;

        if(this.serviceBound || this.serviceBindRequested) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }

        if(this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if(this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int accentColor) {
        // -1 means no toolbar colour; the accent is applied either way, and -1 there again selects
        // the theme-derived colour.
        if(color != -1) {
            this.toolbarColor = color;
            LinearLayout controlsView = (LinearLayout) this.findViewById(R.id.music_controls);
            if(controlsView != null) {
                controlsView.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(accentColor);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.mivorio.dev712667.app858675.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev712667.app858675.SetRingtoneService.ERROR".equals(action);
            }

        }
    }

    /**
     * Handles replies from the playlist manager. Load and expand both adopt the manager's last
     * playlist, stamp the stored modes on it, reconcile it with the service and redraw; a load
     * also saves it and refreshes the controls, an expansion hides the spinner. A failed load
     * falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev712667.app858675.Audio432704.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean keepInService = true;
                // keepInService is decided before the local list is replaced: true when the
                // service exists and holds either no list or one that isSameAs the old local list,
                // so a service busy with another list is not given this one.
                if(Audio432704.this.audioService == null
                        || Audio432704.this.audioService.getPlaylist() != null && !Audio432704.this.audioService.getPlaylist().isSameAs(Audio432704.this.playlist)) {
                    keepInService = false;
                }

                Playlist.RepeatMode repeatModeLoaded = Audio432704.this.getRepeatMode();
                Playlist.ShuffleMode shuffleModeLoaded = Audio432704.this.getShuffleMode();
                Playlist newPlaylist = Audio432704_PlaylistManager.getLastPlaylist();
                if(newPlaylist != null) {
                    Audio432704.this.playlist = newPlaylist;
                    Audio432704.this.playlist.repeatMode = repeatModeLoaded;
                    Audio432704.this.playlist.shuffleMode = shuffleModeLoaded;
                    Audio432704.this.syncServicePlaylist(Audio432704.this.playlist);
                    Audio432704.this.refreshPlaylistView();
                    Audio432704.this.updateShuffleIcon(Audio432704.this.getShuffleMode());
                    Audio432704.this.updateRepeatIcon(Audio432704.this.getRepeatMode());
                    Audio432704.this.savePlaylist();
                    if(keepInService) {
                        Audio432704.this.audioService.setPlaylist(Audio432704.this.playlist);
                        Audio432704.this.audioService.startIndex = 0;
                    }

                    Audio432704.this.updatePlayerControls();
                    if(Audio432704.this.audioService != null && Audio432704.this.isPlayingPlaylist()
                            && Audio432704.this.audioService.playbackState() == AudioService.PlaybackState.Paused) {
                        if(Audio432704.this.blinkHandler != null) {
                            Audio432704.this.blinkHandler.start();
                        }
                    }
                }
            } else if("com.mivorio.dev712667.app858675.Audio432704.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio432704.this.expandPlaylist();
            } else if("com.mivorio.dev712667.app858675.Audio432704.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean keepInService = true;
                if(Audio432704.this.audioService == null
                        || Audio432704.this.audioService.getPlaylist() != null && !Audio432704.this.audioService.getPlaylist().isSameAs(Audio432704.this.playlist)) {
                    keepInService = false;
                }

                Playlist.RepeatMode repeatModeLoaded = Audio432704.this.getRepeatMode();
                Playlist.ShuffleMode shuffleModeLoaded = Audio432704.this.getShuffleMode();
                Playlist newPlaylist = Audio432704_PlaylistManager.getLastPlaylist();
                if(newPlaylist != null) {
                    Audio432704.this.playlist = newPlaylist;
                    Audio432704.this.playlist.repeatMode = repeatModeLoaded;
                    Audio432704.this.playlist.shuffleMode = shuffleModeLoaded;
                    Audio432704.this.syncServicePlaylist(Audio432704.this.playlist);
                    Audio432704.this.refreshPlaylistView();
                    Audio432704.this.updateShuffleIcon(Audio432704.this.getShuffleMode());
                    Audio432704.this.updateRepeatIcon(Audio432704.this.getRepeatMode());
                    if(keepInService) {
                        Audio432704.this.audioService.setPlaylist(Audio432704.this.playlist);
                        Audio432704.this.audioService.startIndex = 0;
                    }
                }

                Audio432704.this.hideRefreshSpinner();
            } else if(!"com.mivorio.dev712667.app858675.Audio432704.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                if("com.mivorio.dev712667.app858675.Audio432704.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusValue = intent.getStringExtra("com.mivorio.dev712667.app858675.PlaylistManager.extra.STATUS");
                    if(statusValue != null) {
                        // valueOf throws IllegalArgumentException for a status name it does not
                        // know. Only an expanding error changes the screen, by hiding the spinner.
                        PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                        switch(status) {
                            case ERROR_SAVING:
                            case ERROR_LOADING:
                                break;
                            case ERROR_EXPANDING:
                                Audio432704.this.hideRefreshSpinner();
                                break;
                            default:
                                break;
                        }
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
     * Every broadcast is ignored unless the service plays this screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(Audio432704.this.isPlayingPlaylist()) {
                if("com.mivorio.dev712667.app858675.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev712667.app858675.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev712667.app858675.extra.PLAYER_TYPE", 0);
                    // A missing STATE extra makes valueOf throw NullPointerException.
                    switch(AudioService.PlaybackState.valueOf(state)) {
                        // Preparing shows pause early, takes the title from the service and zeroes
                        // progress.
                        case Preparing:
                            if(Audio432704.this.audioService != null) {
                                Audio432704.this.setTrackTitle(Audio432704.this.audioService.getTitle());
                            }

                            Audio432704.this.updatePlayPauseButtons(true);
                            Audio432704.this.stopStatusBlink();
                            if(Audio432704.this.seekBar != null) {
                                Audio432704.this.seekBar.setProgress(0);
                            }

                            Audio432704.this.setCurrentTimeText("0:00");
                            break;
                        // Stopped zeroes progress, shows play and blanks the title unless it
                        // already reads no_track.
                        case Stopped:
                            if(Audio432704.this.seekBar == null) {
                                Audio432704.this.seekBar = (SeekBar)Audio432704.this.findViewById(R.id.seekbar);
                            }

                            if(Audio432704.this.seekBar != null) {
                                Audio432704.this.seekBar.setProgress(0);
                            }

                            Audio432704.this.setCurrentTimeText("0:00");
                            Audio432704.this.updatePlayPauseButtons(false);
                            Audio432704.this.stopStatusBlink();
                            if(Audio432704.this.statusText != null && !Audio432704.this.statusText.equals(Audio432704.this.getString(R.string.no_track))) {
                                Audio432704.this.setTrackTitle("");
                            }
                            break;
                        // Playing refreshes everything through updatePlayerControls, which also
                        // restarts the progress poll.
                        case Playing:
                            Audio432704.this.updatePlayerControls();
                            Audio432704.this.updatePlayPauseButtons(true);
                            Audio432704.this.stopStatusBlink();
                            break;
                        // Paused shows play and starts blinking the time label.
                        case Paused:
                            Audio432704.this.updatePlayPauseButtons(false);
                            if(Audio432704.this.blinkHandler != null) {
                                Audio432704.this.blinkHandler.start();
                            }
                            break;
                        default:
                            break;
                    }

                    // The list redraws after every state change so the rows can follow it.
                    RecyclerView.Adapter adapter = Audio432704.this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    if("com.mivorio.dev712667.app858675.broadcast.POSITION_CHANGED".equals(action)) {
                        if(Audio432704.this.seekBar != null) {
                            // SEEK_POSITION defaults to 0 when absent.
                            int position = intent.getIntExtra("com.mivorio.dev712667.app858675.extra.SEEK_POSITION", 0);
                            Audio432704.this.seekBar.setProgress(position);
                            Audio432704.this.setCurrentTimeText(TimeFormat.format(position));
                        }
                    } else if("com.mivorio.dev712667.app858675.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        String text = intent.getStringExtra("com.mivorio.dev712667.app858675.extra.NOW_PLAYING_TEXT");
                        // Empty or missing text shows no_track; text that arrives while the
                        // service is stopped and a real title is still shown blanks the title
                        // instead.
                        if(text != null && text.length() != 0) {
                            if(Audio432704.this.audioService != null && Audio432704.this.audioService.playbackState() == AudioService.PlaybackState.Stopped && Audio432704.this.statusText != null && !Audio432704.this.statusText.equals(Audio432704.this.getString(R.string.no_track))) {
                                text = "";
                            }
                        } else {
                            text = Audio432704.this.getString(R.string.no_track);
                        }

                        Audio432704.this.setTrackTitle(text);
                    } else if(!"com.mivorio.dev712667.app858675.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev712667.app858675.broadcast.ERROR".equals(action)) {
                        String error = intent.getStringExtra("com.mivorio.dev712667.app858675.extra.ERROR_MESSAGE");
                        if(error != null) {
                            Audio432704.this.setTrackTitle(error);
                        }
                    }

                }
            }
        }
    }

    /**
     * Reconciles the cache service's records with the playlist and the player on a background
     * thread. For each item with a record, a pinned record loses its pin when caching is off or
     * its file is gone, and an unpinned DOWNLOADED record is pinned when its file exists,
     * otherwise reset to NONE. With the player known, QUEUED items are downloaded when allowed,
     * stale PLAYING or STREAMING records become STOPPED, and the item playing now is marked.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio432704 activityRef;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = this.activityRef.playlist;
            boolean dataModified = false;
            // Without a playlist or a bound cache service the result is false and no record
            // changes.
            if(currentPlaylist != null && this.activityRef.audioCacheService != null) {
                boolean cachingEnabled = CachePolicy.isAllowed();
                boolean queueEnabled = CachePolicy.isDownloadAllowed();
                if(this.activityRef.audioService != null) {
                    boolean playingThisPlaylist = this.activityRef.playlist.isSameAs(this.activityRef.audioService.getPlaylist());
                    // When the service plays another list, an empty item is used, and every
                    // marking below also needs playingThisPlaylist, so no row is treated as
                    // playing.
                    AudioItem playingItem = playingThisPlaylist?this.activityRef.audioService.getCurrentItem():AudioItem.empty();
                    int count = this.activityRef.playlist.size();
                    dataModified = false;
                    // The loop stops at the next item once onStop has cancelled the task.
                    for(int index = 0; index < count && !this.isCancelled(); ++index) {
                        AudioItem playlistItem = this.activityRef.playlist.getItem(index);
                        if(playlistItem != null) {
                            String source = playlistItem.url;
                            boolean isPlayingItem = playlistItem.matches(playingItem);
                            if(this.activityRef.audioCacheService.contains(source)) {
                                CacheItem cacheItem = this.activityRef.audioCacheService.getItem(source);
                                if(cacheItem.pinned) {
                                    if(!(cachingEnabled && Audio432704.hasCachedFile(this.activityRef, cacheItem.filePath))) {
                                        this.activityRef.audioCacheService.setSaved(source, false);
                                        dataModified = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(cachingEnabled && Audio432704.hasCachedFile(this.activityRef, cacheItem.filePath)) {
                                        this.activityRef.audioCacheService.setSaved(source, true);
                                    } else {
                                        this.activityRef.audioCacheService.setStatus(source, CacheItem.CacheState.NONE);
                                    }
                                    dataModified = true;
                                }

                                CacheItem.CacheState cacheStatus = cacheItem.state;
                                // QUEUED records are only started when downloads are allowed and
                                // the item is cacheable and not live; PLAYING or STREAMING records
                                // of any item that is not playing now become STOPPED.
                                if(queueEnabled && cacheStatus == CacheItem.CacheState.QUEUED) {
                                    if(playlistItem.isCacheable() && !playlistItem.source.isLive()) {
                                        this.activityRef.audioCacheService.download(playlistItem.url);
                                    }
                                } else if((cacheStatus == CacheItem.CacheState.PLAYING || cacheStatus == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isPlayingItem)) {
                                    this.activityRef.audioCacheService.setStatus(source, CacheItem.CacheState.STOPPED);
                                    dataModified = true;
                                }
                            }

                            // The item playing now is marked STREAMING or PLAYING while playing
                            // and PAUSED while paused; a stopped player leaves its record
                            // unchanged, skipped by continue.
                            if(playingThisPlaylist && isPlayingItem) {
                                AudioCacheService service;
                                CacheItem.CacheState newStatus;
                                if(this.activityRef.audioService.isPlaying()) {
                                    if(this.activityRef.audioService.isStreaming()) {
                                        service = this.activityRef.audioCacheService;
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = this.activityRef.audioCacheService;
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if(!this.activityRef.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = this.activityRef.audioCacheService;
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }

                                service.setStatus(source, newStatus);
                                dataModified = true;
                            }
                        }
                    }
                } else {
                    // Without the player only the pin and file checks run, so queue and playing
                    // states are left as they are.
                    int count = this.activityRef.playlist.size();
                    dataModified = false;
                    for(int index = 0; index < count && !this.isCancelled(); ++index) {
                        AudioItem playlistItem = this.activityRef.playlist.getItem(index);
                        if(playlistItem != null) {
                            String source = playlistItem.url;
                            if(this.activityRef.audioCacheService.contains(source)) {
                                CacheItem cacheItem = this.activityRef.audioCacheService.getItem(source);
                                if(cacheItem.pinned) {
                                    if(cachingEnabled && Audio432704.hasCachedFile(this.activityRef, cacheItem.filePath)) {
                                        continue;
                                    }
                                    this.activityRef.audioCacheService.setSaved(source, false);
                                } else {
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if(cachingEnabled && Audio432704.hasCachedFile(this.activityRef, cacheItem.filePath)) {
                                        this.activityRef.audioCacheService.setSaved(source, true);
                                    } else {
                                        this.activityRef.audioCacheService.setStatus(source, CacheItem.CacheState.NONE);
                                    }
                                }
                                dataModified = true;
                            }
                        }
                    }
                }
            } else if(this.activityRef.playlist != null) {
                AudioCacheService service = this.activityRef.audioCacheService;
            }

            // The Boolean tells onPostExecute whether any record changed.
            return new Boolean(dataModified);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; the list redraws only when something changed and the task was
         * not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean dataModified = (Boolean) result;
            if(!this.isCancelled() && dataModified && this.activityRef.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activityRef.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }
}
