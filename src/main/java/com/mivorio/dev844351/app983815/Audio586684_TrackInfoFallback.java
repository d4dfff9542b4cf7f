/*
 * A Runnable that opens the track info dialog for one item with only its title and description. It
 * first removes the wait dialog and the pending lookup, then clears artist, album, year and the
 * Shoutcast field so nothing from an earlier track remains.
 */
package com.mivorio.dev844351.app983815;

/**
 * Same as Audio586684_TrackInfoCallback with no details, except that prepareTrackDialog runs
 * before the fields are filled.
 */
final class Audio586684_TrackInfoFallback implements Runnable {
	final Audio586684 activity;
	final AudioItem item;
	
	Audio586684_TrackInfoFallback(final Audio586684 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(Audio586684.TRACK_INFO_WAIT_DIALOG_ID);
		activity.clearPendingLookup();
		// Runs while the fields still hold their previous values; they are overwritten just below.
		activity.prepareTrackDialog();
		activity.trackInfoTitle = this.item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = this.item.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		// show the track info dialog
		activity.showDialog(Audio586684.TRACK_INFO_DIALOG_ID);
	}
}
