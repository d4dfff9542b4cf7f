/*
 * Two modes, STREAM and DOWNLOAD, stored by name in PodcastPreferences.
 */
package com.mivorio.dev844351.app983815;

/** How remote tracks are played: streamed as they play, or downloaded to the cache first. */
public enum SourceType {
	STREAM, DOWNLOAD
}
