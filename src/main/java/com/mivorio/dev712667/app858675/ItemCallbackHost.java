package com.mivorio.dev712667.app858675;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's status page (the server's "7.html": current listeners, stream status,
 * peak listeners, max listeners, unique listeners, bitrate and the title on air, comma separated)
 * and hands the status to its callback on the main thread.
 */
class ItemCallbackHost extends MetadataTaskBase<String, ExpandedItem> {
    /**
     * The status page answered with an HTTP error.
     */
    static final int ERROR_NO_STATUS_PAGE = -1;
    /**
     * The server could not be reached or the read failed; worth asking again later.
     */
    static final int ERROR_NOT_REACHED = -2;
    /**
     * The status page is not in the expected form.
     */
    static final int ERROR_UNREADABLE_PAGE = -3;

    private static final int TIMEOUT_MILLIS = 10000;

    interface ItemCallback {
        void onItemExpanded(ExpandedItem item);

        /**
         * The status page of the stream at url failed with one of the error codes above; the
         * callback then receives the empty status as well.
         */
        default void onFailure(String url, int code) {
        }
    }

    private final ItemCallback callback;
    private String url;
    private int errorCode;

    ItemCallbackHost(ItemCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ExpandedItem doInBackground(String... urls) {
        url = urls[0];
        String page;
        try {
            URL stream = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream, "/7.html").openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // The status page is only served to browser-like clients.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                // Any non-2xx code fails; 404 / 100 is 4.
                if (connection.getResponseCode() / 100 != 2) {
                    errorCode = ERROR_NO_STATUS_PAGE;
                    return null;
                }
                page = read(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // Also reached for a malformed URL and for connect or read timeouts.
            errorCode = ERROR_NOT_REACHED;
            return null;
        }

        // Tags are stripped and the split stops at 7 parts, so commas in the title stay:
        // "<body>5,1,9,100,7,128,Song, Live</body>" gives a last field "Song, Live".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // All six numbers are required; the title may be missing.
        if (fields.length < 6) {
            errorCode = ERROR_UNREADABLE_PAGE;
            return null;
        }
        try {
            ExpandedItem item = new ExpandedItem();
            item.currentListeners = Integer.parseInt(fields[0].trim());
            item.online = Integer.parseInt(fields[1].trim());
            item.peakListeners = Integer.parseInt(fields[2].trim());
            item.maxListeners = Integer.parseInt(fields[3].trim());
            item.uniqueListeners = Integer.parseInt(fields[4].trim());
            item.bitrate = Integer.parseInt(fields[5].trim());
            item.infoText = (fields.length > 6) ? fields[6].trim() : "";
            return item;
        } catch (NumberFormatException e) {
            errorCode = ERROR_UNREADABLE_PAGE;
            return null;
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            // The page is decoded as UTF-8.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    @Override
    protected void onPostExecute(ExpandedItem item) {
        // Null means the background step failed and set errorCode.
        if (item == null) {
            callback.onFailure(url, errorCode);
            item = ExpandedItem.empty();
        }
        callback.onItemExpanded(item);
    }
}
