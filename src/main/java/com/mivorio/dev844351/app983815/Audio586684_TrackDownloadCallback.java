/*
 * Forwards one download's outcome for an AudioItem to the Audio586684 activity: a result goes to
 * showTrackInfo together with the item, and a failure with ERROR_NOT_STATUS or ERROR_FETCH stores
 * its URL in the activity's lastFailedUrl.
 */
package com.mivorio.dev844351.app983815;

/**
 * Passes download results for one item back to the activity.
 */
final class Audio586684_TrackDownloadCallback implements Downloader.DownloadCallback {
	final Audio586684 activity;
	final AudioItem item;

	Audio586684_TrackDownloadCallback(final Audio586684 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onDownloaded(final DownloadResult result) {
		activity.showTrackInfo(this.item, result);

	}

	@Override
	public final void onError(final String url, final int code) {
		// keep the URL only for these two result codes
		if (code == Downloader.ERROR_NOT_STATUS || code == Downloader.ERROR_FETCH) {
			// Any other error code leaves lastFailedUrl as it was.
			activity.lastFailedUrl = url;
		}
	}
}
