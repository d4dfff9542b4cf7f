/*
 * Closes the wait dialog, stops the blink and shows the info dialog using only the item's title
 * and description, blanking artist, album, year and shoutcast so nothing from an earlier track
 * shows.
 */
package com.mivorio.dev844351.app983815;

final class SecondaryTrackInfoFallback implements Runnable
{
	final Audio542443 activity;
	final AudioItem item;

	SecondaryTrackInfoFallback(Audio542443 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);

		activity.stopBlink();
		activity.updateAdapter();

		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		activity.refreshPlayerUi();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
