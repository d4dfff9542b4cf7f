/*
 * Runs when a track info lookup answers. It closes the wait dialog, ends the pending lookup, and
 * copies the item's title and description plus the details' artist, album and year into the
 * activity's fields. It then refreshes the views and opens the track info dialog. Unlike
 * Audio586684_TrackInfoFallback, prepareTrackDialog runs only after every field is set.
 */
package com.mivorio.dev844351.app983815;

/**
 * Fills the activity's track info fields for one item and then shows the info dialog.
 */
final class Audio586684_TrackInfoCallback implements TrackInfoListener {
	final Audio586684 activity;
	final AudioItem item;

	Audio586684_TrackInfoCallback(final Audio586684 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackDetails details) {
		activity.removeDialog(Audio586684.TRACK_INFO_WAIT_DIALOG_ID);
		activity.clearPendingLookup();
		activity.trackInfoTitle = this.item.title;
		// Without details, the fields are cleared so values from a previous track are not shown.
		if (details != null) {
			activity.trackInfoArtist = details.artist;
			activity.trackInfoAlbum = details.album;
			activity.trackInfoYear = details.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";				
		}
		// The Shoutcast field is cleared whether or not details came.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = this.item.description;
		activity.updateTrackInfoViews();
		// The flag is set before prepareTrackDialog and showDialog run.
		activity.showingTrackInfo = true;
		activity.prepareTrackDialog();
		// show the track info dialog
		activity.showDialog(Audio586684.TRACK_INFO_DIALOG_ID);
	}	
}
