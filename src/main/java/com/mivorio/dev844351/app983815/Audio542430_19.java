package com.mivorio.dev844351.app983815;

import android.widget.Toast;

final class Audio542430_19 implements Runnable {

	final Audio542430 this$0;

	Audio542430_19( Audio542430 this$0 ) {
		
		super();
		this.this$0 = this$0;
	}

	@Override
	public void run() {
		
		// Only closes dialog 3 and shows a long toast. The track-info fields are left unchanged.
		this$0.removeDialog( 3 );
		Toast.makeText( this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}
}
