package com.mivorio.dev844351.app983815;

/**
 * Same as TrackInfoCallback with no details, except that handleTrackLoaded runs before the fields
 * are filled.
 */
final class ReloadTrackRunnable implements Runnable {
	final Audio586684 activity;
	final AudioItem item;
	
	ReloadTrackRunnable(final Audio586684 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.handleLoadedTitle();
		activity.handleTrackLoaded();
		activity.trackInfoTitle = this.item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoComment = "";
		activity.trackInfoDescription = this.item.description;
		activity.handlePlaylistLoaded();
		activity.trackInfoChanged = true;
		// show the track info dialog
		activity.showDialog(2);		
	}
}
