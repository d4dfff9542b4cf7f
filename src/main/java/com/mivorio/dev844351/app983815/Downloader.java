/*
 * Fetches and parses the status page on a background thread, then reports on the main thread. The
 * error code and the URL are carried between the two phases in fields. doInBackground never
 * returns null, so onDownloaded always gets a result, which is the shared empty one on any
 * failure.
 */
package com.mivorio.dev844351.app983815;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's SHOUTcast v1 status page, scheme://host:port/7.html of the stream URL
 * given to execute(). Its body is one line in HTML:
 * currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle
 * (the song may itself hold commas). The callback runs on the main thread: onDownloaded with the
 * parsed status, or on failure onError with the stream URL and a code (ERROR_FETCH when the page
 * could not be fetched, ERROR_NOT_STATUS when it is no status line) followed by onDownloaded with
 * DownloadResult.empty(), since only the result closes the screen's wait dialog.
 */
final class Downloader extends TrackInfoTask<String, DownloadResult> {

    static final int ERROR_FETCH = -1;
    static final int ERROR_NOT_STATUS = -3;

    interface DownloadCallback {
        void onDownloaded(DownloadResult result);

        /** url is the stream URL given to execute(). */
        void onError(String url, int code);
    }

    private final DownloadCallback callback;
    private String url;
    /**
     * 0 means success. Only doInBackground sets it, and onPostExecute reads it afterwards.
     */
    private int error;

    Downloader(DownloadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected DownloadResult doInBackground(String... params) {
        // Only the first parameter is used.
        url = params[0];
        final String page;
        try {
            page = fetchStatusPage(url);
        } catch (IOException e) {
            e.printStackTrace();
            error = ERROR_FETCH;
            return DownloadResult.empty();
        }
        final DownloadResult result = parse(page);
        if (result == null) {
            error = ERROR_NOT_STATUS;
            return DownloadResult.empty();
        }
        return result;
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        // The failed URL is recorded before the result is shown.
        if (error != 0) {
            callback.onError(url, error);
        }
        callback.onDownloaded(result);
    }

    private static String fetchStatusPage(String streamUrl) throws IOException {
        final URL stream = new URL(streamUrl);
        final URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        final HttpURLConnection connection = (HttpURLConnection) status.openConnection();
        // A SHOUTcast v1 server answers 7.html with the page only to a browser's user agent.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        // An HTTP error status makes getInputStream throw IOException, which doInBackground
        // reports as ERROR_FETCH.
        try (InputStream in = connection.getInputStream()) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // Decoded as UTF-8 whatever charset the server declares.
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    /** The status line inside the page, or null when the page holds none. */
    private static DownloadResult parse(String page) {
        // Tags are stripped first. The split then keeps at most seven parts, so commas in the song
        // stay in the last field: "5,1,12,100,4,128,A, B" gives the song "A, B".
        final String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        final int[] numbers = new int[6];
        try {
            for (int i = 0; i < numbers.length; i++) {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        // The status line order is current, status, peak, max, unique, bitrate. In the example
        // this gives status 1, current 5, unique 4, peak 12, max 100 and bitrate 128.
        return new DownloadResult(numbers[1], numbers[0], numbers[4], numbers[2], numbers[3], numbers[5], fields[6].trim());
    }
}
