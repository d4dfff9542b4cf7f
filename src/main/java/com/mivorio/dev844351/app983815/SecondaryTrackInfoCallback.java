/*
 * Takes looked-up track details for an item and shows them in the activity's info dialog in place
 * of the wait dialog; the item supplies title and description, and the details supply artist,
 * album and year.
 */
package com.mivorio.dev844351.app983815;

final class SecondaryTrackInfoCallback implements TrackInfoListener
{
	final Audio542443 activity;
	final AudioItem item;

	SecondaryTrackInfoCallback(Audio542443 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackDetails trackInfo)
	{
		activity.removeDialog(3);
		activity.stopBlink();
		activity.trackTitle = item.title;
		// With no details those three are blanked so no earlier track's values remain; shoutcast
		// is always cleared.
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
		activity.refreshPlayerUi();
		activity.showingTrackInfo = true;
		activity.updateAdapter();
		activity.showDialog(2);
	}
}
