/*
 * Runs a playlist screen for an audio player. It builds the playlist straight from resource
 * arrays, or, when the list is expandable, gets it from a separate playlist manager service that
 * answers through local broadcasts. It shows the list in a RecyclerView and controls playback by
 * sending intents to a bound AudioService, while a bound AudioCacheService keeps per-track
 * download state. onStart binds both services and registers the receivers; onStop unbinds and
 * unregisters them, so fields holding services, receivers or views are often null between those
 * calls. Row menus set a track as ringtone, notification or alarm sound after a permission chain,
 * share it, fetch its info into dialogs 3 and 2, and manage its cached copy.
 */
package com.mivorio.dev712667.app858675;

import android.Manifest;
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
 * The three interfaces let one object serve the control buttons through onClick and the adapter's
 * row callbacks through onItemClick and onCreateItemMenu. refreshPlaylistAdapter passes this
 * activity to the adapter in each of those roles.
 */
public class Audio432850 extends MivorioActivity
    implements View.OnClickListener,
                PlaylistAdapter.ItemClickListener,
                PlaylistAdapter.ContextMenuListener
{
    /**
     * Mirrors the player service's broadcasts onto the control strip. It is registered in onStart
     * and unregistered in onStop, so it only runs while the screen is started. Every broadcast is
     * ignored unless the service holds the same playlist as this screen, so playback started from
     * another list never moves this seek bar or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) return;

            if ("com.mivorio.dev712667.app858675.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev712667.app858675.extra.STATE");
                intent.getIntExtra("com.mivorio.dev712667.app858675.extra.PLAYER_TYPE", 0);

                // valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException when the state extra is missing, so each STATE_CHANGED
                // sender must include a valid PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                case Stopped:
                    // onStop nulls seekBar, so the Stopped case looks it up again before resetting
                    // it to zero; the other cases skip the seek bar while it is still null.
                    if (seekBar == null) {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setCurrentTime("0:00");
                    updatePlayPauseButtons(false);
                    stopBlinking();

                    // The title is blanked only when it shows something other than the no-track
                    // text, so a screen already showing that placeholder keeps it instead of going
                    // empty.
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    // Paused makes the current-time label blink. Preparing and Playing call
                    // stopBlinking instead, which also forces the label back to visible in case a
                    // blink left it hidden.
                    if (blinkHelper != null) {
                        blinkHelper.start();
                    }
                    break;
                case Preparing:
                    // Preparing shows the service's title and the pause button at once, then
                    // resets the position to 0:00 because the new track has not reported a
                    // position yet.
                    if (audioService != null) {
                        setTrackTitle(audioService.getTitle());
                    }

                    updatePlayPauseButtons(true);
                    stopBlinking();

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;
                case Playing:
                    // updatePlaybackUi re-reads duration, position and title from the service and,
                    // while it plays, schedules progressUpdater, which then ticks once a second.
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;
                default:
                    break;
                }

                // Every state change redraws the list so the rows can reflect the new state.
                // playlistView is set in onCreate, before this receiver is registered.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev712667.app858675.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in the same units as the seek bar maximum, which
                    // updatePlaybackUi takes from getDuration, so it can go straight into
                    // setProgress; TimeFormat gives the label text.
                    int pos = intent.getIntExtra("com.mivorio.dev712667.app858675.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormat.format(pos));
                }

            } else if ("com.mivorio.dev712667.app858675.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String msg = intent.getStringExtra("com.mivorio.dev712667.app858675.extra.NOW_PLAYING_TEXT");
                // An empty or missing text falls back to the no-track string. A non-empty text is
                // replaced by an empty one while the service is Stopped and the title shows
                // anything but the placeholder, so the title cleared by the Stopped case is not
                // overwritten by a late now-playing text.
                if ((msg == null) || (msg.length() == 0)) {
                    msg = getString(R.string.no_track);
                } else if ((audioService != null)
                    && (audioService.playbackState() == AudioService.PlaybackState.Stopped)
                    && (statusText != null)
                    && !statusText.equals(getString(R.string.no_track))) {
                    // Keep the title cleared once playback has stopped
                    msg = "";
                }

                setTrackTitle(msg);

            } else if ("com.mivorio.dev712667.app858675.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do for track changes

            } else if ("com.mivorio.dev712667.app858675.broadcast.ERROR".equals(action)) {
                // An error broadcast with a message replaces the title; one without a message
                // leaves the current title unchanged.
                String msg = intent.getStringExtra("com.mivorio.dev712667.app858675.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache broadcasts need no handling here
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService. Both
     * actions are matched but leave the screen unchanged.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev712667.app858675.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev712667.app858675.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles answers from the playlist manager service. A loaded or expanded playlist replaces
     * the shown one, a missing saved playlist starts an expansion from resources, and an expansion
     * error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev712667.app858675.Audio432850.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // sameQueue is computed before playlist is replaced. It is true when the service
                // has no playlist or holds the old one, meaning the service should move to the new
                // list. With no bound service it is false.
                boolean sameQueue = (audioService != null)
                            && ((audioService.getPlaylist() == null)
                                || audioService.getPlaylist().isSameAs(playlist));
                // The modes are read from preferences before the swap, so the new playlist keeps
                // the user's shuffle and repeat choices rather than whatever the manager stored
                // with it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands the playlist over through a static field rather than the
                // intent. A null value leaves the current playlist and adapter as they were.
                Playlist newPlaylist = Audio432850_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist copies the service's current index and playback state
                    // onto the new list before the adapter shows it, so the highlighted row stays
                    // on the playing track.
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded list is saved straight back. savePlaylist also puts it into the
                    // manager's static field before starting the SAVE action.
                    savePlaylist();

                    // When the service was following the old list, it is pointed at the new list
                    // with start index 0.
                    if (sameQueue) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlaybackUi();

                    // If the service is paused on this list, the time label blinks again, as a
                    // Paused broadcast would make it do.
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.playbackState() == AudioService.PlaybackState.Paused) {
                                if (blinkHelper != null) {
                                    blinkHelper.start();
                                }
                            }
                        }
                    }
                }

            } else if ("com.mivorio.dev712667.app858675.Audio432850.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist exists, so the list is rebuilt from the resource
                // arrays; a PLAYLIST_EXPANDED broadcast follows when that is done.
                expandPlaylist();

            } else if ("com.mivorio.dev712667.app858675.Audio432850.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as for a loaded list, but nothing is saved here, because
                // expandPlaylist asks the manager to save after expanding. The spinner stops even
                // when no playlist came back.
                boolean sameQueue = (audioService != null)
                            && ((audioService.getPlaylist() == null)
                                || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio432850_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (sameQueue) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();

            } else if ("com.mivorio.dev712667.app858675.Audio432850.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev712667.app858675.Audio432850.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must be a PlaylistStatus name or valueOf throws. Only an
                // expansion failure needs handling, to stop the spinner that expandPlaylist
                // started.
                String statusName = intent.getStringExtra(
                        "com.mivorio.dev712667.app858675.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                    case ERROR_LOADING:
                        break;

                    case ERROR_SAVING:
                        break;

                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }

    private static boolean firstRun = true;
    /**
     * Static, so one reachability object is shared by every instance of this screen and used by
     * isParentReachable.
     */
    private static MivorioActivity.ParentReachability parentReachability = new MivorioActivity.ParentReachability();

    /**
     * -1 means not looked up yet. onCreate fills it from DeviceInfo, and both share paths use it
     * to name the app when there is no track text.
     */
    int appIconResId = -1;
    /**
     * permissionRequestCode and pendingTrackIndex hold the sound kind (1 ringtone, 2 notification,
     * 3 alarm) and the playlist row while a permission prompt or the settings screen is open. -1
     * in either means nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    private int toolbarColor;

    /**
     * Replaced from PodcastPreferences on each onStart; STREAM until then.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is reused by showToast, so a quick run of mode changes replaces the shown text
     * instead of queuing a toast per tap.
     */
    private Toast toast = null;
    private int activeIconColor = 0xdfffffff; // Translucent white by default
    private int inactiveIconColor = 0xdfffffff; // Translucent white by default

    // Ringtone settings
    private boolean showRingtoneOption = true;
    /**
     * These flags gate both which entries onCreateItemMenu adds and whether onContextItemSelected
     * acts on a chosen entry. showShareMenuItem does the same for the share item in the options
     * menu.
     */
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareMenuItem = true;

    /**
     * Created with the activity on the main thread, so lookup callbacks post their dialog and
     * field updates through it to run on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Each receiver field is non-null only from onStart to onStop; the null checks in onStart keep
     * a receiver from being registered twice.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills it from the
     * trackInfo fields, and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog, saved across restarts and applied after layout in
     * onPrepareDialog. Each new lookup result resets it to 0 so fresh info starts at the top.
     */
    int trackInfoScrollY;
    /**
     * One text per section of the info dialog. A null or empty value hides that section's heading,
     * separator and text.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
            trackInfoShoutcast, trackInfoDescription;
    /**
     * Item whose info dialog 3 is fetching. It is saved as a Parcelable across restarts so the
     * lookup can run again, and cleared when the lookup finishes or is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running lookup, kept so cancelling dialog 3 or destroying the activity can cancel it.
     */
    MetadataTaskBase trackInfoTask;
    /* URL of the last stream whose track info could not be read.
     * Used to decide whether to retry. */
    volatile String lastBadHtml;

    /**
     * When set, track 0 plays once both a playlist and the service are available. onCreate clears
     * it; the service connection and refreshPlaylistAdapter clear it after acting.
     */
    private boolean pendingAutoPlay;
    /**
     * Set when the activity is kept for a configuration change and cleared again in onPause.
     */
    private boolean retainedForConfigChange;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu runs, and always null when the menu has no refresh entry.
     * startRefreshAnimation defers through startProgressWhenReady in that case.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    /**
     * playlistExpandable marks a list produced by the playlist manager rather than straight from
     * resources; it gates saving in onStop and reloading in onRestart. needRefreshAction keeps the
     * refresh entry in the menu.
     */
    private boolean playlistExpandable;
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is showing. It survives restarts, and onCreate then loads the saved
     * playlist with maximum age 0.
     */
    boolean showingTrackInfo;

    /**
     * Last text given to setTrackTitle, kept even when the view is missing. It is compared with
     * the no-track string to decide whether a broadcast or service title may replace it.
     */
    private String statusText;
    /**
     * The list this screen shows. When it holds the same tracks as the service's list, the
     * connection swaps it for the service's own object.
     */
    private Playlist playlist;
    private CacheSyncTask cacheSyncTask;
    private CacheConnection pendingCacheService;
    /**
     * Row from the AutoPlayTrack intent extra, -1 for none. It is played once both the service and
     * the playlist are present, by whichever of the two arrives last.
     */
    private int autoPlayTrackIndex = -1;

    // Views we're interested in
    private SeekBar seekBar;
    /**
     * Views are looked up lazily on first use. onStop nulls seekBar and trackTitleView, so later
     * calls look them up again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Service bindings we need to make sure we've got
    private AudioService audioService;
    /**
     * audioServiceBinding is set as soon as bindService is called, so onStart does not bind again
     * while a first bind is still pending. onStop unbinds when either flag is set.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;

    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;

    /**
     * Flipped on each blink tick to alternate the current-time label between visible and
     * invisible.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Runs the toggle repeatedly between start and stop. stopBlinking also forces the label
     * visible, so a stop that lands on a hidden phase does not leave it hidden.
     */
    private BlinkHandler blinkHelper = new BlinkHandler(new Runnable() {
            public void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                    timeBlinkVisible = !timeBlinkVisible;
                }
            }
        });

    /**
     * Display rotation recorded in onCreate, -1 when no display was returned.
     */
    private int lastRotation = -1;

    /**
     * Polls the service once a second while it plays and reposts itself through the seek bar. It
     * stops as soon as isPlaying is false or the service or seek bar is gone.
     */
    private Runnable progressUpdater = new Runnable() {
            public void run() {
                if ((audioService == null) || (seekBar == null)) {
                    return;
                }

                int currentPosition = audioService.getPosition();
                // -1 means the service has no position. The bar still receives -1, which SeekBar
                // clamps to its minimum, and the label shows 0:00.
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormat.format(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        };

    /**
     * Stores the bound service, refreshes the controls, reconciles the two playlists and runs any
     * auto-play that was waiting for the service.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
            public void onServiceConnected(ComponentName className, IBinder service) {
                // The binder gives the service through serviceRef.get(). A null result leaves
                // audioService null, and the steps below check for that.
                audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
                audioServiceBound = true;

                updatePlaybackUi();

                if (audioService != null) {
                    if (isPlayingCurrentPlaylist()) {
                        if (audioService.playbackState() == AudioService.PlaybackState.Paused) {
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                        }
                    }
                }

                if ((playlist != null) && (audioService != null)) {
                    Playlist serviceList = audioService.getPlaylist();

                    // A service with no tracks adopts this screen's list without starting
                    // playback.
                    if ((serviceList == null) || (serviceList.size() == 0)) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setPlayOnLoad(false);
                    } else if (playlist.isSameAs(serviceList)) {
                        playlist = serviceList;
                        audioService.startIndex = 0;
                        audioService.setPlayOnLoad(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }

                    // An explicit track from the launching intent wins over pendingAutoPlay. Both
                    // are cleared once used, so a later reconnect does not restart playback.
                    if (autoPlayTrackIndex >= 0) {
                        playTrack(autoPlayTrackIndex);
                        autoPlayTrackIndex = -1;
                        pendingAutoPlay = false;
                    } else if (pendingAutoPlay) {
                        playTrack(0);
                        pendingAutoPlay = false;
                    }
                }

                updateShuffleIcon(getShuffleMode());
                updateRepeatIcon(getRepeatMode());
            }

            public void onServiceDisconnected(ComponentName className) {
                audioServiceBound = false;
            }
        };

    /**
     * The two cache file calls run before the sync task starts, so the task works on the cache
     * after they take effect. Each connect creates a new CacheSyncTask; onStop cancels the current
     * one.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
            public void onServiceConnected(ComponentName className, IBinder service) {
                audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
                cacheServiceBound = true;

                audioCacheService.mergeAndDelete("audio_cache.dat");
                audioCacheService.setCurrentFile("Audio432850_cache.dat");

                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio432850.this;
                cacheSyncTask.execute();
            }

            public void onServiceDisconnected(ComponentName className) {
                cacheServiceBound = false;
                pendingCacheService = null;
            }
        };

    /**
     * Builds share text as "title (album, artist, year)" using only the non-empty parts, adds the
     * URL for shareable items, and wraps it in the listening_to string. Example: title "Song",
     * empty album, artist "Band", year "1999", not shareable gives "Song (Band, 1999)". An item
     * with no title uses its URL alone; a null item gives an empty track text.
     */
    private String getNowPlayingText(AudioItem item) {
        String track = "";

        if (item != null) {
            String title = item.title;

            if ((title != null) && (title.length() > 0)) {
                StringBuilder text = new StringBuilder(title);

                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    text.append(" (");

                    if (hasAlbum) {
                        text.append(album);

                        if (hasArtist) {
                            text.append(", ").append(artist);
                        }

                        if (hasYear) {
                           text.append(", ").append(year);
                       }

                    } else if (hasArtist) {
                       text.append(artist);

                       if (hasYear) {
                           text.append(", ").append(year);
                       }

                    } else if (hasYear) {
                        text.append(year);
                    }

                    text.append(")");
                }

                // Shareable items also carry their URL, after a space, so the receiving app gets a
                // link to the track.
                if (item.isShareable()) {
                    if (text.length() > 0) {
                       text.append(" ");
                    }

                    text.append(item.url);
                }

                track = text.toString();

            } else {
                // Without a title the URL is used; a null or empty URL leaves the track text
                // empty.
                String url = item.url;

                if ((url != null) && (url.length() > 0)) {
                    track = item.url;
                }
            }
        }

        return getString(R.string.listening_to, track);
    }

    /**
     * Second step of the set-sound chain, after the write-settings check. It records the kind and
     * row, then asks for storage permission, showing an explanation first when Android suggests
     * one, or calls setAsSound at once if already granted. The kind (1, 2 or 3) is also the
     * permission request code, so onRequestPermissionsResult knows which sound type to set.
     */
    private void requestSetSound(int ringtoneType, int trackIndex) {
        // Storage permission is needed before the sound can be set
        permissionRequestCode = ringtoneType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Android asks for an explanation after an earlier denial. The dialog's OK button then
            // makes the request, while Cancel, back or an outside touch drop the pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio432850.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            permissionRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    permissionRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }

        } else {
            // Permission has already been granted
            switch (ringtoneType) {
            // Values other than 1, 2 and 3 set nothing; each case maps the kind to its
            // RingtoneManager type.
            default:
                break;

            case 1:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }

            // Cleared here only on the already-granted path. When a request is made,
            // onRequestPermissionsResult clears them after it acts.
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load this screen's saved JSON playlist, accepting a
     * copy up to maxAge milliseconds old; 86400000 is 24 hours. The result arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev712667.app858675.Audio432850.PlaylistManager.action.LOAD",
                null, this, Audio432850_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev712667.app858675.PlaylistManager.extra.FILENAME", "Audio432850_playlist.json");
        intent.putExtra("com.mivorio.dev712667.app858675.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Called with the result of a live-stream lookup. It clears the pending state at once, then on
     * the main thread drops dialog 3, fills the info fields, using the stream statistics when a
     * non-empty result arrived, and shows dialog 2. A null or empty result keeps only the playlist
     * title.
     */
    void showTrackInfo(final AudioItem item, final ExpandedItem result) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);

                    if ((result == null) || (result == ExpandedItem.empty())) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";

                    } else {
                        // Sections are joined with the platform line separator; title and info
                        // text get an empty line between them.
                        String br = System.getProperty("line.separator");

                        if (result.getInfoText().length() > 0) {
                            trackInfoTitle = item.title
                                            + br
                                            + br
                                            + result.getInfoText();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Any non-zero online value counts as online. Each statistic goes on its
                        // own line from a formatted string resource.
                        trackInfoShoutcast = getString((result.online != 0) ?
                                                R.string.metadata_status_online
                                              : R.string.metadata_status_offline)
                                            + br
                                            + getString(
                                                R.string.metadata_current_listeners,
                                                result.currentListeners,
                                                result.uniqueListeners)
                                            + br
                                            + getString(R.string.metadata_peak_listeners,
                                                result.peakListeners)
                                            + br
                                            + getString(R.string.metadata_max_listeners,
                                                result.maxListeners)
                                            + br
                                            + getString(R.string.metadata_bitrate,
                                                result.bitrate);
                    }

                    // Stream results carry no artist, album or year, so those fields are blanked
                    // and their sections are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.url);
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
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        trackInfoScrollY = 0;
    }

    /**
     * Shows the kept title in the info view, if one is built.
     */
    void updateTrackInfoString() {
        // Falls back to the no-title string for a null or empty title, as onPrepareDialog does.
        if (trackInfoView != null) {
            ((TextView)trackInfoView.findViewById(R.id.title_text)).setText(
                    ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
        }
    }

    /* Runs on the UI thread when the track's asset could not be opened. */
    public class ShowTrackInfoRunnable implements Runnable {
        AudioItem item;
        Audio432850 activity;

        public ShowTrackInfoRunnable(Audio432850 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        /**
         * Shows the playlist title in the main title view and drops dialog 3, so the user sees
         * something even though no info could be read.
         */
        public void run() {
            String track = item.title;

            setTrackTitle(track);
            removeDialog(3);
        }
    }

    /* Dismisses the pending track info dialog. */
    public class ClearTrackInfoRunnable implements Runnable {
        Audio432850 activity;

        public ClearTrackInfoRunnable(Audio432850 activity) {
            this.activity = activity;
        }

        public void run() {
            removeDialog(3);
        }
    }

    /**
     * Receives the result of a live-stream lookup, records whether it failed, then shows it.
     */
    private class TrackInfoItemCallback implements ItemCallbackHost.ItemCallback {
        AudioItem item;
        Audio432850 activity;

        public TrackInfoItemCallback(Audio432850 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        public void onItemExpanded(ExpandedItem info) {
            // Remember the failed stream so it is not asked again
            if ((info == null) || (info == ExpandedItem.empty())) {
                lastBadHtml = item.url;
            } else {
                // A successful lookup clears the marker, so only the most recent failed stream is
                // remembered.
                lastBadHtml = null;
            }

            showTrackInfo(item, info);
        }
    }

    /**
     * Receives tags read from a file or asset and fills the info fields on the main thread.
     */
    private class TrackInfoLoadCallback implements TrackInfoCallback {
        AudioItem item;
        Audio432850 activity;

        public TrackInfoLoadCallback(Audio432850 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        public void onTrackInfo(TrackInfo info) {
            // Copied into final locals so the posted runnable can read them after onTrackInfo
            // returns.
            final String title = info.title, album = info.album, artist = info.artist, year = info.year;
            // Pending state is cleared before the runnable runs, so a restart in between does not
            // run this lookup again.
            trackInfoTask = null;
            pendingTrackInfoItem = null;

            if (handler != null) {
                handler.post(new Runnable() {
                    public void run() {
                        removeDialog(3);

                        // An empty tag title falls back to the playlist title; album, artist and
                        // year are used as read and hide their sections when empty.
                        trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : item.title;
                        trackInfoAlbum = album;
                        trackInfoArtist = artist;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;

                        showingTrackInfo = true;
                        showDialog(2);
                    }
                });
            }
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument. Back or
     * an outside touch calls the cancel listener instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Rebuilds the control strip from the service's state. With no service, or one holding another
     * list, everything resets to 0:00 and the no-track text. Otherwise duration, position and
     * title come from the service, and a playing service starts the progress updater.
     */
    private void updatePlaybackUi() {
        // Looked up on every call because onStop nulls the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            if ((audioService == null) || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    int totalTime;

                    seekBar.setMax(audioService.getDuration());
                    // The service title is applied only when there is no title view yet, no text,
                    // or the placeholder, so a message already shown from a broadcast is kept.
                    if ((trackTitleView == null) || (statusText == null) ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTitle());
                    }

                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTime(TimeFormat.format(totalTime));
                    } else {
                        setTotalTime("0:00");
                    }

                    // The updater first runs a second from now and then reposts itself for as long
                    // as the service plays.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                } else {
                    seekBar.setProgress(0);
                }

                // A user drag seeks only when the service holds this list; the time label follows
                // the thumb either way.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * True for a non-null URL that is not the last one whose lookup failed. onPrepareDialog uses
     * it to skip repeating a failed stream lookup and show the title alone.
     */
    private boolean isNewHtml(String html) {
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * The cache service is needed to turn a cached path into a file path. Without it, or for a
     * null or empty path, the file counts as missing.
     */
    private boolean cachedFileExists(String path) {
        return (audioCacheService != null) && (path != null) && (path.length() > 0)
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /* Carries the service's current track and state over to a newly loaded playlist. */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service holds another object with the same tracks, its current item is found in
        // the new list and made current there. If the service's list matches neither the old list
        // nor the new one, the method returns without touching the service. A service with no list
        // just receives the new one.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.syncState();

                if (!servicePlaylist.sameAs(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it still points at the item the
                    // service reports as current. Otherwise indexOf and then indexOfUrl search the
                    // new list, and a -1 result is rejected by isValidIndex.
                    if ((index == -1)
                            || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(current.url);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The service's playback state is copied so the adapter can mark the playing row
                // in the new list.
                newPlaylist.playbackState = audioService.playbackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        // Changing system sounds needs the write settings permission
        permissionRequestCode = ringtoneType;
        pendingTrackIndex = trackIndex;
        // On OK the system settings page for this app opens with request code 50; onActivityResult
        // then continues with requestSetSound using the stored kind and row. Cancel or back drop
        // them.
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev712667.app858675"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            permissionRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }},
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Null or empty messages are ignored. The toast is made once with empty text and only its text
     * changes afterwards.
     */
    private void showToast(String msg) {
        if ((msg != null) && (msg.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * A color of -1 means no color was given. The active color then comes from the toolbar theme's
     * contrast color and stays unchanged when the theme has none. Inactive icons get a
     * theme-adjusted version of the active color.
     */
    private void applyToolbarTheme(int color) {
        // Without a given color, take the contrast color of the toolbar theme
        if (color == -1) {
            int toolbarThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                color = ThemeUtils.getContrastColor(
                        ThemeUtils.getThemeTarget(this, toolbarThemeResId));
                activeIconColor = color;
            }

        } else {
            activeIconColor = color;
        }

        // Inactive starts equal to active and changes only when the toolbar theme attribute
        // resolves.
        inactiveIconColor = activeIconColor;

        int toolbarThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            inactiveIconColor = ThemeUtils.applyColor(
                    ThemeUtils.getThemeTarget(this, toolbarThemeResId), activeIconColor);
        }

        // Playback buttons, title and times use the active color. The shuffle and repeat
        // indicators start with the inactive one until updateShuffleIcon and updateRepeatIcon pick
        // per mode.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeIconColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeIconColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeIconColor);
        }
    }

    /**
     * Final step of the set-sound chain. With external storage mounted and a valid row, it refuses
     * live streams, and ringtones on devices without a phone radio, then hands the item, the
     * playlist folder and the RingtoneManager type to SetRingtoneService. Each failure shows a
     * long toast instead.
     */
    private void setAsSound(int trackIndex, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;

            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {
                    if (item.source.isLive()) {
                        String typeName = getSoundTypeName(type);

                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, typeName),
                                Toast.LENGTH_LONG).show();
                        return;

                    } else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent service = new Intent(this, SetRingtoneService.class);
                    service.putExtra("com.mivorio.dev712667.app858675.SetRingtoneService.AUDIO_ITEM", item);
                    service.putExtra("com.mivorio.dev712667.app858675.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    service.putExtra("com.mivorio.dev712667.app858675.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(service);

                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }

        } else {
            String typeName = getSoundTypeName(type);
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, typeName),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Finds the view on first use; without the view the call does nothing.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    @Override
    public void onItemClick(int pos) {
        if (pos < 0) return;

        playTrack(pos);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Makes pos current in the local list, gives the list to the service and sends its play action
     * with that index. Nothing happens without a service or when the adapter has no item at pos.
     */
    private void playTrack(int pos) {
        if (playlist != null) {
            playlist.setCurrentIndex(pos);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(pos) : null;

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setPlayOnLoad(false);

                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev712667.app858675.extra.TRACK_INDEX", pos);
                startService(intent);

                // Nulled so the next setTrackTitle looks the view up again.
                trackTitleView = null;

                // If the service is not bound yet, the same play intent is used to bind, and the
                // connection callback refreshes the controls.
                if (!audioServiceBound) {
                    audioServiceBinding = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);

                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other type throws
     * IllegalArgumentException, so callers pass one of the three types only.
     */
    private String getSoundTypeName(int type) {
        int resId;

        switch (type) {
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;
        }

        return getString(resId);
    }

    /**
     * statusText is updated even when the view is missing, so saved state and later comparisons
     * see the latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Builds an empty playlist with this screen's storage key and current modes, publishes it
     * through the manager's static field, and asks the manager to fill it from the four resource
     * arrays and save it to the JSON file. The spinner starts now and stops on PLAYLIST_EXPANDED
     * or an expansion error.
     */
    private void expandPlaylist() {
        Intent expand = new Intent("com.mivorio.dev712667.app858675.Audio432850.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio432850_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.storageKey = "Audio432850/playlist_858675_712667_432850";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();

        Playlist pl = builder.build();
        Audio432850_PlaylistManager.setCurrentPlaylist(pl);

        expand.putExtra("com.mivorio.dev712667.app858675.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio432850_track_files);
        expand.putExtra("com.mivorio.dev712667.app858675.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio432850_track_titles);
        expand.putExtra("com.mivorio.dev712667.app858675.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio432850_track_descriptions);
        expand.putExtra("com.mivorio.dev712667.app858675.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio432850_track_types);
        expand.putExtra("com.mivorio.dev712667.app858675.PlaylistManager.extra.FILENAME", "Audio432850_playlist.json");
        expand.putExtra("com.mivorio.dev712667.app858675.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expand);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and later swaps its playlist, scrolls to the row saved
     * by savePlaylistState, then handles any pending auto-play when a service is bound.
     */
    private void refreshPlaylistAdapter() {
        if (playlistView == null) return;

        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio432850));

        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Now we have the playlist, scroll to the saved item from last time
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int firstItem = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstItem);
            }
        }

        // Auto-play runs only when the service is loading, or paused on another list, so a service
        // already busy with this list is not restarted. A track index is cleared even if it was
        // not played. With no auto-play pending the method returns early.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrackIndex >= 0) {
                boolean sameQueue = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isLoading()
                    || (audioService.isPaused() && !sameQueue)) {
                    playTrack(autoPlayTrackIndex);
                }

                autoPlayTrackIndex = -1;

            } else if (pendingAutoPlay) {
                boolean sameQueue = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isLoading()
                    || (audioService.isPaused() && !sameQueue)) {
                    playTrack(0);
                }
            } else {
                return;
            }

            pendingAutoPlay = false;
        }
    }

    /**
     * Named preferences that any activity using this name can share, unlike getPreferences in
     * savePlaylistState, which belongs to this activity class.
     */
    private SharedPreferences getActivityPreferences() {
        return getSharedPreferences(
                "com.mivorio.dev712667.app858675.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE with OFF as the default; valueOf throws on an unknown stored name.
     * getString returns the default for a missing key, so mode is non-null whenever prefs is, and
     * the playlist and service fallbacks only apply without preferences.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getActivityPreferences();
        Playlist.RepeatMode mode = null;

        if (prefs != null) {
            String repeat = prefs.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(repeat);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same as getRepeatMode, with the PLAYLIST_MODE key and SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getActivityPreferences();
        Playlist.ShuffleMode mode = null;

        if (prefs != null) {
            String shuffle = prefs.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(shuffle);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * SEQUENTIAL resets the drawable and dims it; SHUFFLE keeps the current drawable and tints it
     * active.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color;
            switch (shuffleMode) {
            case SEQUENTIAL:
                indicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveIconColor;
                break;
            case SHUFFLE:
                color = activeIconColor;
                break;
            default:
                indicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                return;
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local list and to the service's list. The service list is shuffled
     * only when there is no local list or its tracks differ from the local list's.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String eventText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService == null) ? null : audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist == null) || !servicePlaylist.sameTracks(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        // commit writes the preference before returning, so getShuffleMode reads the new value at
        // once.
        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((eventText != null) && (eventText.length() > 0)) {
            showToast(eventText);
        }
    }

    /**
     * OFF shows the plain repeat icon dimmed, ONE_TRACK the repeat-one icon and ALL_TRACKS the
     * plain icon; both repeating modes end with the active tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color;

            switch (repeatMode) {
            case OFF:
                indicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveIconColor;
                break;
            case ONE_TRACK:
                indicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeIconColor;
                break;
            case ALL_TRACKS:
                indicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                color = activeIconColor;
                break;
            default:
                indicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                return;
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The repeat mode goes to the service through its own setter and to the local list, then is
     * stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String eventText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((eventText != null) && (eventText.length() > 0)) {
            showToast(eventText);
        }
    }

    /**
     * Stores the first fully visible row, 0 when none is, for refreshPlaylistAdapter, plus the
     * list's playback state and current index, in this activity's preferences. Without a layout
     * manager nothing is saved.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == RecyclerView.NO_POSITION) {
                firstItem = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItem);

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
     * True only with a service, a local list, and the service holding the same list; most control
     * updates depend on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) && (playlist != null)
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Apps below Android M hold this permission from install, so only M and later ask
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean haveWriteSettingsPermission;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            haveWriteSettingsPermission = Settings.System.canWrite(this);
        } else {
            haveWriteSettingsPermission = true;
        }

        return haveWriteSettingsPermission;
    }

    /**
     * Can the device use a phone-based ringtone.
     * @return True if it can.
     */
    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having telephony, so only a device reporting
        // PHONE_TYPE_NONE is treated as unable to use a ringtone.
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Exactly one of the two buttons is visible; pause shows only when started and the service
     * holds this list.
     */
    private void updatePlayPauseButtons(boolean isStarted) {
        boolean showPause = isStarted && isPlayingCurrentPlaylist(); // if true shows pause button

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * If the menu is not built yet, the request is kept in startProgressWhenReady and replayed by
     * onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean waitForMenu = false;

        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.refresh_progress);
        } else {
            waitForMenu = true;
        }

        startProgressWhenReady = waitForMenu;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }

        startProgressWhenReady = false;
    }

    /**
     * The list goes to the manager through its static field before the SAVE action starts, since
     * the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev712667.app858675.Audio432850.PlaylistManager.action.SAVE",
                null, this, Audio432850_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev712667.app858675.PlaylistManager.extra.FILENAME", "Audio432850_playlist.json");
        Audio432850_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Needs the time view to restore visibility; without it both steps are skipped.
     */
    private void stopBlinking() {
        if ((blinkHelper != null) && (currentTimeView != null)) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Play gives the list to the service and plays its current index; pause and stop only send
     * actions. Prev and next go through the service when it holds this list, otherwise they move
     * the local cursor and redraw. Shuffle toggles between two modes, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS.
     */
    @Override
    public void onClick(View v) {
        if (v == null) return;
        int id = v.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                // Without a local list, index 0 is sent.
                int index = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev712667.app858675.extra.TRACK_INDEX", index);
                intent.putExtra("com.mivorio.dev712667.app858675.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }

        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(),
                        null, this, audioService.getClass());
                startService(intent);

            } else if (playlist != null) {
                playlist.moveToPrevious();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);

            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();

            switch (repeatMode) {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
                break;
            default:
                break;
            }
        }
    }

    /**
     * Group ids encode the action (1 to 3 sounds, 4 share, 6 info) and the item id carries the
     * row, which onContextItemSelected reads back. The ringtone entry also needs telephony.
     */
    @Override
    public void onCreateItemMenu(ContextMenu menu, int pos) {
        if (playlist == null) return;

        if (playlist.isValidIndex(pos)) {
            AudioItem audioItem = playlist.getItem(pos);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (showRingtoneOption && hasTelephony()) {
                menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
            }

            if (showNotificationOption) {
                menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmOption) {
                menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (showShareOption) {
                menu.add(4, pos, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the playlist row and the group id the action. Id -1 and unknown groups go to
     * the superclass. Sound groups check the write-settings permission first and storage
     * permission in requestSetSound.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int pos = item.getItemId();
        if (pos == -1) {
            return super.onContextItemSelected(item);
        }

        int group = item.getGroupId();
        switch (group) {
        case 1: // Ringtone
            if (showRingtoneOption) {
                if (canWriteSettings()) {
                    requestSetSound(1, pos);
                } else {
                    requestWriteSettingsPermission(1, pos);
                }
            }
            break;

        case 2: // Notification
            if (showNotificationOption) {
                if (canWriteSettings()) {
                    requestSetSound(2, pos);
                } else {
                    requestWriteSettingsPermission(2, pos);
                }
            }
            break;

        case 3: // Alarm
            if (showAlarmOption) {
                if (canWriteSettings()) {
                    requestSetSound(3, pos);
                } else {
                    requestWriteSettingsPermission(3, pos);
                }
            }
            break;

        case 4: // Share
            if (showShareOption) {
                Intent shareIntent = null;
                String toastText = null;

                if (playlist != null) {
                    AudioItem shareTrack = playlist.getItem(pos);

                    if (shareTrack != null) {
                        String sharing = getNowPlayingText(shareTrack);
                        // getNowPlayingText wraps its text in a string resource, so the app-name
                        // text is used only if that result is empty.
                        if (sharing.length() == 0) {
                            sharing = getString(R.string.listening_to, DeviceInfo.getAppName(this, appIconResId));
                        }

                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, sharing);
                    } else {
                        toastText = getString(R.string.error_could_not_get_selected_item);
                    }
                } else {
                    toastText = getString(R.string.error_no_playlist);
                }

                if (toastText != null) {
                    Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
                }

                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
            }
            break;

        // Stores the item and shows dialog 3; onPrepareDialog starts the lookup from
        // pendingTrackInfoItem.
        case 6: // Show track info
            if (playlist != null) {
                AudioItem item2 = playlist.getItem(pos);

                if (item2 != null) {
                    item2.source.isLive();
                    pendingTrackInfoItem = item2;
                    showDialog(3);
                }
            }
            break;

        // Builds a play intent for this row and playlist, with a pending load intent for the saved
        // playlist, and asks the cache service to download the track and then send it. Without a
        // bound cache service the same request goes out as a DOWNLOAD intent.
        case 11: // Stream song
            if (playlist != null) {
                AudioItem item2 = playlist.getItem(pos);

                if ((item2 != null) && item2.isCacheable() && !item2.source.isLive()) {
                    // Each PendingIntent gets its own request code from NotificationIds so a new
                    // one does not replace an earlier one with an equal intent.
                    int pendingIntentId = NotificationIds.nextId();

                    Playlist playlist2 = playlist;
                    String name = item2.title;

                    Intent playIntent = new Intent("com.mivorio.dev712667.app858675.audio.action.PLAY",
                            null, this, AudioService.class);
                    playIntent.putExtra("com.mivorio.dev712667.app858675.extra.TRACK_INDEX", pos);
                    playIntent.putExtra("com.mivorio.dev712667.app858675.extra.PLAYER_TYPE", 0);

                    if (playlist2 != null) {
                        playIntent.putExtra("com.mivorio.dev712667.app858675.extra.PLAYLIST_ID", playlist2.id);
                    }

                    playIntent.putExtra("com.mivorio.dev712667.app858675.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio432850_PlaylistManager.getPrefix());

                    if ((name != null) && !name.isEmpty()) {
                        playIntent.putExtra("com.mivorio.dev712667.app858675.extra.TITLE", name);
                    }

                    Intent loadIntent = Audio432850_PlaylistManager.createLoadIntent(
                            this, "Audio432850_playlist.json");
                    PendingIntent loadPendingIntent = PendingIntent.getService(this,
                            NotificationIds.nextId(), loadIntent, 0);
                    playIntent.putExtra("com.mivorio.dev712667.app858675.extra.PLAYLIST_LOAD_INTENT",
                            loadPendingIntent);

                    PendingIntent playPendingIntent = PendingIntent.getService(this,
                            pendingIntentId, playIntent, 0);
                    if (playPendingIntent != null) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(item2.url, false, true, playPendingIntent);

                        } else {
                            Intent download = new Intent(
                                    "com.mivorio.dev712667.app858675.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            download.putExtra("com.mivorio.dev712667.app858675.extra.FROM_URI",
                                    item2.url);
                            download.putExtra("com.mivorio.dev712667.app858675.extra.AUTOPLAY",
                                    true);
                            download.putExtra("com.mivorio.dev712667.app858675.extra.AUTOPLAY_INTENT",
                                    playPendingIntent);
                            startService(download);
                        }

                    } else {
                        Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            break;

        // Queues a download for cacheable, non-live items, directly when the cache service is
        // bound and by intent otherwise.
        case 12: // Download song
            if (playlist != null) {
                AudioItem item2 = playlist.getItem(pos);

                if (item2 != null) {
                    if (item2.isCacheable() && !item2.source.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item2.url);

                        } else {
                            Intent download = new Intent(
                                    "com.mivorio.dev712667.app858675.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            download.putExtra("com.mivorio.dev712667.app858675.extra.FROM_URI",
                                    item2.url);
                            download.putExtra("com.mivorio.dev712667.app858675.extra.AUTOPLAY",
                                    false);
                            startService(download);
                        }
                    }
                }
            }
            break;

        // Cancelling needs a bound cache service; without one the request is dropped.
        case 13: // Cancel download
            if (playlist != null) {
                if (audioCacheService != null) {
                    AudioItem item2 = playlist.getItem(pos);

                     if (item2 != null) {
                         audioCacheService.cancelDownload(item2.url);
                     }
                }
            }
            break;

        case 14: // Start player with playlist
        case 15: // Start player
            playTrack(pos);

            getEventName();
            getActivityTitleForAnalytics();
            break;

        // Pause and stop act only when the row is the service's current track on this list, so a
        // menu on another row cannot pause unrelated playback.
        case 16: // Pause
            {
                boolean isCurrent = false;

                if (audioService != null) {
                    if (playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentTrack(pos)) {
                            isCurrent = true;
                        }
                    }

                    if (isCurrent) {
                        audioService.startIndex = 0;
                        audioService.setPlayOnLoad(false);

                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
            }
            break;

        case 17: // Stop
            {
                boolean isCurrent = false;

                if (audioService != null) {
                    if (playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentTrack(pos)) {
                            isCurrent = true;
                        }
                    }

                    if (isCurrent) {
                        audioService.startIndex = 0;
                        audioService.setPlayOnLoad(false);

                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
            }
            break;

        // Rewinds the service only when this row is its current track, and resets the row's stored
        // progress in the cache when the cache service is bound. The list redraws if either
        // happened.
        case 18: // Set position = 0
            {
                boolean isCurrent = false;

                if ((audioService != null) && (playlist != null)) {
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentTrack(pos)) {
                        isCurrent = true;
                    }

                    if (isCurrent) {
                        audioService.startIndex = 0;
                        audioService.setPlayOnLoad(false);

                        audioService.seekTo(0);
                    }

                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemKey(pos), 0);
                        isCurrent = true;
                    }

                    if (isCurrent) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;

        // Deletes the cached file directly when the cache service is bound, otherwise by a DELETE
        // intent.
        case 19: // Delete from internal cache
            if (playlist != null) {
                AudioItem item2 = playlist.getItem(pos);
                if (item2 != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteCachedFile(item2.url);

                    } else {
                        Intent intent = new Intent(
                                "com.mivorio.dev712667.app858675.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev712667.app858675.extra.FROM_URI", item2.url);
                        startService(intent);
                    }
                }
            }
            break;

        default:
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Walks the playlist off the main thread and brings cache entries in line with the cache
     * policy, the files on disk and what the service is doing. It returns true when any entry
     * changed, and onPostExecute then redraws the list. It reads the activity's fields directly;
     * onStop cancels it.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio432850 activity;

        protected void onCancelled() {
        }

        protected Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean result = false;

            if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
                boolean cacheEnabled = CachePolicy.isAllowed();
                boolean downloadsEnabled = CachePolicy.isDownloadAllowed();

                // With a service bound, each row is compared with the service's current item. When
                // the service holds another list, AudioItem.empty() is used so no row matches.
                if (activity.audioService != null) {
                    boolean haveCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = haveCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();

                    for (int i = 0; (i < size) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;

                        String url = item.url;
                        boolean isCurrent = item.matches(currentItem);

                        if (activity.audioCacheService.contains(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);

                            // Pinned entries lose their saved mark when caching is off or the file
                            // is gone. Unpinned downloaded entries are marked saved when the file
                            // exists and reset to NONE otherwise.
                            if (cacheItem.pinned) {
                                if (!(cacheEnabled && activity.cachedFileExists(cacheItem.filePath))) {
                                    activity.audioCacheService.setSaved(url, false);
                                    result = true;
                                }

                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && activity.cachedFileExists(cacheItem.filePath)) {
                                    activity.audioCacheService.setSaved(url, true);
                                } else {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }

                                result = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;

                            // Queued items are downloaded when downloads are allowed. Entries
                            // still marked playing or streaming that are not the current row are
                            // set to STOPPED.
                            if (downloadsEnabled && (state == CacheItem.CacheState.QUEUED)) {
                                if (item.isCacheable() && !item.source.isLive()) {
                                    activity.audioCacheService.download(item.url);
                                }

                            } else if ((state == CacheItem.CacheState.PLAYING
                                     || state == CacheItem.CacheState.STREAMING)
                                                 && (!haveCurrent || !isCurrent)) {
                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                result = true;
                            }
                        }

                        // The current row gets STREAMING, PLAYING or PAUSED from the service. A
                        // service that is neither playing nor paused leaves it untouched.
                        if (haveCurrent && isCurrent) {
                            CacheItem.CacheState newState;
                            AudioCacheService cacheService;

                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    cacheService = activity.audioCacheService;
                                    newState = CacheItem.CacheState.STREAMING;
                                } else {
                                    cacheService = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PLAYING;
                                }

                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }

                                cacheService = activity.audioCacheService;
                                newState = CacheItem.CacheState.PAUSED;
                            }

                            cacheService.setStatus(url, newState);
                            result = true;
                        }
                    }

                } else {
                    // Without a service only the pinned and downloaded checks run.
                    int size = activity.playlist.size();

                    for (int i = 0; (i < size) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;

                        String url = item.url;

                        if (activity.audioCacheService.contains(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);

                            if (cacheItem.pinned) {
                                if (cacheEnabled && activity.cachedFileExists(cacheItem.filePath)) {
                                    continue;
                                }

                                activity.audioCacheService.setSaved(url, false);

                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }

                                if (cacheEnabled && activity.cachedFileExists(cacheItem.filePath)) {
                                    activity.audioCacheService.setSaved(url, true);
                                } else {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                            }

                            result = true;
                        }
                    }
                }

            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            // Boxed because the task's result type is Object; onPostExecute unboxes it.
            return new Boolean(result);
        }

        protected void onPostExecute(Object result) {
            boolean refreshNeeded = ((Boolean)result).booleanValue();

            // A cancelled task does not touch the adapter.
            if (!isCancelled()) {
                if (refreshNeeded && (activity.playlistView != null)) {
                    RecyclerView.Adapter adapter = activity.playlistView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen opened by requestWriteSettingsPermission. If the
        // permission is now granted the stored request continues; otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((permissionRequestCode != -1) && (pendingTrackIndex != -1)) {
                    // permissionRequestCode holds the sound kind (1, 2 or 3) as
                    // requestSetSound stored it.
                    requestSetSound(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Inflates the control stub, wires the buttons, sets up the list, restores dialog and
        // title state, then either asks the manager for the playlist or builds it from resources.
        // The later steps use the views found here.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio432850_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id, so findViewById(R.id.music_controls) finds
            // the layout in onToolbarSwatchReady.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        playlistView = (RecyclerView)findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (appIconResId == -1) {
            appIconResId = DeviceInfo.getAppIconResId(this);
        }

        boolean trackInfoPending = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must match the one onSaveInstanceState writes.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoPending = (pendingTrackInfoItem != null);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no auto-play request in the launching intent.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // When the manager is already loading or expanding, its broadcast will bring the list, so
        // no new request is made; only the spinner restarts, and only for an expansion.
        if (!Audio432850_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio432850_track_types,
                    R.array.Audio432850_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // Accept a saved playlist up to 24 hours old unless track info is pending
                loadPlaylist((!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L);

            } else {
                // Preload the list right away
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.storageKey = "Audio432850/playlist_858675_712667_432850";
                // The resource builder fills the list from the four arrays at once, so the adapter
                // can show it immediately.
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this,
                        R.array.Audio432850_track_files,
                        R.array.Audio432850_track_titles,
                        R.array.Audio432850_track_descriptions,
                        R.array.Audio432850_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClass = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistAdapter();
            }

        } else {
            if (savedInstanceState == null) {
                // After a restart the saved flags already hold these values, so they are computed
                // only on a fresh start.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio432850_track_types,
                        R.array.Audio432850_track_files);
            }

            // Show progress while the saved playlist is restored
            if (Audio432850_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.loadAd();

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 takes the icon colors from the toolbar theme until onToolbarSwatchReady gives a real
        // color.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        // Dialog 3 is the progress shown while info loads; dialog 2 is the info itself, and its
        // view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState.
        Dialog dialog;

        switch (dialogId) {
        case 3:
            ProgressDialog pendingDialog = new ProgressDialog(this);
            pendingDialog.setMessage(getString(R.string.getting_track_info));
            pendingDialog.setIndeterminate(true);
            pendingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    // Cancelling stops the running lookup and clears its item, so a restart does
                    // not start it again.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(3);
                    }
                }
            });
            dialog = pendingDialog;
            break;

        case 2:
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = builder.setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Either way of closing the info dialog clears the flag, so it
                                    // is not shown again after a restart.
                                    showingTrackInfo = false;
                                }
                            })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            break;

        default:
            dialog = super.onCreateDialog(dialogId);
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The refresh entry stays only for lists that can be expanded. A spinner requested before
        // the menu existed is started now.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareMenuItem) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }

        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        findViewById(R.id.contentAdLayout);
        AdManager.loadAd();
    }

    @Override
    protected void onDestroy() {
        // Cancels any running info lookup, then drops the service reference and stops the
        // blinking.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;
        blinkHelper.stop();

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh saves the scroll position before re-expanding. Shuffle items return false after
        // acting, so the superclass also handles them; repeat items are handled only with a
        // playlist.
        boolean handled = true;

        switch (item.getItemId()) {
        case R.id.refresh:
            savePlaylistState();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
            break;

        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            break;

        case R.id.share:
            {
                String sharing = "";

                // Share text prefers the service's title plus URL, then the local current item,
                // and finally the app name. Example: title "Song" on a shareable item gives the
                // listening_to text for "Song", a space, then the item URL.
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getTitle();
                    if ((title != null) && (title.length() > 0)
                        && !title.equals(getString(R.string.no_track))) {
                        sharing = getString(R.string.listening_to, title);
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if ((item2 != null) && item2.isShareable())
                    {
                        if (sharing.length() > 0) {
                            sharing += " ";
                        }
                        sharing += item2.url;
                    }

                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    sharing = getNowPlayingText(playlist.getCurrentItem());
                }

                if (sharing.length() == 0) {
                    sharing = getString(R.string.listening_to,
                            DeviceInfo.getAppName(this, appIconResId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, sharing);
                startActivity(shareIntent);
            }
            break;

        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;

        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;

        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                handled = false;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                handled = false;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                handled = false;
            }
            break;

        default:
            handled = false;
            break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }

            return false;
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saved on every pause so refreshPlaylistAdapter can scroll back to the same row.
        savePlaylistState();
        retainedForConfigChange = false;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        // Dialog 3 starts the lookup for pendingTrackInfoItem. Live streams use the stream lookup
        // unless the URL failed last time; assets read tags from the opened asset file; other
        // items read tags from their URL. Without a pending item the dialog is dismissed through a
        // posted runnable.
        super.onPrepareDialog(dialogId, dialog);

        switch (dialogId) {
        case 3:
            if (pendingTrackInfoItem != null) {
                AudioItem item = pendingTrackInfoItem;

                if (item.source.isLive()) {
                    if (isNewHtml(item.url)) {
                        pendingTrackInfoItem = item;
                        final ItemCallbackHost task = new ItemCallbackHost(
                                new Audio432850ItemCallback(this, item));
                        trackInfoTask = task;
                        task.execute(new String[] { item.url });

                    } else {
                        showTrackInfo(item, ExpandedItem.empty());
                    }

                } else {
                    pendingTrackInfoItem = item;

                    final TrackInfoCallback loadCallback = new Audio432850TrackInfoCallback(this, item);

                    if (item.isAsset()) {
                        final AssetInfoTask assetTask = new AssetInfoTask(loadCallback);
                        trackInfoTask = assetTask;

                        try {
                            final String url = item.url;
                            // A restored dialog may be prepared before the playlist is back.
                            final String path = (playlist != null) ? playlist.folder : null;
                            // Example: folder "audio" and url "a.mp3" give "audio/a.mp3"; a null
                            // or empty folder leaves "a.mp3".
                            final String filePath = ((path != null) && !"".equals(path)) ?
                                    path + "/" + url : url;

                            assetTask.execute(new AssetFileDescriptor[] {
                                    getAssets().openFd(filePath)
                            });

                        } catch (IOException e) {
                            // openFd throws for missing or compressed assets; the title is then
                            // shown without info.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Audio432850ShowInfoRunnable(this, item));
                            }
                        }

                    } else {
                        final MetadataTask metadataTask = new MetadataTask(loadCallback);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[] { item.url });
                    }
                }

            } else {
                if (handler != null)  {
                    handler.post(new Audio432850ErrorRunnable(this));
                }
            }

            break;

        case 2:
            // Each section (artist, album, year, stream, description) shows its heading, separator
            // and text only when its value is non-empty.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);

                if (title != null) {
                    title.setText((trackInfoTitle != null)
                            && (trackInfoTitle.length() > 0) ? trackInfoTitle :
                            getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistValue = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistValue != null) {
                        artistValue.setText(trackInfoArtist);
                        artistValue.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistValue != null) {
                        artistValue.setVisibility(View.GONE);
                    }
                }

                View albumHeading =
                    trackInfoView.findViewById(R.id.album_heading);
                View albumLine =
                    trackInfoView.findViewById(R.id.album_line);
                TextView albumValue =
                    (TextView)trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumValue != null) {
                        albumValue.setText(trackInfoAlbum);
                        albumValue.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumValue != null) {
                        albumValue.setVisibility(View.GONE);
                    }
                }

                View yearHeading =
                    trackInfoView.findViewById(R.id.year_heading);
                View yearLine =
                    trackInfoView.findViewById(R.id.year_line);
                TextView yearValue =
                    (TextView)trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearValue != null) {
                        yearValue.setText(trackInfoYear);
                        yearValue.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearValue != null) {
                        yearValue.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading =
                    trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine =
                    trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastValue =
                    (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastValue != null) {
                        shoutcastValue.setText(trackInfoShoutcast);
                        shoutcastValue.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastValue != null) {
                        shoutcastValue.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading =
                    trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine =
                    trackInfoView.findViewById(R.id.description_line);
                TextView descriptionValue =
                    (TextView)trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionValue != null) {
                        descriptionValue.setText(trackInfoDescription);
                        descriptionValue.setVisibility(View.VISIBLE);

                        // Scrolling is posted so it runs after layout, when the restored offset
                        // can apply.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }

                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionValue != null) {
                        descriptionValue.setVisibility(View.GONE);
                    }
                }
            }

            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu item matching the stored modes; an unknown repeat mode checks OFF.
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            int menuId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                              R.id.shuffle_mode_off : R.id.shuffle_mode_on;

            SubMenu shuffleModeMenu = item.getSubMenu();
            if (shuffleModeMenu != null) {
                item = shuffleModeMenu.findItem(menuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null) {
            int menuId = R.id.repeat_mode_off;

            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
            default:
            case OFF:
                menuId = R.id.repeat_mode_off;
                break;
            case ALL_TRACKS:
                menuId = R.id.repeat_mode_all;
                break;
            case ONE_TRACK:
                menuId = R.id.repeat_mode_single;
                break;
            }

            SubMenu repeatModeMenu = item.getSubMenu();
            if (repeatModeMenu != null) {
                item = repeatModeMenu.findItem(menuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        // Codes 1 to 3 are the sound kinds from requestSetSound. A grant sets that sound for the
        // stored row, a denial does nothing, and both clear the pending values; other codes go to
        // the superclass.
        switch (requestCode) {
        case 1:
            if ((grantResults.length > 0)
                    && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case 2:
            if ((grantResults.length > 0)
                    && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case 3:
            if ((grantResults.length > 0)
                    && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable lists, restores what the manager last produced: a fresh expansion if its
        // status is EXPANDED, a saved copy up to 24 hours old if SAVED.
        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Audio432850_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();

            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        // Marks the instance as kept for a configuration change; onPause clears the flag.
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The scroll offset is read from the live view only while the info dialog shows; otherwise
        // the key is left out and onCreate restores 0.
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        // Binds the player with a START action unless a bind is under way, binds the cache
        // service, registers the three receivers, and refreshes the controls; onStop undoes each
        // step.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!audioServiceBound && !audioServiceBinding) {
            // Start the player service
            audioServiceBinding = true;
            Intent start = new Intent("com.mivorio.dev712667.app858675.audio.action.START",
                    null, this, AudioService.class);
            start.putExtra("com.mivorio.dev712667.app858675.extra.PLAYER_TYPE", 0);
            bindService(start, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Bound on every start; onStop always unbinds it, which keeps bind and unbind paired.
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev712667.app858675.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev712667.app858675.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev712667.app858675.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev712667.app858675.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev712667.app858675.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev712667.app858675.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev712667.app858675.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev712667.app858675.Audio432850.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev712667.app858675.Audio432850.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev712667.app858675.Audio432850.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev712667.app858675.Audio432850.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev712667.app858675.Audio432850.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        // Saves an expandable list unless the manager is already saving or expanding it, cancels
        // the cache sync, unbinds, unregisters, and drops views that are looked up again after a
        // restart.
        super.onStop();

        if (playlistExpandable) {
            if (!Audio432850_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        unbindService(cacheServiceConnection);
        cacheServiceBound = false;

        if (audioServiceBound || audioServiceBinding) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the shared static reachability object with the "material" argument.
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio432850_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent screens are listed in a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int foregroundColor) {
        // A primary color of -1 leaves the control strip background unchanged. The foreground
        // color goes to applyToolbarTheme, where -1 also means take it from the theme.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
}
