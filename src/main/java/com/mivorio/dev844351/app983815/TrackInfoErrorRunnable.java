package com.mivorio.dev844351.app983815;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast instead of the track info dialog.
 */
final class TrackInfoErrorRunnable implements Runnable {
	final Audio586684 activity;

	TrackInfoErrorRunnable(final Audio586684 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
