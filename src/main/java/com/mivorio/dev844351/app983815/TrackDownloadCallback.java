package com.mivorio.dev844351.app983815;

final class TrackDownloadCallback implements Downloader.DownloadCallback {
	private final AudioItem item;
	private final Audio542453 activity;
	
	TrackDownloadCallback(Audio542453 activity, AudioItem item) {
		this.activity = activity;
		this.item     = item;
	}

	/** Shows the track info for the downloaded result */
	@Override public final void onDownloaded(DownloadResult result) {
		activity.showTrackInfo(item, result);
	}

	/** Keeps the URL of the last failure for codes ERROR_NOT_STATUS and ERROR_FETCH */
	@Override public final void onError(String url, int code) {
		// Other codes leave lastFailedUrl unchanged. onDownloaded does not clear it.
		if (code == Downloader.ERROR_NOT_STATUS ||
			code == Downloader.ERROR_FETCH) {
			activity.lastFailedUrl = url;
		}
	}
}
