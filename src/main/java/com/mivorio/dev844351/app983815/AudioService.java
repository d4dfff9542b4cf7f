package com.mivorio.dev844351.app983815;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Placeholder while the playback service is written: its State and the managers' hooks. */
public class AudioService extends Service {

	public enum State {
		Stopped, Preparing, Playing, Paused
	}

	public static void onPlaylistLoaded( Playlist playlist ) {
	}

	public static void onPlaylistExpanded( Playlist playlist ) {
	}

	@Override
	public IBinder onBind( Intent intent ) {
		return null;
	}
}
