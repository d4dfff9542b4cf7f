/*
 * Background task that opens an asset's byte range in a MediaMetadataRetriever, builds a
 * TrackDetails from it and passes the result to the listener given at construction.
 */
package com.mivorio.dev844351.app983815;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset, given as the descriptor the screen opened, and hands them to the
 * listener on the main thread. The descriptor is closed here.
 */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackDetails> {

    private final TrackInfoListener listener;

    AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackDetails doInBackground(AssetFileDescriptor... params) {
        // Only the first descriptor is read.
        final AssetFileDescriptor afd = params[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length pick the asset's bytes out of the larger file the descriptor
            // points into.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // The return value is built before the finally block releases the retriever, so
            // TrackDetails reads its tags while the retriever is still open.
            return new TrackDetails(retriever);
        } catch (RuntimeException e) {
            // An unreadable asset still answers, so the screen's wait dialog closes.
            e.printStackTrace();
            return new TrackDetails();
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackDetails details) {
        listener.onTrackInfo(details);
    }
}
