/*
 * Listener that ends a track-info lookup on an Audio542430 screen: it closes the wait dialog,
 * copies the item's title and description and any found tags into the activity's fields, then
 * shows the info dialog.
 */
package com.mivorio.dev844351.app983815;

final class Audio542430_TrackInfoCallback implements TrackInfoListener {

	final Audio542430 activity;
	final AudioItem item;

	Audio542430_TrackInfoCallback( Audio542430 activity, final AudioItem item ) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void onTrackInfo( TrackDetails details ) {
		
		// The wait dialog is removed before any fields are set, and the info dialog is only shown
		// after all of them are assigned.
		activity.removeDialog( Audio542430.TRACK_INFO_WAIT_DIALOG_ID );

		activity.stopBlink();

		activity.trackInfoTitle = item.title;
		// A null details leaves artist, album and year blank, so no values from an earlier track
		// remain.
		if( details != null ) {
			activity.trackInfoArtist = details.artist;
			activity.trackInfoAlbum = details.album;
			activity.trackInfoYear = details.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.showRefreshItem();

		activity.showingTrackInfo = true;
		activity.refreshList();
		activity.showDialog( Audio542430.TRACK_INFO_DIALOG_ID );
	}
}
