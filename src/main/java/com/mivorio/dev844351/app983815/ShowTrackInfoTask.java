package com.mivorio.dev844351.app983815;

/** Task that shows the track info dialog with only the item's title and description */
final class ShowTrackInfoTask implements Runnable {
	private final Audio542453 activity;
	private final AudioItem item;
	
	ShowTrackInfoTask(final Audio542453 activity, final AudioItem item) {
		this.activity = activity;
		this.item     = item;
	}

	/** Sets the track information for the item and displays it */
	@Override public final void run() {
		// Remove the progress dialog before showing the track info dialog
		activity.removeDialog(Audio542453.TRACK_INFO_WAIT_DIALOG_ID);
		// Used when no track details are available. Artist, album, year and shoutcast are always
		// blank here, unlike Audio542453_TrackInfoCallback, which fills them from the lookup.
		activity.clearPendingLookup();

    	activity.prepareTrackDialog();

    	activity.trackTitle       = 	item.title;
    	activity.trackArtist      = 	"";
    	activity.trackAlbum       = 	"";
    	activity.trackYear        = 	"";
    	activity.trackShoutcast   = 	"";
    	activity.trackDescription = 	item.description;
    	
    	activity.updateTrackInfoViews();

    	activity.showingTrackInfo = true;
		activity.showDialog(Audio542453.TRACK_INFO_DIALOG_ID);
	}
}
