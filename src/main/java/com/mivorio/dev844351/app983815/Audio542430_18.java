package com.mivorio.dev844351.app983815;

final class Audio542430_18 implements Runnable {

	final Audio542430 this$0;
	final AudioItem val$item;

	Audio542430_18( Audio542430 this$0, final AudioItem val$item ) {
		
		super();
		this.this$0 = this$0;
		this.val$item = val$item;
	}

	@Override
	public void run() {
		
		// This path has no details, so artist, album and year are always blank. Unlike the
		// listener path, refreshList runs before the fields and flag are set.
		this$0.removeDialog( 3 );

		this$0.stopBlink();
		this$0.refreshList();

		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.showRefreshItem();

		this$0.showingTrackInfo = true;
		this$0.showDialog( 2 );
	}
}
