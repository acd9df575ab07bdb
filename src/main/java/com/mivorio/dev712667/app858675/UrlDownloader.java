package com.mivorio.dev712667.app858675;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a URL into a file over HTTP. The body goes to a temporary file beside the target, which
 * is renamed to the target only once the whole body has arrived.
 */
public final class UrlDownloader {
    private UrlDownloader() {
    }

    public interface ProgressListener {
        void setTotalBytes(long totalBytes);

        int getProgressInterval();

        /** Returning true stops the download; the partial file is removed. */
        boolean onProgress(long progressBytes);
    }

    /**
     * A non-2xx status or a MIME type listed in unacceptableMimeTypes throws IOException and
     * leaves no file behind. A stop asked for by the listener returns normally.
     */
    public static void download(String url, File dest, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (acceptHeader != null)
                connection.setRequestProperty("Accept", acceptHeader);
            // getResponseCode sends the request, so the Accept header has to be set before it.
            int code = connection.getResponseCode();
            if (code < 200 || code > 299)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + url);

            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters and case are dropped, so "Text/HTML; charset=utf-8" matches
                // "text/html".
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                for (String unacceptable : unacceptableMimeTypes) {
                    if (mimeType.equals(unacceptable.toLowerCase(Locale.US)))
                        throw new IOException("Unacceptable MIME type " + mimeType + ": " + url);
                }
            }

            // -1 when the server sends no length.
            listener.setTotalBytes(connection.getContentLengthLong());
            long interval = listener.getProgressInterval();
            // The temp file sits in the target's folder, so the rename stays on one file system.
            // createTempFile rejects a prefix shorter than three characters, so a dest name like
            // "a" throws here.
            File temp = File.createTempFile(dest.getName(), ".part", dest.getAbsoluteFile().getParentFile());
            boolean complete = false;
            try {
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                    byte[] buffer = new byte[8192];
                    long bytes = 0;
                    // Reports once per read that reaches the mark. With interval 65536, a read
                    // ending at 70000 reports and moves the mark to 131072. A read that crosses
                    // two marks moves it by only one interval. An interval of 0 or less reports on
                    // every read.
                    long nextProgress = interval;
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        bytes += count;
                        if (bytes >= nextProgress) {
                            nextProgress += interval;
                            // Returning here leaves complete false, so the finally below deletes
                            // the partial file and dest stays as it was.
                            if (listener.onProgress(bytes))
                                return;
                        }
                    }
                }
                // The old file is deleted first because renameTo does not reliably replace an
                // existing file. Between the two steps dest does not exist.
                if ((dest.exists() && !dest.delete()) || !temp.renameTo(dest))
                    throw new IOException("Unable to write " + dest);
                complete = true;
            } finally {
                if (!complete)
                    temp.delete();
            }
        } finally {
            // Runs after every outcome, including the listener's stop.
            connection.disconnect();
        }
    }
}
