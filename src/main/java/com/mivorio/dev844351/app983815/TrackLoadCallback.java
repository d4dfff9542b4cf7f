package com.mivorio.dev844351.app983815;

final class TrackLoadCallback implements Downloader.DownloadCallback
{
	final Audio542438 activity;
	final AudioItem item;

	TrackLoadCallback(Audio542438 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onDownloaded(DownloadResult result)
	{
		activity.startTrackInfo(item, result);
	}

	/**
	 * Only failures with status codes -3 or -1 keep the error text; any other failure is dropped
	 * silently.
	 */
	@Override
	public final void onError(String error, int statusCode)
	{
		if (statusCode == -3 || statusCode == -1)
		{
			activity.lastBadHtml = error;
		}
	}
}
