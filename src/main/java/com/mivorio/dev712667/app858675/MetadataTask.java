/*
 * Reads a track's tags off the main thread with MediaMetadataRetriever and hands them to the
 * callback on the main thread; a failed read gives an empty TrackInfo rather than an error.
 */
package com.mivorio.dev712667.app858675;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track at a URL or file path.
 */
class MetadataTask extends MetadataTaskBase<String, TrackInfo> {
    private final TrackInfoCallback callback;

    MetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            String url = urls[0];
            // HTTP(S) sources use the overload that takes request headers, here with none;
            // anything else is treated as a local path.
            if (url.startsWith("http://") || url.startsWith("https://")) {
                retriever.setDataSource(url, new HashMap<String, String>());
            } else {
                retriever.setDataSource(url);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            return new TrackInfo();
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // Nothing more to free
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
