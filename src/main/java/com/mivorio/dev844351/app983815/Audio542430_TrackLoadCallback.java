/*
 * Download callback for an Audio542430 screen that remembers the item it was made for: a finished
 * download goes with that item to showTrackInfo, and two error codes record the URL on the
 * activity.
 */
package com.mivorio.dev844351.app983815;

final class Audio542430_TrackLoadCallback implements Downloader.DownloadCallback {

	final Audio542430 activity;
	final AudioItem item;

	Audio542430_TrackLoadCallback( Audio542430 activity, final AudioItem item ) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void onDownloaded( DownloadResult result ) {
		// The result goes to showTrackInfo together with the item that started the download.
		activity.showTrackInfo( item, result );
	}

	@Override
	public void onError( String url, int code ) {
		// Only the URLs of codes ERROR_NOT_STATUS and ERROR_FETCH are kept in lastFailedUrl. All
		// others are dropped.
		if( code == Downloader.ERROR_NOT_STATUS || code == Downloader.ERROR_FETCH ) activity.lastFailedUrl = url;
	}
}
