package com.mivorio.dev712667.app858675;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A background lookup of a track's details, with its result handed over on the main thread.
 */
abstract class MetadataTaskBase<P, R> extends AsyncTask<P, Void, R> {

    /**
     * Reads the tags from a retriever whose data source is set; an empty TrackInfo when the
     * source cannot be read.
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        // The retriever is read but not released; its owner frees it.
        TrackInfo info = new TrackInfo();
        info.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        info.genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
        return info;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // A missing tag becomes "", so no field of the result is ever null.
        return (value != null) ? value : "";
    }
}
