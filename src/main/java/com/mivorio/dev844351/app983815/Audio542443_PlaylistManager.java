package com.mivorio.dev844351.app983815;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.mivorio.dev844351.app983815.Playlist.PlaylistExpander;
import com.mivorio.dev844351.app983815.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The Playlist Manager service allows user interface components to load, expand, and save playlists
 * without locking the UI thread during long operations.
 */
public class Audio542443_PlaylistManager extends IntentService {

	// Actions handled by this service
	private static final String ACTION_PREFIX = "com.mivorio.dev844351.app983815.Audio542443.PlaylistManager.";
	private static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Broadcast actions for receivers
	private static final String ACTION_PLAYLIST_LOADED     = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED   = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED      = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR               = ACTION_PREFIX + "broadcast.ERROR";

	// Intent extras
	private static final String EXTRA_PREFIX                = "com.mivorio.dev844351.app983815.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME              = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS     = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID           = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS                = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_FILES_RES_ID          = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID         = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID   = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID    = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING  = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	// Default maximum age of a loaded playlist: one day
	private static final long DEFAULT_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

	// Shared preferences holding the status
	private static final String PREFS_NAME          = "com.mivorio.dev844351.app983815.Audio542443.PlaylistManager";
	private static final String PLAYLIST_STATUS_KEY = "STATUS";

	// The current playlist
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile PlaylistLoader   loader;
	private volatile PlaylistExpander expander;

	private volatile boolean cancelled;

	/**
	 * Set the current playlist in the manager
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns the current playlist in the manager
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Constructor for the PlaylistManager service
	 */
	public Audio542443_PlaylistManager() {
		super("Audio542443_PlaylistManager");
	}



	//********************************** Start core overrides ***********************************\\

