/*
 * Sets up a playlist screen for one set of tracks and shows track info with extra genre and
 * comment lines. The constructor passes this screen's title, manager class, action prefix and
 * track arrays up to PlaylistScreen. prepareTrackInfo chooses how info is gathered for an item.
 * For a live stream, showTrackInfo fills the fields from the stream's status and shows the dialog
 * through the handler.
 */
package com.mivorio.dev712667.app858675;

/**
 * A playlist screen whose track info shows the genre and a comment line, which holds a live
 * stream's status.
 */
public class Audio432697 extends PlaylistScreen {
    /**
     * Extra lines for this screen; for a stream the genre is blank and the comment carries its
     * status.
     */
    String trackInfoGenre, trackInfoComment;
    /**
     * Set only once showTrackInfo has filled the fields for a stream.
     */
    boolean trackInfoShown;
    /* URL of the last stream whose status page could not be read; it is not asked again. */
    volatile String lastBadHtml;

    public Audio432697() {
        super("Audio432697", R.string.Audio432697_activity_title, Audio432697_PlaylistManager.class,
                Audio432697_PlaylistManager.getActionPrefix(), R.array.Audio432697_track_files,
                R.array.Audio432697_track_titles, R.array.Audio432697_track_descriptions,
                R.array.Audio432697_track_types);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio432697_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio432697_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    void prepareTrackInfo(AudioItem item) {
        if (item == null) {
            handler.post(new Audio432697ErrorRunnable(this));
        } else if (!item.source.isLive()) {
            // Tracks that are not live have their tags read with this screen's callback and show
            // runnable.
            readTags(item, new Audio432697TrackInfoCallback(this, item), new Audio432697ShowInfoRunnable(this, item));
        } else if (!item.url.equals(lastBadHtml)) {
            // A live stream's status is fetched by its URL, and the task is stored in
            // trackInfoTask before it starts.
            ItemCallbackHost task = new ItemCallbackHost(new Audio432697ItemCallback(this, item));
            trackInfoTask = task;
            task.execute(item.url);
        } else {
            // A URL whose status page already failed is not fetched again; its info shows with an
            // empty status.
            showTrackInfo(item, ExpandedItem.empty());
        }
    }

    void showTrackInfo(final AudioItem item, final ExpandedItem status) {
        // saveTrackInfo runs on the calling thread, before the field changes are posted.
        saveTrackInfo();
        handler.post(new Runnable() {
            public void run() {
                removeDialog(3);
                trackInfoTitle = streamTitle(item, status);
                // Tag fields mean nothing for a stream, so they are blanked.
                trackInfoArtist = trackInfoAlbum = trackInfoGenre = "";
                trackInfoComment = streamStatus(status);
                trackInfoDescription = item.description;
                trackInfoShown = true;
                showDialog(2);
            }
        });
    }

    @Override
    void showTrackInfoFields() {
        showTrackInfoLines(R.string.heading_genre, trackInfoGenre, R.string.heading_comment, trackInfoComment);
    }
}
