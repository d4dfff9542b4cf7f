/*
 * Control enters through onStartCommand and reaches handlePlay, pause, stop, next or previous.
 * Playback runs play, then prepareAsync, then onPrepared, and onCompletion or onError close the
 * loop; each callback first checks that its player is still the current one. Every state change
 * passes through setState, which also mirrors the state into the shared playlist, and every
 * broadcast passes through sendBroadcast, which adds CATEGORY_DEFAULT. pendingPlaylistId and
 * pendingTrackIndex carry a PLAY across to a later playlist delivery.
 */
package com.mivorio.dev844351.app983815;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Plays the current playlist with MediaPlayer: assets from the playlist's asset folder, files and
 * streams from the download cache when it holds their file, else by URL. Screens bind it (action
 * START) and start it with the PLAY, PAUSE, STOP, NEXT and PREVIOUS actions; it reports through
 * local broadcasts (STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED,
 * ERROR) with CATEGORY_DEFAULT. Everything but the static hooks runs on the main thread.
 *
 * The playlist is shared with the screen that set it: the service reads the modes and moves the
 * current index of that object. At the end of a track it advances by the repeat mode (ONE_TRACK
 * plays the track again, ALL_TRACKS wraps, OFF stops after the last) and the playlist mode.
 *
 * A PLAY for another playlist (extra PLAYLIST_ID, as the "download and play" intent carries)
 * sends the PLAYLIST_LOAD_INTENT PendingIntent, the manager's LOAD, and plays TRACK_INDEX once
 * the manager hands the playlist with that id to onPlaylistLoaded (or, expanded, to
 * onPlaylistExpanded).
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	private static final String TAG = "AudioService";

	public enum State {
		Stopped, Preparing, Playing, Paused
	}

	static final String ACTION_PREFIX = "com.mivorio.dev844351.app983815.audio.action.";
	public static final String ACTION_START = ACTION_PREFIX + "START";
	public static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
	public static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
	public static final String ACTION_STOP = ACTION_PREFIX + "STOP";
	public static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
	public static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";

	static final String BROADCAST_PREFIX = "com.mivorio.dev844351.app983815.broadcast.";
	public static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
	public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
	public static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
	public static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	static final String EXTRA_PREFIX = "com.mivorio.dev844351.app983815.extra.";
	public static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
	public static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
	public static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
	public static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
	public static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";
	public static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_PLAYLIST_MANAGER_PREFIX = EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX";
	public static final String EXTRA_TITLE = EXTRA_PREFIX + "TITLE";
	public static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";

	/** The running service, for the static hooks; null when none is created. */
	private static volatile AudioService instance;

	/**
	 * Where the next track starts, in ms, when position restore is on. The screens set it to 0
	 * before they hand over a playlist.
	 */
	public int startPosition;
	/**
	 * False until setRestorePosition is called, so startPosition is ignored by default.
	 */
	private boolean restorePosition;

	/**
	 * Bound to the main looper; the static hooks post through it, so playback state is touched
	 * only on the main thread.
	 */
	private Handler handler;
	private LocalBroadcastManager broadcastManager;
	private Playlist playlist;
	/**
	 * Used only while there is no playlist; getRepeatMode prefers the playlist's own mode.
	 */
	private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	private MediaPlayer player;
	private State state = State.Stopped;
	private AudioItem currentItem;
	/** Whether currentItem, not an asset, plays from its file in the download cache. */
	private boolean playingCachedFile;
	private String nowPlayingText;

	/** A PLAY waiting for its playlist to be loaded by a manager. */
	private String pendingPlaylistId;
	/**
	 * -1 means no index was given, which later picks the playlist's current track.
	 */
	private int pendingTrackIndex = -1;

	// =============================================================================================
	// Service
	// =============================================================================================

	@Override
	public void onCreate() {
		super.onCreate();
		handler = new Handler( Looper.getMainLooper() );
		broadcastManager = LocalBroadcastManager.getInstance( this );
		// Shown before the first track; stop later replaces it with "".
		nowPlayingText = getString( R.string.no_track );
		instance = this;
	}

	@Override
	public void onDestroy() {
		if( instance == this ) instance = null;
		releasePlayer();
		state = State.Stopped;
		super.onDestroy();
	}

	/** Binding with START or PLAY only connects; a PLAY is acted on when it is started. */
	@Override
	public IBinder onBind( Intent intent ) {
		// Each bind gets a new binder that wraps this service.
		return new ServiceBinder<AudioService>( this );
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		// A null intent, or an action outside the five commands, including START, does nothing.
		String action = intent == null ? null : intent.getAction();
		if( ACTION_PLAY.equals( action ) ) handlePlay( intent );
		else if( ACTION_PAUSE.equals( action ) ) pause();
		else if( ACTION_STOP.equals( action ) ) stop();
		else if( ACTION_NEXT.equals( action ) ) next();
		else if( ACTION_PREVIOUS.equals( action ) ) previous();
		// If the process is killed, the system does not restart the service until it is started
		// again.
		return START_NOT_STICKY;
	}

	// =============================================================================================
	// The managers' hooks
	// =============================================================================================

	/**
	 * A manager loaded a playlist (on its worker thread). If a PLAY waits for that playlist, it is
	 * taken over and the waiting track plays.
	 */
	public static void onPlaylistLoaded( final Playlist playlist ) {
		final AudioService service = instance;
		// With no running service there is no one waiting, so the playlist is dropped.
		if( service == null || playlist == null ) return;
		// The playlist object itself is handed to the main thread, not a copy.
		service.handler.post( new Runnable() {
			@Override
			public void run() {
				service.playlistDelivered( playlist );
			}
		} );
	}

	/**
	 * A manager expanded a playlist (on its worker thread). As with a load, a PLAY waiting for that
	 * playlist takes the expanded one over and its track plays.
	 */
	public static void onPlaylistExpanded( Playlist expanded ) {
		onPlaylistLoaded( expanded );
	}

	private void playlistDelivered( Playlist loaded ) {
		// A playlist nobody waits for is ignored; for example, with "p1" pending, a delivered "p2"
		// leaves the PLAY waiting.
		if( pendingPlaylistId == null || !pendingPlaylistId.equals( loaded.id ) ) return;
		int index = pendingTrackIndex;
		// Cleared before playing, so a second delivery of the same id does not restart the track.
		pendingPlaylistId = null;
		pendingTrackIndex = -1;
		setPlaylist( loaded );
		// A newly taken playlist always starts its track at 0.
		startPosition = 0;
		playPicked( index );
	}

	// =============================================================================================
	// Commands
	// =============================================================================================

	private void handlePlay( Intent intent ) {
		int index = intent.getIntExtra( EXTRA_TRACK_INDEX, -1 );
		String playlistId = intent.getStringExtra( EXTRA_PLAYLIST_ID );
		// A load happens only for an id that differs from the current playlist's; the same id
		// plays from the current object.
		if( playlistId != null && ( playlist == null || !playlistId.equals( playlist.id ) ) ) {
			PendingIntent loadIntent = intent.getParcelableExtra( EXTRA_PLAYLIST_LOAD_INTENT );
			if( loadIntent == null ) {
				broadcastError( "No playlist " + playlistId );
				return;
			}
			// Stored before send; the delivery comes later through onPlaylistLoaded, which posts
			// to this thread, so it always finds them.
			pendingPlaylistId = playlistId;
			pendingTrackIndex = index;
			try {
				loadIntent.send();
			}
			catch( PendingIntent.CanceledException e ) {
				pendingPlaylistId = null;
				broadcastError( "Cannot load the playlist " + playlistId );
			}
			// The track starts only when playlistDelivered sees the matching id.
			return;
		}
		// A PLAY for the current playlist cancels any load still waiting.
		pendingPlaylistId = null;
		if( playlist == null ) {
			broadcastError( "No playlist" );
			return;
		}
		// For example, with no TRACK_INDEX and a current index of -1, the first track (0) plays.
		if( index < 0 ) index = Math.max( playlist.getCurrentIndex(), 0 );
		// Play on the paused track resumes it.
		if( state == State.Paused && player != null && AudioItem.areSame( currentItem, playlist.getItem( index ) ) ) {
			playlist.setCurrentIndex( index );
			resume();
			return;
		}
		playPicked( index );
	}

	/** In SHUFFLE mode a picked track starts a new shuffled order: every other track follows once. */
	private void playPicked( int index ) {
		// An invalid index does not reshuffle; play then reports it as "No track".
		if( playlist.playlistMode == Playlist.PlaylistMode.SHUFFLE && playlist.isValidIndex( index ) ) {
			playlist.setCurrentIndex( index );
			playlist.shuffle();
		}
		play( index );
	}

	/** Starts the track at the index of the playlist, from startPosition if restore is on. */
	private void play( int index ) {
		AudioItem item = playlist == null ? null : playlist.getItem( index );
		if( item == null ) {
			broadcastError( "No track " + index );
			return;
		}
		// Releasing first clears player, so late callbacks from the old player fail the mp !=
		// player checks.
		releasePlayer();
		playlist.setCurrentIndex( index );
		currentItem = item;
		// The text comes first: a screen reads it as soon as it sees Preparing.
		setNowPlayingText( item.title != null && item.title.length() > 0 ? item.title : item.url );
		setState( State.Preparing );
		// TRACK_CHANGED follows Preparing, so a screen that hears it already has the new state and
		// text.
		sendBroadcast( new Intent( BROADCAST_TRACK_CHANGED ).putExtra( EXTRA_TRACK_INDEX, index ) );

		MediaPlayer mp = new MediaPlayer();
		player = mp;
		mp.setAudioStreamType( AudioManager.STREAM_MUSIC );
		mp.setOnPreparedListener( this );
		mp.setOnCompletionListener( this );
		mp.setOnErrorListener( this );
		try {
			if( item.isAsset() ) {
				String folder = playlist.assetFolder;
				// For example, folder "songs" and url "a.mp3" give "songs/a.mp3"; an empty or null
				// folder gives "a.mp3".
				String path = folder == null || folder.length() == 0 ? item.url : folder + "/" + item.url;
				// openFd throws FileNotFoundException for an asset stored compressed; the catch
				// below passes that to fail.
				AssetFileDescriptor afd = getAssets().openFd( path );
				try {
					mp.setDataSource( afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength() );
				}
				finally {
					// setDataSource keeps its own reference, so the descriptor can be closed as
					// soon as the call returns.
					afd.close();
				}
			}
			else {
				// A downloaded copy plays from the device rather than from the network.
				AudioCacheMap cacheMap = AudioCacheService.getCacheMap( "audio_cache.dat" );
				// Three checks must pass: a registered map, a record marked downloaded, and a
				// regular file still on disk; any failure falls back to the URL.
				playingCachedFile = cacheMap != null && cacheMap.hasFile( item.url ) && new File( cacheMap.getFilePath( item.url ) ).isFile();
				mp.setDataSource( playingCachedFile ? cacheMap.getFilePath( item.url ) : item.url );
			}
			// Returns at once; onPrepared or onError follows later on the main thread.
			mp.prepareAsync();
		}
		catch( IOException | RuntimeException e ) {
			// RuntimeException also covers the IllegalStateException and IllegalArgumentException
			// that setDataSource can throw.
			fail( item, e.toString() );
		}
	}

	@Override
	public void onPrepared( MediaPlayer mp ) {
		if( mp != player ) return;
		// The seek applies once; startPosition is then reset, so the next track starts at 0.
		if( restorePosition && startPosition > 0 ) mp.seekTo( startPosition );
		startPosition = 0;
		mp.start();
		setState( State.Playing );
		// The position is clamped to at least 0 before it is sent.
		broadcastPosition( Math.max( mp.getCurrentPosition(), 0 ) );
	}

	@Override
	public void onCompletion( MediaPlayer mp ) {
		if( mp != player ) return;
		// next with TRACK_ENDED applies the repeat and playlist modes; false, as with OFF after
		// the last track, stops playback.
		if( playlist != null && playlist.next( Playlist.AdvanceReason.TRACK_ENDED ) ) {
			play( playlist.getCurrentIndex() );
		}
		else stop();
	}

	@Override
	public boolean onError( MediaPlayer mp, int what, int extra ) {
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion for it.
		if( mp != player ) return true;
		fail( currentItem, "MediaPlayer error " + what + "/" + extra );
		return true;
	}

	private void fail( AudioItem item, String reason ) {
		Log.w( TAG, "Cannot play " + item + ": " + reason );
		stop();
		// stop runs first, so receivers of ERROR already see Stopped; a null item gives an empty
		// title in the message.
		broadcastError( getString( R.string.error_playing_track, item == null ? "" : item.title ) );
	}

	private void pause() {
		if( state != State.Playing || player == null ) return;
		player.pause();
		setState( State.Paused );
	}

	private void resume() {
		if( state != State.Paused || player == null ) return;
		player.start();
		setState( State.Playing );
	}

	private void stop() {
		// A stop also cancels a PLAY still waiting for its playlist.
		pendingPlaylistId = null;
		releasePlayer();
		currentItem = null;
		// The screens show an empty text as no_track, and keep no_track through Stopped.
		setNowPlayingText( "" );
		setState( State.Stopped );
	}

	/** A track that plays moves on; otherwise only the playlist's selection does. */
	private void next() {
		if( playlist == null || !playlist.next( Playlist.AdvanceReason.MANUAL ) ) return;
		// While stopped only the index moves, and a later PLAY without TRACK_INDEX starts there.
		if( state != State.Stopped ) play( playlist.getCurrentIndex() );
	}

	private void previous() {
		if( playlist == null || !playlist.previous() ) return;
		if( state != State.Stopped ) play( playlist.getCurrentIndex() );
	}

	private void releasePlayer() {
		MediaPlayer mp = player;
		// player is cleared before release, so callbacks from mp are ignored from here on.
		player = null;
		if( mp != null ) {
			try {
				mp.reset();
			}
			catch( IllegalStateException e ) {
				// Released in any state.
			}
			mp.release();
		}
	}

	// =============================================================================================
	// Broadcasts
	// =============================================================================================

	private void setState( State newState ) {
		state = newState;
		// Mirrored into the shared playlist, so a screen holding it can read the state without
		// asking the service.
		if( playlist != null ) playlist.playerState = newState;
		// PLAYER_TYPE is always 0 here.
		sendBroadcast( new Intent( BROADCAST_STATE_CHANGED ).putExtra( EXTRA_STATE, newState.name() ).putExtra( EXTRA_PLAYER_TYPE, 0 ) );
	}

	private void setNowPlayingText( String text ) {
		nowPlayingText = text;
		sendBroadcast( new Intent( BROADCAST_NOW_PLAYING_TEXT_CHANGED ).putExtra( EXTRA_NOW_PLAYING_TEXT, text ) );
	}

	private void broadcastPosition( int milliseconds ) {
		sendBroadcast( new Intent( BROADCAST_POSITION_CHANGED ).putExtra( EXTRA_SEEK_POSITION, milliseconds ) );
	}

	private void broadcastError( String message ) {
		sendBroadcast( new Intent( BROADCAST_ERROR ).putExtra( EXTRA_ERROR_MESSAGE, message ) );
	}

	@Override
	public void sendBroadcast( Intent intent ) {
		// All broadcasts stay local to the app; since every intent carries CATEGORY_DEFAULT, a
		// receiver's IntentFilter must list that category to match.
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		broadcastManager.sendBroadcast( intent );
	}

	// =============================================================================================
	// What the screens call
	// =============================================================================================

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** Shares the playlist; the service reads its modes and moves its current index. */
	public void setPlaylist( Playlist playlist ) {
		this.playlist = playlist;
		// The new playlist takes the current state at once, not from the next change only.
		if( playlist != null ) playlist.playerState = state;
	}

	/** Whether the next track restores startPosition rather than starting from 0. */
	public void setRestorePosition( boolean restore ) {
		restorePosition = restore;
	}

	public State getState() {
		return state;
	}

	public boolean isStopped() {
		return state == State.Stopped;
	}

	public boolean isPaused() {
		return state == State.Paused;
	}

	public boolean isPlaying() {
		return state == State.Playing;
	}

	/** Playing from the network rather than from the app's assets or the download cache. */
	public boolean isStreaming() {
		// For example, a FILE track playing from its cached copy is not streaming, while the same
		// track played by URL is.
		return state == State.Playing && currentItem != null && !currentItem.isAsset() && !playingCachedFile;
	}

	public boolean hasCurrentTrack() {
		return state != State.Stopped && currentItem != null;
	}

	/** The playing track, or null when stopped. */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	/** The track's title while one is loaded; no_track before the first, empty after a stop. */
	public String getNowPlayingText() {
		return nowPlayingText;
	}

	/** In ms; -1 when unknown (no prepared track, or a live stream). */
	public int getDuration() {
		if( player == null || ( state != State.Playing && state != State.Paused ) ) return -1;
		int duration = player.getDuration();
		// A live stream can report 0 or a negative duration; both become -1.
		return duration > 0 ? duration : -1;
	}

	/** In ms; -1 when no track is prepared. */
	public int getCurrentPosition() {
		if( player == null || ( state != State.Playing && state != State.Paused ) ) return -1;
		return player.getCurrentPosition();
	}

	public void seekTo( int milliseconds ) {
		if( player == null || ( state != State.Playing && state != State.Paused ) ) return;
		// For example, -500 seeks to 0, and 0 is what gets broadcast.
		int target = Math.max( milliseconds, 0 );
		player.seekTo( target );
		broadcastPosition( target );
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : repeatMode;
	}

	public void setRepeatMode( Playlist.RepeatMode mode ) {
		repeatMode = mode;
		// setPlaylist does not copy this field into a new playlist, so it answers getRepeatMode
		// only while there is no playlist.
		if( playlist != null ) playlist.repeatMode = mode;
	}

	public Playlist.PlaylistMode getPlaylistMode() {
		// SEQUENTIAL is the answer while no playlist is set.
		return playlist != null ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
	}
}
