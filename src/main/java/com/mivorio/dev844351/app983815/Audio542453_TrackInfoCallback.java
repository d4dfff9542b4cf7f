/*
 * Listener that Audio542453 gives to AssetInfoTask and FileInfoTask for one item: on the answer it
 * closes the wait dialog, ends the pending lookup, copies title, description and any tags into the
 * activity's fields and shows the info dialog.
 */
package com.mivorio.dev844351.app983815;

final class Audio542453_TrackInfoCallback implements TrackInfoListener {
	private final Audio542453 activity;
	private final AudioItem item;

	Audio542453_TrackInfoCallback(final Audio542453 activity, final AudioItem item) {
		this.activity = activity;
		this.item     = item;
	}

	/** Sets the track information for the item and displays it */
	@Override public final void onTrackInfo(final TrackDetails info) {
		// Remove the progress dialog before showing the track info dialog
		activity.removeDialog(Audio542453.TRACK_INFO_WAIT_DIALOG_ID);
		// The lookup is cleared before the fields are set. When info is null, artist, album and
		// year are set to empty strings, so no values from an earlier track remain.
		activity.clearPendingLookup();

    	activity.trackTitle       = 	item.title;
		if (info != null) {
	    	activity.trackArtist      = 	info.artist;
	    	activity.trackAlbum       = 	info.album;
	    	activity.trackYear        = 	info.year;
		} else {
	    	activity.trackArtist      = 	"";
	    	activity.trackAlbum       = 	"";
	    	activity.trackYear        = 	"";
		}
    	activity.trackShoutcast   = 	"";
    	activity.trackDescription =     item.description;
    	
    	// The first time, trackInfoView is not inflated yet and this does nothing; showDialog then
    	// creates the dialog, and onPrepareDialog fills it because showingTrackInfo is already
    	// true.
    	activity.updateTrackInfoViews();

    	// This is set before prepareTrackDialog and showDialog; ShowTrackInfoTask calls
    	// prepareTrackDialog earlier.
    	activity.showingTrackInfo = true;
    	
    	activity.prepareTrackDialog();
		activity.showDialog(Audio542453.TRACK_INFO_DIALOG_ID);
	}
}
