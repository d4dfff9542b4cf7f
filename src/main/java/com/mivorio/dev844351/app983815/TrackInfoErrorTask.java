package com.mivorio.dev844351.app983815;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable
{
	final Audio542438 activity;

	TrackInfoErrorTask(Audio542438 activity)
	{
		this.activity = activity;
	}

	/**
	 * Only dismisses the wait dialog and shows a toast; the track fields stay unchanged.
	 */
	@Override
	public final void run()
	{
		activity.removeDialog(Audio542438.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
