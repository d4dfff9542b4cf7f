/*
 * Closes an Audio542453 screen's wait dialog and shows a long toast; onPrepareDialog posts it when
 * the wait dialog has no pending item.
 */
package com.mivorio.dev844351.app983815;

import android.widget.Toast;

/** Runnable to run when getting the track information failed */
final class Audio542453_TrackInfoErrorTask implements Runnable {
	private final Audio542453 activity;
	
	Audio542453_TrackInfoErrorTask(final Audio542453 activity) {
		this.activity = activity;
	}

	/** Removes the progress dialog and displays an error */
	@Override public final void run() {
		// Only the progress dialog is removed. No track info dialog is shown, and the previous
		// track fields are left as they were.
		activity.removeDialog(Audio542453.TRACK_INFO_WAIT_DIALOG_ID);
		
		// Posted through the activity's handler, it runs on the main thread, where the toast is
		// made.
		Toast.makeText(
            activity, 
            R.string.unable_to_get_track_info, 
            Toast.LENGTH_LONG
        ).show();
	}
}
