/*
 * An immutable value holding the six numbers and the song title of one status reading. One shared
 * empty instance marks a failed or missing reading.
 */
package com.mivorio.dev844351.app983815;

/** A live stream's SHOUTcast status, as Downloader reads it from the stream's 7.html. */
final class DownloadResult {

    /**
     * Everything is zero and the song is "", so screens can show this result without null checks;
     * its status of 0 reads as off the air.
     */
    private static final DownloadResult EMPTY = new DownloadResult(0, 0, 0, 0, 0, 0, "");

    /** Non-zero while the stream's source is on the air. */
    final int status;
    final int currentListeners;
    /** The unique listeners (distinct addresses). */
    final int uniqueListeners;
    final int peakListeners;
    final int maxListeners;
    /** In kbit/s. */
    final int bitrate;
    private final String currentSong;

    /**
     * The arguments follow this class's field order, not the order of the status line;
     * Downloader.parse reorders them.
     */
    DownloadResult(int status, int currentListeners, int uniqueListeners, int peakListeners, int maxListeners, int bitrate, String currentSong) {
        this.status = status;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.currentSong = currentSong;
    }

    /** The one result that stands for "no status"; screens compare with it by identity. */
    static DownloadResult empty() {
        return EMPTY;
    }

    /** Never null; empty when the server names no song. */
    String getCurrentSong() {
        return currentSong;
    }
}
