/*
 * Stores and reads the podcast source type as the enum's name in a private preferences file named
 * by PREFERENCES_NAME, so both static methods work against the same file and key.
 */
package com.mivorio.dev844351.app983815;

import android.content.Context;
import android.content.SharedPreferences;

/** The podcast settings, kept in the app's default shared preferences. */
public final class PodcastPreferences {

	static final String PREFERENCES_NAME = "com.mivorio.dev844351.app983815.PodcastPreferences";
	static final String SOURCE_TYPE_KEY = "SOURCE_TYPE";

	private PodcastPreferences() {
	}

	/** The stored source type; STREAM when none or an unknown name is stored. */
	public static SourceType getSourceType( Context context ) {
		// An absent key gives STREAM's name, and a stored name that matches no constant is caught
		// below and also gives STREAM.
		String name = prefs( context ).getString( SOURCE_TYPE_KEY, SourceType.STREAM.name() );
		try {
			return SourceType.valueOf( name );
		}
		catch( IllegalArgumentException e ) {
			return SourceType.STREAM;
		}
	}

	public static void setSourceType( Context context, SourceType type ) {
		prefs( context ).edit().putString( SOURCE_TYPE_KEY, type.name() ).apply();
	}

	private static SharedPreferences prefs( Context context ) {
		return context.getSharedPreferences( PREFERENCES_NAME, Context.MODE_PRIVATE );
	}
}
