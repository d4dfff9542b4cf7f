package com.mivorio.dev844351.app983815;

final class SecondaryTrackLoadCallback implements Downloader.DownloadCallback
{
	final Audio542443 activity;
	final AudioItem item;

	SecondaryTrackLoadCallback(Audio542443 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onDownloaded(DownloadResult result)
	{
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int code)
	{
		// Only failures with codes ERROR_NOT_STATUS or ERROR_FETCH keep the stream URL; any other
		// failure is dropped silently.
		if (code == Downloader.ERROR_NOT_STATUS || code == Downloader.ERROR_FETCH)
			activity.lastFailedUrl = url;
	}
}
