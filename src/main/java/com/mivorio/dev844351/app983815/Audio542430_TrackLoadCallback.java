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
	public void onError( String message, int status ) {
		// Only status -3 or -1 messages are kept in lastBadHtml. All others are dropped.
		if( status == -3 || status == -1 ) activity.lastBadHtml = message;
	}
}
