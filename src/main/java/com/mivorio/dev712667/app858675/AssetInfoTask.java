/*
 * Reads a track's tags from an asset descriptor and passes them to the callback given at
 * construction. doInBackground points a MediaMetadataRetriever at the descriptor, and
 * onPostExecute hands the resulting TrackInfo to the callback. Only the first descriptor passed is
 * used, and the task closes it in every case.
 */
package com.mivorio.dev712667.app858675;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track among the app's assets.
 */
class AssetInfoTask extends MetadataTaskBase<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length limit the retriever to the asset's own byte range within the
            // underlying file.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // A source the retriever rejects yields an empty TrackInfo, so the callback still
            // receives a result.
            return new TrackInfo();
        } finally {
            try {
                retriever.release();
                file.close();
            } catch (IOException e) {
                // Nothing more to free
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
