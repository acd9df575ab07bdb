package com.mivorio.dev712667.app858675;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * Base of the screens that list a playlist and show each track's info. The list is loaded,
 * expanded from the screen's track arrays and saved by the screen's playlist manager. A row's
 * context menu, or a tap on it, asks for the track's info: dialog 3 shows while the screen's own
 * helpers look it up, and dialog 2 shows what they found.
 */
abstract class PlaylistScreen extends MivorioActivity
        implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Prefix of the extra names in the intents sent to the manager.
     */
    private static final String EXTRA = "com.mivorio.dev712667.app858675.PlaylistManager.extra.";
    private static final MivorioActivity.ParentReachability parentReachability = new MivorioActivity.ParentReachability();

    /** The screen's name, e.g. "Audio432697": it names its playlist file and storage key. */
    private final String name;
    private final int titleRes;
    private final Class<?> manager;
    private final String managerPrefix;
    private final int[] trackArrays;

    final Handler handler = new Handler();
    Playlist playlist;
    View trackInfoView;
    AudioItem pendingTrackInfoItem;
    MetadataTaskBase trackInfoTask;
    String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoDescription;
    private RecyclerView playlistView;
    private LocalBroadcastManager broadcastManager;

    private final BroadcastReceiver managerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // No saved list to use: the manager builds one from the track arrays instead.
            if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
                expandPlaylist();
            } else if (getManagerPlaylist() != null) {
                showPlaylist(getManagerPlaylist());
            }
        }
    };

    /** trackArrays: the files, titles, descriptions and track types arrays. */
    PlaylistScreen(String name, int titleRes, Class<?> manager, String managerPrefix, int... trackArrays) {
        this.name = name;
        this.titleRes = titleRes;
        this.manager = manager;
        this.managerPrefix = managerPrefix;
        this.trackArrays = trackArrays;
    }

    /** The list the screen's manager holds, and parking one there for it to expand. */
    abstract Playlist getManagerPlaylist();

    abstract void setManagerPlaylist(Playlist playlist);

    /**
     * Dialog 3's prepare step: starts the lookup of the item's info through the screen's own
     * helpers; a null item has nothing to look up.
     */
    abstract void prepareTrackInfo(AudioItem item);

    /** Dialog 2's prepare step: shows the screen's info fields. */
    abstract void showTrackInfoFields();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(titleRes);

        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setLayoutManager(new LinearLayoutManager(this));

        broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the LOAD request below, so the answer is not missed. It is
        // unregistered in onDestroy.
        broadcastManager.registerReceiver(managerReceiver, filter);

        // A saved list up to a day old is used; otherwise the manager expands a new one.
        startService(new Intent(managerPrefix + "action.LOAD", null, this, manager)
                .putExtra(EXTRA + "FILENAME", name + "_playlist.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
    }

    @Override
    protected void onDestroy() {
        broadcastManager.unregisterReceiver(managerReceiver);
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        super.onDestroy();
    }

    private void expandPlaylist() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // E.g. "Audio432697" gives "Audio432697/playlist_858675_712667_432697". A name shorter
        // than five characters throws.
        builder.storageKey = name + "/playlist_858675_712667_" + name.substring(5);
        builder.ownerClass = getClass().getName();
        // No arrays are added, so this parks an empty list whose id is the storage key. Making the
        // builder with this screen also sets the context that folder entries need.
        setManagerPlaylist(builder.build());
        // trackArrays must hold the files, titles, descriptions and types arrays in that order.
        startService(new Intent(managerPrefix + "action.EXPAND", null, this, manager)
                .putExtra(EXTRA + "FILES_RES_ID", trackArrays[0])
                .putExtra(EXTRA + "TITLES_RES_ID", trackArrays[1])
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", trackArrays[2])
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", trackArrays[3])
                .putExtra(EXTRA + "FILENAME", name + "_playlist.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    private void showPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
        // A new adapter per list, so rows never bind against the old one.
        playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio432850));
    }

    @Override
    public void onItemClick(int position) {
        showTrackInfoFor(position);
    }

    @Override
    public void onCreateItemMenu(ContextMenu menu, int position) {
        // Rows exist only after showPlaylist, so a list is set here.
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Group 6 is what onContextItemSelected looks for; the item id carries the row
            // position.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() == 6) {
            showTrackInfoFor(item.getItemId());
            return true;
        }
        return super.onContextItemSelected(item);
    }

    private void showTrackInfoFor(int position) {
        // A position outside the list, such as -1, shows nothing.
        if (playlist.getItem(position) != null) {
            pendingTrackInfoItem = playlist.getItem(position);
            // onPrepareDialog runs on every showing, so each tap starts a lookup for the pending
            // item.
            showDialog(3);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                    }
                    pendingTrackInfoItem = null;
                    // Removed rather than dismissed, so the next showing builds and prepares the
                    // dialog afresh.
                    removeDialog(3);
                }
            });
            return dialog;
        } else if (id == 2) {
            // Kept so the info fields can be filled; it is inflated again each time dialog 2 is
            // created.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView).setPositiveButton(android.R.string.ok, null).create();
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 3) {
            prepareTrackInfo(pendingTrackInfoItem);
        } else if (id == 2) {
            showTrackInfoFields();
        }
    }

    /**
     * Reads the tags of a file or asset item; an asset that can not be opened takes the
     * fallback instead.
     */
    void readTags(AudioItem item, TrackInfoCallback callback, Runnable fallback) {
        if (item.isAsset()) {
            AssetInfoTask task = new AssetInfoTask(callback);
            trackInfoTask = task;
            try {
                // The asset is found under the playlist folder. openFd fails for an asset stored
                // compressed, which ends in the fallback.
                task.execute(getAssets().openFd(Playlist.assetPath(playlist.folder, item.url)));
            } catch (IOException e) {
                trackInfoTask = null;
                pendingTrackInfoItem = null;
                // Posted, so the fallback runs after the dialog preparation that called this has
                // returned.
                handler.post(fallback);
            }
        } else {
            MetadataTask task = new MetadataTask(callback);
            trackInfoTask = task;
            task.execute(item.url);
        }
    }

    /** The item's title, with the title on air below it when the stream reports one. */
    String streamTitle(AudioItem item, ExpandedItem status) {
        // Two line separators leave a blank line between the title and what is on air.
        return status.getInfoText().isEmpty() ? item.title
                : item.title + System.lineSeparator() + System.lineSeparator() + status.getInfoText();
    }

    /** The stream's status lines, or "" when it reported none. */
    String streamStatus(ExpandedItem status) {
        // Compared by reference, so only the object empty() returns counts as no status.
        if (status == ExpandedItem.empty()) {
            return "";
        }
        String br = System.lineSeparator();
        // Any non-zero online value counts as online.
        return getString((status.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)
                + br + getString(R.string.metadata_current_listeners, status.currentListeners, status.uniqueListeners)
                + br + getString(R.string.metadata_peak_listeners, status.peakListeners)
                + br + getString(R.string.metadata_max_listeners, status.maxListeners)
                + br + getString(R.string.metadata_bitrate, status.bitrate);
    }

    /** Drops an info dialog left from an earlier lookup, so only the new one shows. */
    void removeAnyExistingTrackInfoDialog() {
        removeDialog(2);
    }

    /** Called once a lookup has filled the info fields: nothing is pending any more. */
    void saveTrackInfo() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /** Shows the kept title in the info view, if one is built. */
    void updateTrackInfoString() {
        // The view exists only after dialog 2 was first created.
        if (trackInfoView != null) {
            ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(
                    ((trackInfoTitle != null) && !trackInfoTitle.isEmpty()) ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
        }
    }

    /**
     * Fills dialog 2: the title, artist, album and description, and the screen's own third and
     * fourth lines under the given headings; an empty value hides its line.
     */
    void showTrackInfoLines(int thirdHeading, String third, int fourthHeading, String fourth) {
        updateTrackInfoString();
        showLine(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
        showLine(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
        ((TextView) trackInfoView.findViewById(R.id.year_heading)).setText(thirdHeading);
        showLine(R.id.year_heading, R.id.year_line, R.id.year_text, third);
        ((TextView) trackInfoView.findViewById(R.id.shoutcast_heading)).setText(fourthHeading);
        showLine(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, fourth);
        showLine(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
    }

    private void showLine(int heading, int line, int text, String value) {
        // A null or empty value hides the heading, the divider line and the text together.
        int visibility = ((value != null) && !value.isEmpty()) ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(heading).setVisibility(visibility);
        trackInfoView.findViewById(line).setVisibility(visibility);
        ((TextView) trackInfoView.findViewById(text)).setText(value);
        trackInfoView.findViewById(text).setVisibility(visibility);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
}
