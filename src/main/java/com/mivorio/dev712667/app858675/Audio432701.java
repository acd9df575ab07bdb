/*
 * Sets up a playlist screen whose track info adds year and status lines. Its playlist is held as
 * the manager's last playlist. prepareTrackInfo sends a null item to the error runnable, a stored
 * track to tag reading, and a live stream to a status fetch by URL. A URL whose fetch failed
 * before skips the fetch. showTrackInfo then fills the stream's fields through the handler and
 * shows the dialog.
 */
package com.mivorio.dev712667.app858675;

/**
 * A playlist screen whose track info shows the year and, for a live stream, its status.
 */
public class Audio432701 extends PlaylistScreen {
    /**
     * Extra lines for this screen; for a stream the year is blank and the status line holds the
     * stream's status.
     */
    String trackInfoYear, trackInfoShoutcast;
    /**
     * Becomes true only after showTrackInfo has filled the fields for a stream.
     */
    boolean showingTrackInfo;
    /* URL of the last stream whose status page could not be read; it is not asked again. */
    volatile String lastBadHtml;

    public Audio432701() {
        super("Audio432701", R.string.Audio432701_activity_title, Audio432701_PlaylistManager.class,
                Audio432701_PlaylistManager.getActionPrefix(), R.array.Audio432701_track_files,
                R.array.Audio432701_track_titles, R.array.Audio432701_track_descriptions,
                R.array.Audio432701_track_types);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio432701_PlaylistManager.getLastPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio432701_PlaylistManager.setLastPlaylist(playlist);
    }

    @Override
    void prepareTrackInfo(AudioItem item) {
        if (item == null) {
            handler.post(new Audio432701ErrorRunnable(this));
        } else if (!item.source.isLive()) {
            // Non-live tracks take the tag path with this screen's callback and runnable.
            readTags(item, new Audio432701TrackInfoCallback(this, item), new Audio432701ShowInfoRunnable(this, item));
        } else if (!item.url.equals(lastBadHtml)) {
            // The status task is stored in trackInfoTask before execute starts it.
            ItemCallbackHost task = new ItemCallbackHost(new Audio432701ItemCallback(this, item));
            trackInfoTask = task;
            task.execute(item.url);
        } else {
            // A stream whose status page already failed gets an empty status instead of a second
            // fetch.
            showTrackInfo(item, ExpandedItem.empty());
        }
    }

    void showTrackInfo(final AudioItem item, final ExpandedItem status) {
        saveTrackInfo();
        handler.post(new Runnable() {
            public void run() {
                removeDialog(3);
                trackInfoTitle = streamTitle(item, status);
                // A stream has no tags, so artist, album and year are cleared together.
                trackInfoArtist = trackInfoAlbum = trackInfoYear = "";
                trackInfoShoutcast = streamStatus(status);
                trackInfoDescription = item.description;
                showingTrackInfo = true;
                showDialog(2);
            }
        });
    }

    @Override
    void showTrackInfoFields() {
        showTrackInfoLines(R.string.heading_year, trackInfoYear, R.string.heading_shoutcast, trackInfoShoutcast);
    }
}
