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
	public final void onError(String error, int statusCode)
	{
		// Only failures with status codes -3 or -1 keep the error text; any other failure is
		// dropped silently.
		if (statusCode == -3 || statusCode == -1)
			activity.lastFailedUrl = error;
	}
}
