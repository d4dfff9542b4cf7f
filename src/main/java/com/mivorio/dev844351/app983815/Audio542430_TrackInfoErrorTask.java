/*
 * Runnable that closes an Audio542430 screen's wait dialog and shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.mivorio.dev844351.app983815;

import android.widget.Toast;

final class Audio542430_TrackInfoErrorTask implements Runnable {

	final Audio542430 activity;

	Audio542430_TrackInfoErrorTask( Audio542430 activity ) {
		this.activity = activity;
	}

	@Override
	public void run() {
		
		// Only closes the wait dialog and shows a long toast. The track-info fields are left
		// unchanged.
		activity.removeDialog( Audio542430.TRACK_INFO_WAIT_DIALOG_ID );
		// The activity serves as the toast's context.
		Toast.makeText( activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}
}
