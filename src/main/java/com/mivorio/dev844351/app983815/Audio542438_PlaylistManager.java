/*
 * Runs playlist load, expand and save requests on an IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. Each request moves a PlaylistStatus
 * through setStatus, which keeps it both in a volatile field and in private shared preferences, so
 * other components can read it through the static getStatus helpers. The static current playlist
 * links the steps: a successful load or expansion makes its result current, EXPAND builds on the
 * current playlist and SAVE writes it. A CANCEL intent is acted on in onStartCommand on the main
 * thread, flagging the loader and expander that the worker thread checks.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio542438_PlaylistManager extends IntentService
{
	/**
	 * Shared across service instances; set by the loaded and expanded broadcast helpers and read
	 * by EXPAND and SAVE, so a SAVE before any load or expansion finds null and reports
	 * ERROR_SAVING.
	 */
	private static Playlist currentPlaylist = null;
	private LocalBroadcastManager broadcaster;
	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by CANCEL; LOAD checks it after loading and EXPAND checks it before starting.
	 */
	private volatile boolean cancelRequested;

	public Audio542438_PlaylistManager()
	{
		super("Audio542438_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist current)
	{
		currentPlaylist = current;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast helper sends through this instance, so it has to be set before any
		// request is handled.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		boolean busy;

		// Unless a save is in progress, a loader still loading or saving is marked cancelled so
		// its work stops with the service; a save is left to finish.
		if (status != PlaylistStatus.SAVING && loader != null)
		{
			busy = loader.isLoading();
			if (!busy)
				busy = loader.isSaving();
			if (busy)
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}

		// A started or running expansion is cancelled as well.
		if (expander != null)
		{
			busy = expander.isStarted();
			if (!busy)
				busy = expander.isRunning();
			if (busy)
				expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			// CANCEL is handled here because onStartCommand runs on the main thread, while
			// onHandleIntent may still be busy on the worker thread with the request being
			// cancelled.
			if ((getActionPrefix() + "action.CANCEL").equals(action))
			{
				cancelRequested = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}

		// The intent still goes to super, which queues it for onHandleIntent, where the CANCEL
		// branch does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic. So,
	 * if this code takes a long time, it will hold up other requests to the
	 * same IntentService, but it will not hold up anything else. When all
	 * requests have been handled, the IntentService stops itself, so you should
	 * not call {@link #stopSelf}.
	 *
	 * @param intent
	 *            The value passed to {@link android.content.Context
	 *            #startService(android.content.Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if ((getActionPrefix() + "action.LOAD").equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra("com.mivorio.dev844351.app983815.PlaylistManager.extra.FILENAME");
				// On default timeout of 24 hours, otherwise we need to pass the
				// timeout in millisecs
				final long timeoutMilliSecs = intent.getLongExtra(
						"com.mivorio.dev844351.app983815.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);

				// An empty or missing filename fails at once with no loader created; when the
				// filename is null the error broadcast carries no filename extra.
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, timeoutMilliSecs);
					// The result is dropped if CANCEL arrived or either worker was cancelled; it
					// is then reported as CANCELLED_LOADING even if a playlist was built.
					if (!cancelRequested
							&& (loader == null || !loader.isCancelled())
							&& (expander == null || !expander
									.isCancelled()))
					{
						if (playlist != null)
							broadcastPlaylistLoaded(playlist, filename);
						else
						{
							// The status name tells receivers why: STALE, NOT_FOUND or
							// ERROR_LOADING.
							Intent notLoaded = new Intent();
							notLoaded.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
							notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							notLoaded.putExtra("com.mivorio.dev844351.app983815.PlaylistManager.extra.STATUS", status.name());
							notLoaded.putExtra("com.mivorio.dev844351.app983815.PlaylistManager.extra.FILENAME", filename);
							broadcaster.sendBroadcast(notLoaded);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			}
			else if ((getActionPrefix() + "action.EXPAND").equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist parentPlaylist = getCurrentPlaylist();
				Playlist playlist = null;
				String playlistId = null;

				if (parentPlaylist != null)
				{
					// Kept so the error broadcasts below can still name the parent playlist.
					playlistId = parentPlaylist.id;
					// All four resource ids must name string arrays; an extra that was not
					// supplied arrives as 0.
					final int filesResId = intent
							.getIntExtra("com.mivorio.dev844351.app983815.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent
							.getIntExtra("com.mivorio.dev844351.app983815.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra(
							"com.mivorio.dev844351.app983815.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent
							.getIntExtra("com.mivorio.dev844351.app983815.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent
							.getStringExtra("com.mivorio.dev844351.app983815.PlaylistManager.extra.FILENAME");
					// Saving needs the flag and a filename that is not empty; a null filename
					// still passes this test, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename)
							&& intent
									.getBooleanExtra(
											"com.mivorio.dev844351.app983815.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
											false);

					// Checked before any expansion work, reporting CANCELLED_EXPANDING with the
					// parent id.
					if (cancelRequested)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, parentPlaylist.id);
						return;
					}
					else if (parentPlaylist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							expander = new Playlist.PlaylistExpander(parentPlaylist.id, parentPlaylist.name);
							if (expander != null)
							{
								String[] filenames = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								// The expander starts from the parent's description, image, author
								// and items, and expand then adds tracks from the four arrays.
								expander.description = parentPlaylist.description;
								expander.imageUrl = parentPlaylist.imageUrl;
								expander.author = parentPlaylist.author;
								expander.items = parentPlaylist.items;

								playlist = expander.expand(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Cancellation is tested first, so a cancelled expansion is reported as
					// cancelled even when build returned a playlist.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// The audio service learns of the expansion before receivers do, and any
						// save runs only after the expanded broadcast has made this playlist
						// current.
						AudioService.onPlaylistExpanded(playlist);
						broadcastPlaylistExpanded(playlist, playlist.id);

						if (saveAfterExpanding)
							savePlaylist(playlist, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if ((getActionPrefix() + "action.SAVE").equals(action))
			{
				// Writes the current playlist; with none, savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(
						getCurrentPlaylist(),
						intent.getStringExtra("com.mivorio.dev844351.app983815.PlaylistManager.extra.FILENAME"));
			}
			else if ((getActionPrefix() + "action.CANCEL").equals(action))
			{

			}
		}
	}

	/**
	 * Returns a playlist only when the load finished uncancelled, without failure and within the
	 * age limit; every other outcome returns null and leaves the reason in status. Example: with
	 * the 24-hour default of 86,400,000 ms, a file saved 1,000 ms ago gives diff 1,000, so the
	 * playlist is built and status becomes FRESH; one saved 90,000,000 ms ago is STALE.
	 */
	private Playlist loadPlaylist(String filename, long timeoutMilliSecs)
	{
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null)
		{
			try
			{
				// Taken before load so the age is measured from the moment the request started.
				final long dateNow = System.currentTimeMillis();
				loader.load(this, filename);

				// A cancelled load returns null and leaves the status at LOADING.
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long diff = dateNow - loader.timestamp;
					// A negative difference means the saved timestamp lies in the future and counts as stale
					// A timeout of 0 or less disables the age check
					if (timeoutMilliSecs > 0 && (diff < 0 || diff > timeoutMilliSecs))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// The audio service hears of a fresh playlist here, before the loaded
						// broadcast is sent.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException fileDoesNotExist)
			{
				// This catch must come before the IOException one because FileNotFoundException is
				// its subclass; it lets receivers get NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException fileReadError)
			{
				fileReadError.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Saves the specified playlist to the given file and broadcasts the result.
	 * A missing playlist or an empty filename results in an error broadcast.
	 *
	 * @param playlist the playlist to save
	 * @param filename the filename being saved as
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist, null filename or empty filename reports ERROR_SAVING without touching
		// the loader.
		if ((playlist == null) || (filename == null) || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// The new loader replaces any earlier one, so CANCEL acts on this save, while
			// onDestroy skips it because status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException fileWriteError)
				{
					fileWriteError.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	private void setStatus(PlaylistStatus newStatus)
	{
		// The field feeds the broadcast extras; the preference lets getStatus read the state from
		// other components without binding to the service. commit writes synchronously, so the
		// value is stored before any broadcast that follows.
		this.status = newStatus;
		SharedPreferences pref = getSharedPreferences("com.mivorio.dev844351.app983815.Audio542438.PlaylistManager",
				Context.MODE_PRIVATE);
		if (pref != null)
		{
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null)
			{
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		// Stays UNKNOWN when no status was ever stored.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences pref = contextWrapper.getSharedPreferences(
				"com.mivorio.dev844351.app983815.Audio542438.PlaylistManager", Context.MODE_PRIVATE);
		if (pref != null && pref.contains("STATUS"))
			status = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus s = getStatus(contextWrapper);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus s = getStatus(contextWrapper);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		// An explicit intent aimed at this service, to be passed to startService.
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio542438_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev844351.app983815.PlaylistManager.extra.FILENAME", filename);
		// A maximum age of 0 accepts the saved playlist regardless of its age
		intent.putExtra("com.mivorio.dev844351.app983815.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	private void broadcastError(String filename, String id)
	{
		Intent intent = new Intent();
		intent.setAction(Audio542438_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status field, so callers must set the failure status before calling
		// this.
		intent.putExtra("com.mivorio.dev844351.app983815.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.mivorio.dev844351.app983815.PlaylistManager.extra.FILENAME", filename);
		if (id != null)
			intent.putExtra("com.mivorio.dev844351.app983815.PlaylistManager.extra.PLAYLIST_ID", id);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename)
	{
		if (playlist != null)
		{
			Intent intent = new Intent();
			intent.setAction(Audio542438_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The playlist becomes current before receivers hear of it, so they can fetch it
			// through getCurrentPlaylist.
			setCurrentPlaylist(playlist);
			intent.putExtra("com.mivorio.dev844351.app983815.PlaylistManager.extra.FILENAME", filename);
			intent.putExtra("com.mivorio.dev844351.app983815.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistExpanded(Playlist playlist, String id)
	{
		if (playlist != null)
		{
			Intent intent = new Intent();
			intent.setAction(Audio542438_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);
			intent.putExtra("com.mivorio.dev844351.app983815.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(Audio542438_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev844351.app983815.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(intent);
	}

	public static String getActionPrefix()
	{
		// Every action and broadcast name is this prefix plus a suffix such as action.LOAD or
		// broadcast.ERROR.
		return "com.mivorio.dev844351.app983815.Audio542438.PlaylistManager.";
	}
}
