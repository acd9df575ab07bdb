/*
 * Runs each request on the IntentService worker thread, one at a time. It picks the storage folder
 * from the requested type, copies the stream that open returns into it, registers the copy as the
 * default sound, and then sends the result. The result carries back every extra of the request
 * plus either the success action or the error action with its message.
 */
package com.mivorio.dev712667.app858675;

import android.app.IntentService;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track to the ringtone, notification or alarm folder of external storage and makes it
 * the device's sound of that kind; the outcome is broadcast as RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.mivorio.dev712667.app858675.SetRingtoneService.";
    private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    private static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String BROADCAST_ERROR = PREFIX + "ERROR";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev712667.app858675.extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A request without a type is treated as a ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request extras lets a receiver tell which item and type the result is about.
        result.putExtras(intent);
        try {
            File dir = Environment.getExternalStoragePublicDirectory(
                    (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS
                    : (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES);
            // A folder that is missing and cannot be created ends in the error broadcast.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Cannot create " + dir);
            }
            // The copy is named after the url's last path segment, e.g. "sounds/bell.mp3" gives
            // "bell.mp3"; an existing file of that name is overwritten.
            File dest = new File(dir, Uri.parse(item.url).getLastPathSegment());
            copy(open(item, folder), dest);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, Uri.fromFile(dest));
            result.setAction(BROADCAST_RINGTONE_SET);
        } catch (IOException | RuntimeException e) {
            result.setAction(BROADCAST_ERROR);
            result.putExtra(EXTRA_ERROR_MESSAGE, e.getMessage());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Assets are found under the playlist folder when one is set; other tracks are files or URLs.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(Playlist.assetPath(folder, item.url));
        }
        // Urls with a scheme are read as network streams, and anything else as a local file path.
        if (item.url.contains("://")) {
            return new URL(item.url).openStream();
        }
        return new FileInputStream(item.url);
    }

    private static void copy(InputStream in, File dest) throws IOException {
        // Both streams are closed even when reading or writing fails.
        try (InputStream input = in; OutputStream out = new FileOutputStream(dest)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        }
    }
}
