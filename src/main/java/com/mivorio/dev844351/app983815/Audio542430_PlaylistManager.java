/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome as a local broadcast. onStartCommand runs on the main thread and handles CANCEL at once
 * by flagging the current loader and expander. onHandleIntent meanwhile processes LOAD, EXPAND and
 * SAVE one at a time, and volatile fields carry state between the two threads. The current
 * playlist lives in a static field: EXPAND and SAVE read it, and successful LOAD and EXPAND
 * replace it. Every status change is also written to shared preferences, so the static helpers can
 * report progress to other components without binding to the service.
 */
package com.mivorio.dev844351.app983815;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio542430_PlaylistManager extends IntentService {

	/**
	 * Written on the worker thread and read in onDestroy on the main thread; broadcastError and
	 * the not-loaded broadcast send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives each service instance; callers use it to reach the playlist named by
	 * the PLAYLIST_ID extra in a broadcast.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Set only by a CANCEL request in onStartCommand and checked by the worker between steps.
	 */
	private volatile boolean cancelled;

	/**
	 * Each load, save and expand replaces these fields, so a cancel always reaches the most recent
	 * operation.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	private LocalBroadcastManager broadcastManager;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist( Playlist playlist ) {
		currentPlaylist = playlist;
	}

	// =============================================================================================
	// Public Methods
	// =============================================================================================

	public Audio542430_PlaylistManager() {
		super( "Audio542430_PlaylistManager" );
	}

	static public String getActionPrefix() {
		return "com.mivorio.dev844351.app983815.Audio542430.PlaylistManager.";
	}

	@Override
	public void onCreate() {

		super.onCreate();

		// Every broadcast from this service is local to the app and goes through this manager.
		broadcastManager = LocalBroadcastManager.getInstance( this );
	}

	@Override
	public void onDestroy() {

		// If saving playlist then don't interrupt the save.
		if( status != PlaylistStatus.SAVING ) {
			if( loader != null && ( loader.isLoading() || loader.isSaving() ) ) loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}

		// The expander is cancelled whatever the status, including while saving after an expand.
		if( expander != null && ( expander.isStarted() || expander.isRunning() ) ) expander.cancel();

		super.onDestroy();
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {

		// If cancel request then cancel any loading/expanding.
		if( intent != null ) {
			String action = intent.getAction();
			// This check runs on the main thread before the intent is queued, so a cancel takes
			// effect while the worker is still busy with an earlier intent.
			if( "com.mivorio.dev844351.app983815.Audio542430.PlaylistManager.action.CANCEL".equals( action ) ) {
				cancelled = true;

				if( loader != null ) loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				if( expander != null ) expander.cancel();

				// Stopping the service also runs onDestroy, which cancels the loader and expander
				// a second time.
				stopSelf();
			}
		}

		// The CANCEL intent is still queued, and onHandleIntent ignores it when it arrives.
		return super.onStartCommand( intent, flags, startId );
	}

	@Override
	protected void onHandleIntent( Intent intent ) {

		if( intent != null ) {
			final String action = intent.getAction();

			// Call the methods based on action
			if( "com.mivorio.dev844351.app983815.Audio542430.PlaylistManager.action.LOAD".equals( action ) ) {

				setStatus( PlaylistStatus.LOADING );

				String filename = intent.getStringExtra( "com.mivorio.dev844351.app983815.PlaylistManager.extra.FILENAME" );
				// The default maximum age is one day. createLoadIntent sends 0, which
				// disables the age check.
				long maxAgeMilliSeconds = intent.getLongExtra( "com.mivorio.dev844351.app983815.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS );

				// Validate filename to load
				if( filename == null || "".equals( filename ) ) {
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename, null );
					return;
				}

				// loadPlaylist leaves the status as FRESH, STALE, NOT_FOUND or ERROR_LOADING, or
				// unchanged when cancelled.
				Playlist playlist = loadPlaylist( filename, maxAgeMilliSeconds );

				// If cancelled by user then send cancel broadcast and exit
				if( cancelled || ( loader != null && loader.isCancelled() ) || ( expander != null && expander.isCancelled() ) ) {
					setStatus( PlaylistStatus.CANCELLED_LOADING );
					broadcastError( filename, null );
					return;
				}

				// If successfully loaded playlist then broadcast it
				if( playlist != null ) {
					if( playlist != null ) {
						Intent _intent = new Intent();
						_intent.setAction( "com.mivorio.dev844351.app983815.Audio542430.PlaylistManager.broadcast.PLAYLIST_LOADED" );
						_intent.addCategory( Intent.CATEGORY_DEFAULT );

						// The static field is replaced before the broadcast, so receivers that
						// read getCurrentPlaylist see the new playlist.
						currentPlaylist = playlist;
						_intent.putExtra( "com.mivorio.dev844351.app983815.PlaylistManager.extra.FILENAME", filename );
						_intent.putExtra( "com.mivorio.dev844351.app983815.PlaylistManager.extra.PLAYLIST_ID", playlist.id );

						broadcastManager.sendBroadcast( _intent );
					}
				}

				// If failed then send error broadcast
				else {
					Intent _intent = new Intent();
					_intent.setAction( "com.mivorio.dev844351.app983815.Audio542430.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
					_intent.addCategory( Intent.CATEGORY_DEFAULT );
					// Carries the status left by loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
					_intent.putExtra( "com.mivorio.dev844351.app983815.PlaylistManager.extra.STATUS", status.name() );
					_intent.putExtra( "com.mivorio.dev844351.app983815.PlaylistManager.extra.FILENAME", filename );

					broadcastManager.sendBroadcast( _intent );
				}
			}
			else if( "com.mivorio.dev844351.app983815.Audio542430.PlaylistManager.action.EXPAND".equals( action ) ) {

				setStatus( PlaylistStatus.EXPANDING );

				String playlistId = null;
				// The static field is copied into a local so that the whole expansion works on one
				// playlist even if setCurrentPlaylist is called meanwhile.
				Playlist sourcePlaylist = currentPlaylist;
				Playlist playlist = null;

				// Validate we have a playlist to expand
				if( sourcePlaylist != null ) {
					playlistId = sourcePlaylist.id;
				}
				else {
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
					return;
				}

				// Each resource id names a string array, and each array supplies one field per
				// track to the expander.
				int filesResId = intent.getIntExtra( "com.mivorio.dev844351.app983815.PlaylistManager.extra.FILES_RES_ID", 0 );
				int titlesResId = intent.getIntExtra( "com.mivorio.dev844351.app983815.PlaylistManager.extra.TITLES_RES_ID", 0 );
				int descriptionsResId = intent.getIntExtra( "com.mivorio.dev844351.app983815.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
				int trackTypesResId = intent.getIntExtra( "com.mivorio.dev844351.app983815.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );
				String filename = intent.getStringExtra( "com.mivorio.dev844351.app983815.PlaylistManager.extra.FILENAME" );
				// The empty-string check does not exclude a missing filename: with a null filename
				// and the flag true, save is true, and savePlaylist then reports ERROR_SAVING.
				boolean save = !"".equals( filename ) && intent.getBooleanExtra( "com.mivorio.dev844351.app983815.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false );

				// Expand the playlist
				if( cancelled ) {
					setStatus( PlaylistStatus.CANCELLED_EXPANDING );
					broadcastError( null, playlistId );
					return;
				}
				else if( sourcePlaylist != null ) {

					Resources resources = getResources();
					if( resources != null ) {
						expander = new Playlist.PlaylistExpander( sourcePlaylist.id, sourcePlaylist.name );
						// A CANCEL after the check above found no expander (or the previous one) to cancel.
						if( cancelled ) expander.cancel();
						if( expander != null ) {

							String[] files = resources.getStringArray( filesResId );
							String[] titles = resources.getStringArray( titlesResId );
							String[] descriptions = resources.getStringArray( descriptionsResId );
							String[] trackTypes = resources.getStringArray( trackTypesResId );

							expander.title = sourcePlaylist.title;
							expander.author = sourcePlaylist.author;
							expander.description = sourcePlaylist.description;
							expander.imageUrl = sourcePlaylist.imageUrl;
							// The source playlist's metadata is copied onto the expander before
							// build so that the expanded playlist keeps it.
							playlist = expander.expand( files, titles, descriptions, trackTypes ).build();
						}
						else playlist = null;
					}
					else playlist = null;
				}

				// If cancelled by user then send cancel broadcast and exit
				if( expander != null && expander.isCancelled() ) {
					setStatus( PlaylistStatus.CANCELLED_EXPANDING );
					broadcastError( null, playlistId );
					return;
				}

				// If expanding successful then broadcast status and optionally save playlist
				if( playlist != null ) {
					// The status is EXPANDED before AudioService and receivers are told; a
					// following save replaces it with SAVED or ERROR_SAVING.
					setStatus( PlaylistStatus.EXPANDED );
					AudioService.onPlaylistExpanded( playlist );

					if( playlist != null ) {
						Intent _intent = new Intent();
						_intent.setAction( "com.mivorio.dev844351.app983815.Audio542430.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
						_intent.addCategory( Intent.CATEGORY_DEFAULT );

						currentPlaylist = playlist;
						_intent.putExtra( "com.mivorio.dev844351.app983815.PlaylistManager.extra.PLAYLIST_ID", playlist.id );

						broadcastManager.sendBroadcast( _intent );
					}

					if( save ) savePlaylist( playlist, filename );
				}

				else {
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, playlistId );
					return;
				}
			}
			else if( "com.mivorio.dev844351.app983815.Audio542430.PlaylistManager.action.SAVE".equals( action ) ) {

				setStatus( PlaylistStatus.SAVING );

				String filename = intent.getStringExtra( "com.mivorio.dev844351.app983815.PlaylistManager.extra.FILENAME" );
				// When no playlist has been loaded or expanded yet, the playlist is null and the
				// request ends in ERROR_SAVING.
				savePlaylist( currentPlaylist, filename );
			}
			else if( "com.mivorio.dev844351.app983815.Audio542430.PlaylistManager.action.CANCEL".equals( action ) ) {
				// Do nothing here. onStartCommand already did this.
			}
		}
	}

	/**
	 * Reads the status last written by setStatus, and returns UNKNOWN when none has been stored.
	 */
	static PlaylistStatus getStatus( ContextWrapper c ) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = c.getSharedPreferences(
				"com.mivorio.dev844351.app983815.Audio542430.PlaylistManager",
				Context.MODE_PRIVATE );

		if( prefs != null ) {
			if( prefs.contains( "STATUS" ) ) {
				String statusName = prefs.getString( "STATUS", PlaylistStatus.UNKNOWN.name() );
				// The name was stored with name(), so valueOf maps it back to the same constant.
				status = PlaylistStatus.valueOf( statusName );
			}
		}

		return status;
	}

	static boolean isExpanding( ContextWrapper c ) {

		PlaylistStatus status = getStatus( c );
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding( ContextWrapper c ) {

		PlaylistStatus status = getStatus( c );
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding( ContextWrapper c ) {

		PlaylistStatus status = getStatus( c );
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Intent createLoadIntent( Context c, String filename ) {
		// The explicit component makes the LOAD intent reach this service only.
		Intent intent = new Intent( "com.mivorio.dev844351.app983815.Audio542430.PlaylistManager.action.LOAD", null, c, Audio542430_PlaylistManager.class );
		intent.putExtra( "com.mivorio.dev844351.app983815.PlaylistManager.extra.FILENAME", filename );
		intent.putExtra( "com.mivorio.dev844351.app983815.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L );

		return intent;
	}

	// =============================================================================================
	// Private Methods
	// =============================================================================================

	private Playlist loadPlaylist( String filename, long maxAgeMilliSeconds ) {
		
		// A fresh loader per call lets onStartCommand and onDestroy cancel this particular load.
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;

		if( loader != null ) {
			try {
				// The time is taken before loading, so the age is measured from when the load
				// started.
				long now = System.currentTimeMillis();

				loader.load( this, filename );

				// A cancelled load returns null and leaves the status unchanged.
				if( !loader.isCancelled() && !loader.hasFailed() ) {

					// If was loaded but too old then return null
					long ageMillis = now - loader.timestamp;
					// A timestamp in the future, giving a negative age, also counts as stale.
					// Example: with the one-day default of 86,400,000 ms, a file saved two days
					// earlier has an age of about 172,800,000 and is reported STALE with a null
					// result.
					if( maxAgeMilliSeconds > 0 && ( ageMillis < 0 || ageMillis > maxAgeMilliSeconds ) ) {
						setStatus( PlaylistStatus.STALE );
					}
					else {
						playlist = loader.createPlaylist( this );
						setStatus( PlaylistStatus.FRESH );

						// AudioService is told only about fresh playlists; stale ones return null
						// and are never created.
						AudioService.onPlaylistLoaded( playlist );
					}
				}
				else if( loader.hasFailed() ) setStatus( PlaylistStatus.ERROR_LOADING );
			}
			catch( FileNotFoundException e ) {
				// This catch must stay ahead of the IOException one because FileNotFoundException
				// is its subclass.
				setStatus( PlaylistStatus.NOT_FOUND );
			}
			catch( IOException e ) {
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}

		return playlist;
	}

	private void savePlaylist( Playlist playlist, String filename ) {

		boolean success = false;
		if( playlist != null && filename != null && !"".equals( filename ) ) {

			setStatus( PlaylistStatus.SAVING );

			// The new loader is kept in the field so that onDestroy can see that a save is
			// running.
			loader = new Playlist.PlaylistLoader( playlist );

			try {
				loader.save( this, filename );
				setStatus( PlaylistStatus.SAVED );
				success = true;

				Intent _intent = new Intent();
				_intent.setAction( "com.mivorio.dev844351.app983815.Audio542430.PlaylistManager.broadcast.PLAYLIST_SAVED" );
				_intent.addCategory( Intent.CATEGORY_DEFAULT );
				_intent.putExtra( "com.mivorio.dev844351.app983815.PlaylistManager.extra.FILENAME", filename );

				broadcastManager.sendBroadcast( _intent );
			}
			catch( IOException e ) {
				e.printStackTrace();
			}
		}

		// Every failure path ends here: a null playlist, a null or empty filename, or an
		// IOException during the save.
		if( !success ) {
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
		}
	}

	private void broadcastError( String filename, String playlistId ) {

		Intent _intent = new Intent();
		_intent.setAction( "com.mivorio.dev844351.app983815.Audio542430.PlaylistManager.broadcast.ERROR" );
		_intent.addCategory( Intent.CATEGORY_DEFAULT );
		// The status comes from the field, so callers set it before broadcasting.
		_intent.putExtra( "com.mivorio.dev844351.app983815.PlaylistManager.extra.STATUS", status.name() );

		// Filename and playlist id are added only when known, so receivers must handle either one
		// being absent.
		if( filename != null ) _intent.putExtra( "com.mivorio.dev844351.app983815.PlaylistManager.extra.FILENAME", filename );
		if( playlistId != null ) _intent.putExtra( "com.mivorio.dev844351.app983815.PlaylistManager.extra.PLAYLIST_ID", playlistId );

		broadcastManager.sendBroadcast( _intent );
	}

	private void setStatus( PlaylistStatus status ) {

		// The field is updated first so that broadcasts sent by this thread carry the new status.
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev844351.app983815.Audio542430.PlaylistManager",
				Context.MODE_PRIVATE );

		if( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if( editor != null ) {
				editor.putString( "STATUS", status.name() );
				// commit writes synchronously, so the stored status is current before any
				// broadcast that follows is received.
				editor.commit();
			}
		}
	}
}
