/*
 * Loads a playlist from a file, expands the current playlist with string-array resources, and
 * saves it, handling one queued request at a time on the IntentService worker thread. Each outcome
 * goes out as a local broadcast, and each status change is written to private shared preferences
 * so that other components can read it through getStatus. The last loaded or expanded playlist
 * sits in a static field that later requests share, so expand and save act on whatever a previous
 * load or expand left there. A cancel request is caught in onStartCommand on the main thread,
 * which flags it and cancels the active loader or expander while a request is still running.
 */
package com.mivorio.dev844351.app983815;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio542453_PlaylistManager extends IntentService {
	// constants
	private static final String PREFERENCES_NAME = "com.mivorio.dev844351.app983815.Audio542453.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, used only when a load intent has no max-age extra;
	 * createLoadIntent passes 0, which turns the staleness check off.
	 */
	private static final long DEFAULT_MAX_AGE = 24 * 60 * 60L * 1000L; // 24 hours stated as millisecs

	// broadcast actions
	private static final String ACTION_BROADCAST_HEADER = "com.mivorio.dev844351.app983815.Audio542453.PlaylistManager.broadcast";
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_HEADER + ".PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_HEADER + ".PLAYLIST_SAVED";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_HEADER + ".PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_HEADER
			+ ".PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST_HEADER + ".ERROR";

	/**
	 * Load, save and expand are dispatched in onHandleIntent; cancel takes effect in
	 * onStartCommand.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev844351.app983815.Audio542453.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.mivorio.dev844351.app983815.Audio542453.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.mivorio.dev844351.app983815.Audio542453.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.mivorio.dev844351.app983815.Audio542453.PlaylistManager.action.CANCEL";

	/**
	 * Carries status.name() in the not-loaded and error broadcasts so receivers can tell why a
	 * request failed.
	 */
	private static final String EXTRA_STATUS = "com.mivorio.dev844351.app983815.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILENAME = "com.mivorio.dev844351.app983815.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev844351.app983815.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev844351.app983815.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev844351.app983815.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev844351.app983815.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev844351.app983815.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * A value of 0 or less disables the staleness check in loadPlaylist.
	 */
	private static final String EXTRA_MAX_AGE = "com.mivorio.dev844351.app983815.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev844351.app983815.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Set in onCreate and used for every result broadcast, so it must exist before onHandleIntent
	 * runs.
	 */
	private LocalBroadcastManager broadcaster;

	/**
	 * Volatile because the worker thread writes these in onHandleIntent while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Set by a cancel request; read after a load finishes and before an expansion starts.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander builder;

	// the current playlist, shared between requests
	private static Playlist playlist;

	/**
	 * Playlist is static, so the value set here outlives this service instance and is seen by the
	 * next request.
	 */
	static void setPlaylist(Playlist pl) {
		playlist = pl;
	}

	static Playlist getPlaylist() {
		return playlist;
	}

	public Audio542453_PlaylistManager() {
		// The name given to the IntentService's worker thread.
		super("Audio542453_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// a loader that is saving is left to finish
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (builder != null && (builder.isRunning() || builder.isFinished())) {
			builder.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// check for cancel request
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if (builder != null) {
				builder.cancel();
			}
			// not running any more requests
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Handles the load, expand and save requests queued for this service.
	 * 
	 * @see IntentService
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// get max age to use
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE);
				// With a null or empty filename, the error broadcast has only the ERROR_LOADING
				// status, plus a filename extra if it is empty rather than null.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist pl = loadPlaylist(filename, maxAge);

					// handle possible cancellation during loading
					if (cancelled || loader != null && loader.isCancelled()
							|| builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (pl != null) {
							if (pl != null) {
								// cache the playlist
								Intent broadcastIntent = new Intent();

								broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// Stored before sending so that receivers calling getPlaylist get
								// the new playlist.
								setPlaylist(pl);

								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}
						} else {
							// playlist could not be loaded, the status tells why
							Intent broadcastIntent = new Intent();

							broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set by loadPlaylist to STALE, NOT_FOUND or ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding needs a playlist already held from an earlier load or expand.
				Playlist basePlaylist = getPlaylist();
				if (basePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String playlistId = basePlaylist.id;
					Playlist pl = null;
					final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test, so saving can still be
					// requested; savePlaylist then rejects it and reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// handle cancel before start
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					} else {
						if (basePlaylist != null) {
							Resources rs = this.getResources();
							if (rs != null) {
								// Held in a field so onStartCommand and onDestroy can cancel it
								// while expand runs.
								this.builder = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
								if (this.builder != null) {
									String[] files = rs.getStringArray(filesId);
									String[] titles = rs.getStringArray(titlesId);
									String[] descriptions = rs.getStringArray(descriptionsId);
									String[] trackTypes = rs.getStringArray(trackTypesId);
									// The expander starts from the base playlist's metadata
									// before the resource arrays are applied.
									this.builder.title = basePlaylist.title;
									this.builder.author = basePlaylist.author;
									this.builder.description = basePlaylist.description;
									this.builder.imageUrl = basePlaylist.imageUrl;
									pl = this.builder.expand(files, titles, descriptions, trackTypes).build();

								}
							}

						}
					}

					// A cancel that came in during expand wins over any result that was built.
					if (this.builder != null && this.builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (pl != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is told before the broadcast and before the shared
							// playlist is replaced.
							AudioService.onPlaylistExpanded(pl);
							
							if (pl != null) {
								// cache the playlist
								Intent broadcastIntent = new Intent();

								broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

								setPlaylist(pl);

								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}
							// The save sets its own SAVING, then SAVED or ERROR_SAVING status, and
							// sends a separate broadcast after the expanded one.
							if (saveAfterExpanding) {
								savePlaylist(pl, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves the shared playlist; if none is held, savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist basePlaylist = getPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(basePlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist pl = null;

		// A fresh loader per load, kept in the field so a cancel can reach it.
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// Taken before loading, so age is measured from when the request started.
				long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				// don't (partially) create a cancelled playlist
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					// Example: timestamp 1,000 and now 90,000,000 give age 89,999,000, which is
					// over the default 86,400,000, so the status becomes STALE and null is
					// returned; a timestamp later than now gives a negative age and is stale too.
					long age = now - this.loader.timestamp;
					// if loaded but cache is stale
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);

					} else {
						pl = this.loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(pl);
					}
				} else if (this.loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);

			}
		}

		return pl;
	}

	private void savePlaylist(Playlist pl, String filename) {
		if (pl == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field; onDestroy leaves this loader alone because the status is
			// SAVING.
			this.loader = new Playlist.PlaylistLoader(pl);
			try {
				this.loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcastIntent);
				// Returns early so the error status and broadcast below run only after an
				// IOException.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Sets both the in-memory field used in broadcasts and the persisted copy; commit writes
	 * synchronously, so getStatus sees the new value as soon as this returns.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			// The stored name is turned back into the enum; valueOf throws
			// IllegalArgumentException for a string that names no constant.
			status = Enum.valueOf(PlaylistStatus.class, prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}
	/**
	 * These helpers read only the persisted status, so they work from any component without a
	 * reference to the service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	
	/**
	 * Max age 0 makes loadPlaylist accept a saved file of any age.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio542453_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE, 0L);

		return intent;
	}
	
	/**
	 * The error broadcast carries the current status; the filename and playlist id extras are
	 * added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);

	}

	/**
	 * Every action constant above, request or broadcast, begins with this string.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev844351.app983815.Audio542453.PlaylistManager.";
	}
}
