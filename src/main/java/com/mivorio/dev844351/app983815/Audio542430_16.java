package com.mivorio.dev844351.app983815;

final class Audio542430_16 implements Downloader.DownloadCallback {

	final Audio542430 this$0;
	final AudioItem val$item;

	Audio542430_16( Audio542430 this$0, final AudioItem val$item ) {
		
		super();
		this.this$0 = this$0;
		this.val$item = val$item;
	}

	@Override
	public void onDownloaded( DownloadResult result ) {
		// The result goes to showTrackInfo together with the item that started the download.
		this$0.showTrackInfo( val$item, result );
	}

	@Override
	public void onError( String message, int status ) {
		// Only status -3 or -1 messages are kept in lastBadHtml. All others are dropped.
		if( status == -3 || status == -1 ) this$0.lastBadHtml = message;
	}
}
