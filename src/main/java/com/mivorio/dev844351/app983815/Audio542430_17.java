package com.mivorio.dev844351.app983815;

final class Audio542430_17 implements TrackInfoListener {

	final Audio542430 this$0;
	final AudioItem val$item;

	Audio542430_17( Audio542430 this$0, final AudioItem val$item ) {
		
		super();
		this.this$0 = this$0;
		this.val$item = val$item;
	}

	@Override
	public void onTrackInfo( TrackDetails details ) {
		
		// Dialog 3 is removed before any fields are set, and dialog 2 is only shown after all of
		// them are assigned.
		this$0.removeDialog( 3 );

		this$0.stopBlink();

		this$0.trackInfoTitle = val$item.title;
		if( details != null ) {
			this$0.trackInfoArtist = details.artist;
			this$0.trackInfoAlbum = details.album;
			this$0.trackInfoYear = details.year;
		}
		else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.showRefreshItem();

		this$0.showingTrackInfo = true;
		this$0.refreshList();
		this$0.showDialog( 2 );
	}
}
