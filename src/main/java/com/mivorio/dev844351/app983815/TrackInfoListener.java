package com.mivorio.dev844351.app983815;

/** Receives the tags that AssetInfoTask or FileInfoTask read, on the main thread. */
interface TrackInfoListener {

    /** details is never null; a tag the source lacks, or a source that could not be read, gives null fields. */
    void onTrackInfo(TrackDetails details);
}