	/**
	 * Initialize the broadcast manager
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * If an operation was in progress, set the loader and expander to cancelled state
	 */
	@Override
	public void onDestroy() {

	    // A write that is under way is left to finish on destroy; only a read is marked cancelled,
	    // and only when status is not SAVING.
	    if (status != PlaylistStatus.SAVING &&
		    loader != null && (loader.isLoading() || loader.isSaving())) {
		    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
	    }

		if (expander != null && (expander.isStarted() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Set the operation to cancelled and cancel loading or expansion, if in progress
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handle cancellation before blocking operation completes
		if (intent != null) {
			final String action = intent.getAction();
			// This runs on the main thread before the intent is queued, so a cancel can reach the
			// loader or expander while onHandleIntent is still blocked in them. That is why those
			// fields and the flags are volatile.
			if (ACTION_CANCEL.equals(action)) {
				// Set this before cancelling the loader or expander
				cancelled = true;

				// Will cause the blocking load to be cancelled
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}

				// Cancels a running expansion
				if (expander != null) {
					expander.cancel();
				}

				// Stop the service
				stopSelf();
			}
		}

		// The CANCEL intent is still queued; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Handle intents for loading, expanding and saving playlists.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// The status is persisted first so that other components polling getStatus see
				// LOADING while the read blocks.
				setStatus(PlaylistStatus.LOADING);

				final String filename  = intent.getStringExtra(Audio542443_PlaylistManager.EXTRA_FILENAME);
				final long maxAge      = intent.getLongExtra(Audio542443_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                    Audio542443_PlaylistManager.DEFAULT_AGE_MILLISECS);

				if ("".equals(filename) || filename == null) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Loads the playlist from the file
				Playlist playlist = loadPlaylist(filename, maxAge);

				// Cancellation wins over the result: even a playlist that loaded is dropped and
				// CANCELLED_LOADING is reported.
				if (cancelled || (loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled())) {

					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {
					// The playlist loaded without errors, notify receivers
                    if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced only on a successful load. It is static, so
						// a later EXPAND or SAVE in a new service instance still finds it.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}

				} else {
					// Indicate the playlist could not be loaded
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// This carries what loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist playlist = Audio542443_PlaylistManager.currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// The id is captured up front so that the cancel and error broadcasts can name the
				// playlist after currentPlaylist is replaced.
				final String playlistId = playlist.id;
				// All four ids must be supplied. With the default of 0, getStringArray throws
				// Resources.NotFoundException.
				final int filesId    = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesId   = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descsId    = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int typesId    = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String file    = intent.getStringExtra(EXTRA_FILENAME);
				// A null file passes this test; savePlaylist then reports ERROR_SAVING.
				final boolean save   = !("".equals(file))
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist expanded    = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else {
					final Resources res = getResources();
					if (res != null) {
						expander = new PlaylistExpander(playlist.id, playlist.name);
						if (expander != null) {
							// Read the track arrays from the resources
							final String[] files  = res.getStringArray(filesId);
							final String[] titles = res.getStringArray(titlesId);
							final String[] descs  = res.getStringArray(descsId);
							final String[] types  = res.getStringArray(typesId);
							// Copy the current playlist metadata
							expander.title       = playlist.title;
							expander.description = playlist.description;
							expander.author      = playlist.author;
							expander.imageUrl    = playlist.imageUrl;

							expanded = expander.expand(files, titles, descs, types).build();
						}
					}
				}
				// Cancellation during expand() is checked before the result, so currentPlaylist
				// keeps the unexpanded playlist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// currentPlaylist is swapped only below.
					AudioService.onPlaylistExpanded(expanded);

					// The playlist expanded without errors, notify receivers
                    if (expanded != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// This is set before saving, so a later SAVE writes the expanded playlist.
						currentPlaylist = expanded;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}

					// Saving moves status from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
					if (save) {
						savePlaylist(expanded, file);
					}

				} else {
					// Indicate the playlist could not be expanded
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				final Playlist playlist = Audio542443_PlaylistManager.currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Will set either SAVED or ERROR_SAVING state, and broadcast to receivers
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

    //*********************************** End core overrides ************************************\\

	/**
	 * Loads a playlist from a file and sets the status to FRESH, STALE or an error status
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		// The loader is stored in the field before the blocking read so that onStartCommand can
		// cancel it.
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// Age is measured from before the read, so slow reads don't count toward it.
				final long start = System.currentTimeMillis();
				loader.load(this, filename);
				// When cancelled, no status is set here; onHandleIntent reports CANCELLED_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Get delta in milliseconds
					final long delta = start - loader.timestamp;
					if (maxAge > 0 && (delta < 0 || delta > maxAge)) {
						// The playlist is too old or has a time stamp in the future.
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Saves a playlist to the file and notifies receivers if the save was successful
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);

		} else {
			setStatus(PlaylistStatus.SAVING);

			// This replaces any reading loader; while status is SAVING, onDestroy does not cancel
			// it.
			loader = new PlaylistLoader(playlist);
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);

				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}

			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Set the status in a shared preference in major state changes.
	 * @param status the new playlist status
	 */
	private void setStatus(PlaylistStatus status) {
		// commit() writes synchronously, so other components calling getStatus see the new value
		// at once. This only runs on the worker thread.
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
		if (prefs == null) {
			return;
		}
		final SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) {
			return;
		}
		editor.putString(PLAYLIST_STATUS_KEY, status.name());
		editor.commit();
	}

	/**
	 * Returns the status saved in the shared preferences, or {@link PlaylistStatus#UNKNOWN} if none
	 * was saved.
	 *
	 * @param context the calling context
	 * @return the status of a playlist being loaded, expanded, or saved.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = context.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null) {
			if (prefs.contains(PLAYLIST_STATUS_KEY)) {
				// Only setStatus writes this key, always with an enum name(). Any other string
				// would make valueOf throw IllegalArgumentException.
				result = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return result;
	}

	/**
	 * Allows classes to determine if the playlist in the manager is being expanded.
	 * @param context the application context
	 * @return true if the playlist is being expanded
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Determine if the playlist is being loaded or expanded.
	 *
	 * @param context the application context
	 * @return true if the status is LOADING or EXPANDING
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Determine if the playlist is being saved or expanded.
	 *
	 * @param context the application context
	 * @return true if the status is SAVING or EXPANDING
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Creates an intent to load the specified file in a form that does not expire.
	 *
	 * @param filename the name of the playlist file
	 * @return the built intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(ACTION_LOAD, null, context,
				Audio542443_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		// A value of 0 turns off the age check in loadPlaylist. Without this extra, the one-day
		// default applies.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	/**
	 * Sends the error to registered receivers of the local broadcast manager.
	 * Possible properties to set: STATUS, FILENAME, PLAYLIST_ID.
	 * @param filename the playlist file
	 * @param playlistId the id of the playlist that caused the error
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent error = new Intent();
		error.setAction(Audio542443_PlaylistManager.ACTION_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status is read at send time, so callers set the status before broadcasting.
		error.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			error.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(error);
	}

	/**
	 * Broadcast actions share this prefix. Extras use EXTRA_PREFIX, which differs, so receivers
	 * must use the constants.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
