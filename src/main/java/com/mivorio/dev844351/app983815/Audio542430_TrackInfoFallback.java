/*
 * Runnable that shows an Audio542430 item's info dialog with only the item's title and
 * description, after closing the wait dialog and stopping the blink.
 */
package com.mivorio.dev844351.app983815;

final class Audio542430_TrackInfoFallback implements Runnable {

	final Audio542430 activity;
	final AudioItem item;

	Audio542430_TrackInfoFallback( Audio542430 activity, final AudioItem item ) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void run() {
		
		// This path has no details, so artist, album and year are always blank. Unlike the
		// listener path, refreshList runs before the fields and flag are set.
		activity.removeDialog( Audio542430.TRACK_INFO_WAIT_DIALOG_ID );

		activity.stopBlink();
		activity.refreshList();

		// Title and description are copied from the item as they are, null included.
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.showRefreshItem();

		activity.showingTrackInfo = true;
		activity.showDialog( Audio542430.TRACK_INFO_DIALOG_ID );
	}
}
