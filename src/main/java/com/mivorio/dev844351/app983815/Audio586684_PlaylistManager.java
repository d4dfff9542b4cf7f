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

public class Audio586684_PlaylistManager extends IntentService {
	// Intent actions:
	private static final String ACTION_PRE = "com.mivorio.dev844351.app983815.Audio586684.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PRE + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PRE + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PRE + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PRE + "action.CANCEL";
	
	// Intent extras:
	private static final String EXTRA_PRE = "com.mivorio.dev844351.app983815.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PRE + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PRE + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PRE + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PRE + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PRE + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PRE + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = EXTRA_PRE + "STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PRE + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PRE + "PLAYLIST_ID";
	
	private LocalBroadcastManager broadcastManager = null;
	
	/**
	 * Static and unsynchronized. It is shared by every service instance and written from the
	 * worker thread.
	 */
	private static Playlist lastPlaylist = null;
	
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	private volatile boolean cancelled = false;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Accessors for the last loaded or expanded playlist:
	 */
	static void setLastPlaylist(Playlist p) {
		lastPlaylist = p;
	}
	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}
	
	
	public Audio586684_PlaylistManager() {
		// The name passed to IntentService is used to name its worker thread.
		super("Audio586684_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		// Manager is used for sending local broadcast messages:
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * While SAVING, the loader field holds the save helper, so it is left alone and a save in
	 * progress is not cancelled on destroy. The expander is cancelled in every status.
	 */
	@Override
	public void onDestroy() {
		// We try to stop loading and/or expanding the Playlist, if required:
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		if (expander != null && (expander.isStarted() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the main thread, unlike onHandleIntent, so a cancel request is seen while an earlier
	 * load or expand is still running on the worker thread. The flags it sets are read by that
	 * worker, which is why they are volatile.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// We await a cancellation command:
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				// We try to stop loading and/or expanding the Playlist:
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}
				
		}

		// The CANCEL intent is still passed on and queued; onHandleIntent later ignores it because
		// no action branch matches it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// We are loading the playlist:
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent the limit is one day: 1000*60*60*24 = 86,400,000 ms.
				// createLoadIntent always passes 0, which turns the check off.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);
			
				if (fileName != null && !"".equals(fileName)) {
					Playlist playlist = loadPlaylist(fileName, maxAge);
					
					// We have been cancelled/interrupted:
					if (cancelled 
							|| (loader != null && loader.isCancelled()) 
							|| (expander != null && expander.isCancelled())) {
						// The status must be set before broadcastError, because broadcastError
						// copies the current status into its intent.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					// We have not yet been cancelled or interrupted:
					else {
						// Notify about whether or not the loading occurred properly:
						if (playlist != null) {
							if (playlist != null) {
								final Intent i = new Intent();
								i.setAction("com.mivorio.dev844351.app983815.Audio586684.PlaylistManager.broadcast.PLAYLIST_LOADED");
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared playlist is set before the intent is handed on, so
								// any receiver that calls getLastPlaylist sees the new one.
								lastPlaylist = playlist;
								i.putExtra(EXTRA_FILENAME, fileName);
								i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(i);
							}
						}
						else {
							final Intent i = new Intent();
							i.setAction("com.mivorio.dev844351.app983815.Audio586684.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Receivers use this status to tell STALE, NOT_FOUND and ERROR_LOADING
							// apart, since all of them give a null playlist.
							i.putExtra(EXTRA_STATUS, status.name());
							i.putExtra(EXTRA_FILENAME, fileName);
							broadcastManager.sendBroadcast(i);
						}
					}
				}
				// A file name is required for loading:
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}
			// We are expanding the playlist:
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist p = lastPlaylist;
				if (p != null) {
					String playlistId = p.id;
					// We retrieve the string array resources used for the expansion:
					final int fileNamesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes this test, since "".equals(null) is false.
					// savePlaylist then rejects the null and reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(fileName) 
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Resources resources = null;
					String[] arrFileNames = null;
					String[] arrTitles = null;
					String[] arrDescriptions = null;
					String[] arrTrackTypes = null;
					Playlist expanded = null;
					
					// We have been cancelled/interrupted:
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
						return;
					}
						// We have not yet been cancelled or interrupted:
					else {
						// The Resources bundle must be retrieved:
						if (p != null && (resources = this.getResources()) != null) {
							expander = new Playlist.PlaylistExpander(p.id, p.name);
							// The expander has been created:
							if (expander != null) {
								// String arrays describing the tracks of the playlist:
								arrFileNames = resources.getStringArray(fileNamesRes);
								arrTitles = resources.getStringArray(titlesRes);
								arrDescriptions = resources.getStringArray(descriptsRes);
								arrTrackTypes = resources.getStringArray(trackTypesRes);
								
								expander.author = p.author;
								expander.description = p.description;
								expander.title = p.title;
								expander.imageUrl = p.imageUrl;
								
								expanded = expander.expand(arrFileNames, arrTitles
										, arrDescriptions, arrTrackTypes).build();
							}
						}
					}
					
					// If the result is null the expansion either could not occur or it has been
					// interrupted:
					final boolean interrupted = expander != null && expander.isCancelled();
					if (interrupted) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					// The expansion has not been interrupted:
					else {
						// The expanded playlist is not null, so both the loading and expansion 
						// stages have occurred successfully:
						if (expanded != null) {
							setStatus(PlaylistStatus.EXPANDED);
							
							// The audio service is told about the playlist that has been expanded:
							AudioService.onPlaylistExpanded(expanded);
							
							// Notify that the Playlist has been expanded:
							if (expanded != null) {
								final Intent i = new Intent();
								i.setAction("com.mivorio.dev844351.app983815.Audio586684.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								i.addCategory(Intent.CATEGORY_DEFAULT);							
								// The expanded playlist replaces the shared one, so a later SAVE
								// intent writes the expanded version.
								lastPlaylist = expanded;
								i.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
								broadcastManager.sendBroadcast(i);
							}
							
							// We save the Playlist to disk (if it's required):
							if (saveAfterExpanding) savePlaylist(expanded, fileName);
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				// There is no playlist to expand:
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			// We are saving the playlist:
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// SAVE always writes whatever playlist was last loaded or expanded. If there is
				// none, savePlaylist reports ERROR_SAVING.
				final Playlist p = lastPlaylist;
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(p, fileName);
			}
		}
	}
	
	/**
	 * Loads the playlist stored in fileName. If maxAge is positive, a file whose age is negative
	 * or greater than maxAge milliseconds is reported as stale and not returned.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist result = null;
		long now = 0;
		boolean tooOld = false;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			// We retrieve the current time, to determine if the file is fresh or not:
			try {
				
			now = System.currentTimeMillis();
			loader.load(this, fileName);
			// We try to load a fresh file:
			if (!loader.isCancelled() && !loader.hasFailed()) {
				final long age = now-loader.timestamp;
				// With maxAge 86,400,000, a file stamped 90,000,000 ms ago is stale. A timestamp
				// later than now gives a negative age, which is also stale. With maxAge 0 or less,
				// nothing is stale.
				tooOld = maxAge > 0 ? (age < 0 || age > maxAge) : false;
				// The file is too old:
				if (tooOld) {
					setStatus(PlaylistStatus.STALE);
				}
				// The file is still fresh, or it doesn't need to expire:
				else {
					// Only reached for a fresh file. STALE, NOT_FOUND, ERROR_LOADING and
					// cancellation all leave result null.
					result = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// The audio service is told about the loaded playlist:
					AudioService.onPlaylistLoaded(result);
				}
			}
			else if (loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			} catch (FileNotFoundException fileNotFound) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioException) {
				ioException.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	private void savePlaylist(Playlist p, String fileName) {
		// Null or empty arguments are reported as an error instead of being thrown, so the caller
		// still gets a notification.
		if (p != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Saving reuses the loader field. onDestroy relies on the SAVING status to avoid
			// cancelling it.
			loader = new Playlist.PlaylistLoader(p);
			if (loader != null) {
				try {
					// Write the Playlist to the file:
					loader.save(this, fileName);
					// Notify that the Playlist has been saved:
					setStatus(PlaylistStatus.SAVED);
					final Intent i = new Intent();
					i.setAction("com.mivorio.dev844351.app983815.Audio586684.PlaylistManager.broadcast.PLAYLIST_SAVED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(i);
				} catch (IOException ex) {
					ex.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
		// There is no playlist or no file name to save to:
		else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
		
	/**
	 * The status is also kept in preferences because the static getters below have no service
	 * instance. commit() writes synchronously, so a getStatus call made right after this returns
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		// We persist/commit the status into Preferences:
		final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev844351.app983815.Audio586684.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
				e.putString("STATUS", status.name());
				e.commit();
			}
		}		
	}
	
	/**
	 * Returns UNKNOWN if no status was ever stored. valueOf throws IllegalArgumentException if the
	 * stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev844351.app983815.Audio586684.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			s = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return s;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = getStatus(context);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = getStatus(context);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Creates an Intent that is used by the service to load a playlist with the specified file 
	 * name.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		final Intent i = new Intent(ACTION_LOAD, null, context, Audio586684_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 disables the freshness check:
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	
	private void broadcastError(String fileName, String playlistId) {
		final Intent i = new Intent();
		i.setAction("com.mivorio.dev844351.app983815.Audio586684.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			i.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
		
	}
	
	public static String getActionPrefix() {
		return ACTION_PRE;
	}
}
