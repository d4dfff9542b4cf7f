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
	 * Only failures with codes ERROR_NOT_STATUS or ERROR_FETCH keep the stream URL; any other
	 * failure is dropped silently.
	 */
	@Override
	public final void onError(String url, int code)
	{
		if (code == Downloader.ERROR_NOT_STATUS || code == Downloader.ERROR_FETCH)
		{
			activity.lastFailedUrl = url;
		}
	}
}
