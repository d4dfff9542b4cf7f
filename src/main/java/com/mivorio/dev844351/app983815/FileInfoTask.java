/*
 * Extracts metadata with MediaMetadataRetriever on a worker thread. It always delivers a
 * TrackDetails, which is empty when the source cannot be read.
 */
package com.mivorio.dev844351.app983815;

import android.media.MediaMetadataRetriever;
import android.webkit.URLUtil;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a file, given as a path or an http(s) URL, and hands them to the listener on
 * the main thread.
 */
final class FileInfoTask extends TrackInfoTask<String, TrackDetails> {

    private final TrackInfoListener listener;

    FileInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackDetails doInBackground(String... params) {
        final String source = params[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A URL is read over the network; anything else is a path on the device.
            if (URLUtil.isNetworkUrl(source)) {
                // The header map is empty, so no extra request headers are sent with the network
                // read.
                retriever.setDataSource(source, new HashMap<String, String>());
            } else {
                retriever.setDataSource(source);
            }
            return new TrackDetails(retriever);
        } catch (RuntimeException e) {
            // An unreadable source still answers, so the screen's wait dialog closes.
            e.printStackTrace();
            return new TrackDetails();
        } finally {
            try {
                // Sits in finally so the retriever's native resources are released after success
                // and failure alike.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackDetails details) {
        // Runs on the main thread. The listener is never given null, because both paths of
        // doInBackground build a TrackDetails.
        listener.onTrackInfo(details);
    }
}
