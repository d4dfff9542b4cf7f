package com.mivorio.dev844351.app983815;

final class TrackInfoFallback implements Runnable
{
	final Audio542438 activity;
	final AudioItem item;

	TrackInfoFallback(Audio542438 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	/**
	 * Opens the info dialog from the item's own title and description only. Every other field is
	 * blanked so nothing from an earlier track shows.
	 */
	@Override
	public final void run()
	{
		activity.removeDialog(Audio542438.DIALOG_GETTING_TRACK_INFO);

		activity.stopBlink();
		activity.refreshList();

		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		activity.showRefreshIndicator();
		activity.showingTrackInfo = true;
		activity.showDialog(Audio542438.DIALOG_TRACK_INFO);
	}
}
