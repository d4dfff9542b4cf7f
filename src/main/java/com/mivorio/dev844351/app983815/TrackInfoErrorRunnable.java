package com.mivorio.dev844351.app983815;

import android.widget.Toast;

/**
 * Closes the wait dialog and shows a long toast instead of the track info dialog.
 */
final class TrackInfoErrorRunnable implements Runnable {
	final Audio586684 activity;

	TrackInfoErrorRunnable(final Audio586684 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(Audio586684.TRACK_INFO_WAIT_DIALOG_ID);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
