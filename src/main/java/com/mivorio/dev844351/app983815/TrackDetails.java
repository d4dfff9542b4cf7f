/*
 * Holds four immutable tag strings, either read from a MediaMetadataRetriever or all null for an
 * unreadable source; both package-visible constructors delegate to the private one.
 */
package com.mivorio.dev844351.app983815;

import android.media.MediaMetadataRetriever;

/** The title, artist, album and year tags of a track; a tag that is missing is null. */
final class TrackDetails {

    final String title;
    final String artist;
    final String album;
    final String year;

    /** Empty details, for a source that could not be read. */
    TrackDetails() {
        this(null, null, null, null);
    }

    /** The tags of the retriever's data source. */
    TrackDetails(MediaMetadataRetriever retriever) {
        // The retriever must already have its data source set; extractMetadata returns null for
        // any key the source does not carry, which is how a missing tag becomes a null field.
        this(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }

    private TrackDetails(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
