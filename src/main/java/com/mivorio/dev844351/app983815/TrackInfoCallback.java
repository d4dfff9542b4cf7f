package com.mivorio.dev844351.app983815;

final class TrackInfoCallback implements TrackInfoListener
{
	final Audio542438 activity;
	final AudioItem item;

	TrackInfoCallback(Audio542438 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackDetails trackInfo)
	{
		activity.removeDialog(Audio542438.DIALOG_GETTING_TRACK_INFO);
		activity.stopBlink();
		activity.trackTitle = item.title;
		// A null result still opens the info dialog, with artist, album and year blanked so no
		// earlier track's values remain. Shoutcast is always cleared.
		if (trackInfo != null)
		{
			activity.trackArtist = trackInfo.artist;
			activity.trackAlbum = trackInfo.album;
			activity.trackYear = trackInfo.year;
		}
		else
		{
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		activity.showRefreshIndicator();
		activity.showingTrackInfo = true;
		activity.refreshList();
		activity.showDialog(Audio542438.DIALOG_TRACK_INFO);
	}
}
