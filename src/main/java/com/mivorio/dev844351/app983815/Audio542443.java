/*
 * Shows one audio playlist with player controls and keeps the list in step with a bound
 * AudioService and a bound AudioCacheService. The playlist is either built directly from track
 * resource arrays or loaded and expanded by the Audio542443_PlaylistManager service, which hands
 * it over through a static slot and announces results with local broadcasts. onStart binds both
 * services and registers the broadcast receivers, and onStop saves, cancels the cache sync,
 * unbinds and unregisters them. Receivers, button clicks and per-row context menu actions drive
 * the controls and the list. Those actions cover play, pause, download, cache deletion, sharing
 * and setting a track as a system sound. Shuffle and repeat modes, the list scroll position and
 * the player state are kept in SharedPreferences.
 */
package com.mivorio.dev844351.app983815;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the control buttons and as the row click and context menu
 * listener for PlaylistAdapter; updateAdapter passes this activity to the adapter for all three
 * roles.
 */
public class Audio542443 extends MivorioActivity implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
{
    private static boolean enabled = true;
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to one static checker shared by every instance of this activity, with this
        // activity and the fixed key "material".
        return parentChecker.isReachable(this, "material");
    }

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio542443_activity_title);
    }

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Handles local broadcasts from the audio service; onStart registers it and onStop unregisters
	 * it. Every broadcast is dropped at the first check unless the service's playlist is the same
	 * as this activity's, so playback started from another list never touches these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist())
			{
				return;
			}

			if ("com.mivorio.dev844351.app983815.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.mivorio.dev844351.app983815.extra.STATE");

				// Enum.valueOf throws when the extra is missing or names no State constant, so a
				// STATE_CHANGED broadcast must carry a valid State name.
				switch (AudioService.State.valueOf(stateName))
				{
					default:
					{
						break;
					}
					case Stopped:
					{
						// onStop sets seekBar to null, so it may need to be looked up again here.
						if (seekBar == null)
						{
							seekBar = findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						setControlsPlaying(false);
						stopBlink();
						// A real title is blanked on stop, but the no-track placeholder is left as
						// it is.
						if ((statusText != null) && (statusText.equals(getString(R.string.no_track)) == false))
						{
							setTrackTitle("");
						}
						break;
					}
					case Preparing:
					{
						if (audioService != null)
						{
							// Takes the new title from the service and shows the pause button
							// while the track is still preparing.
							setTrackTitle(audioService.getNowPlayingText());
						}
						setControlsPlaying(true);
						stopBlink();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					}
					case Playing:
					{
						// refreshPlayerUi reads duration and position from the service and
						// schedules progressUpdater.
						refreshPlayerUi();
						setControlsPlaying(true);
						stopBlink();
						break;
					}
					case Paused:
					{
						// Paused is the only state that starts the blinking time; every other
						// handled state calls stopBlink.
						setControlsPlaying(false);
						if (blinkHandler != null)
						{
							blinkHandler.start();
						}
						break;
					}
				}

				// After any state change the whole list is rebound, so rows that depend on the
				// player state are redrawn.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}

			if ("com.mivorio.dev844351.app983815.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The position uses the same unit as the seek bar maximum, which
					// refreshPlayerUi takes from getDuration.
					int pos = intent.getIntExtra("com.mivorio.dev844351.app983815.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormat.format(pos));
				}
				return;
			}

			if ("com.mivorio.dev844351.app983815.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.mivorio.dev844351.app983815.extra.NOW_PLAYING_TEXT");
				// An empty or missing text becomes the no-track placeholder. A non-empty text is
				// replaced by "" when the service is stopped and a real title is currently shown.
				// For example, "Song A" arriving while stopped with "Song B" displayed leaves the
				// title blank.
				if ((text == null) || (text.length() == 0))
				{
					text = getString(R.string.no_track);
				}
				else if (audioService != null)
				{
					if ((audioService.getState() == AudioService.State.Stopped) &&
						(statusText != null) && (statusText.equals(getString(R.string.no_track)) == false))
					{
						text = "";
					}
				}
				setTrackTitle(text);
				return;
			}
			// Track changes are received but cause no work here; the state broadcasts carry the UI
			// updates.
			if ("com.mivorio.dev844351.app983815.broadcast.TRACK_CHANGED".equals(action))
			{
				return;
			}
			if ("com.mivorio.dev844351.app983815.broadcast.ERROR".equals(action))
			{
				// An error message replaces the title, and a broadcast without the extra leaves
				// the title unchanged.
				String errorMessage = intent.getStringExtra("com.mivorio.dev844351.app983815.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Receives the ringtone service's result actions; both actions return without doing anything.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev844351.app983815.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				return;
			}
			if ("com.mivorio.dev844351.app983815.SetRingtoneService.ERROR".equals(action))
			{
				return;
			}
		}
	}
	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Receives results from the playlist manager service. Each broadcast carries only the action,
	 * and the playlist itself is read from the manager's static slot.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev844351.app983815.Audio542443.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Must be computed before the playlist field is replaced, because it compares the
				// service's list with the old one. It is true when the service has no playlist or
				// plays the same list, so the service is switched to the loaded list only then.
				boolean preferService = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
				// The modes are read before the swap. Both getters prefer the stored preferences,
				// so the loaded playlist takes the user's current modes rather than any modes
				// saved with it.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistMode shuffleMode = getShuffleMode();
				Audio542443 owner = Audio542443.this;
				Playlist loadedPlaylist = Audio542443_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					owner.playlist = loadedPlaylist;
					owner.playlist.repeatMode = repeatMode;
					owner.playlist.playlistMode = shuffleMode;
					// attachPlaylist runs before the adapter gets the list, so the new list's
					// current index already points at the track the service holds.
					owner.attachPlaylist(owner.playlist);
					owner.updateAdapter();
					// The new list holds new item objects, so the cache states are reconciled
					// again.
					owner.startCacheSync();
					owner.updateShuffleIcon(owner.getShuffleMode());
					owner.updateRepeatIcon(owner.getRepeatMode());
					// A loaded list is saved back at once. The expanded path does not do this,
					// because expandPlaylist asks the manager to save after expanding.
					owner.savePlaylist();

					if (preferService)
					{
						owner.audioService.setPlaylist(owner.playlist);
						owner.audioService.startPosition = 0;
					}
					owner.refreshPlayerUi();
					if (owner.audioService != null)
					{
						// Restarts the blink if the service was already paused on this playlist
						// when the list arrived.
						if (owner.isPlayingCurrentPlaylist() && (owner.audioService.getState() == AudioService.State.Paused))
						{
							if (owner.blinkHandler != null)
							{
								owner.blinkHandler.start();
							}
						}
					}
				}
				return;
			}
			if ("com.mivorio.dev844351.app983815.Audio542443.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// With no playlist loaded, the list is rebuilt from the track resources.
				// expandPlaylist also starts the refresh animation.
				expandPlaylist();
				return;
			}
			if ("com.mivorio.dev844351.app983815.Audio542443.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean preferService = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistMode shuffleMode = getShuffleMode();
				Audio542443 owner = Audio542443.this;
				Playlist loadedPlaylist = Audio542443_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					owner.playlist = loadedPlaylist;
					owner.playlist.repeatMode = repeatMode;
					owner.playlist.playlistMode = shuffleMode;
					owner.attachPlaylist(owner.playlist);
					owner.updateAdapter();
					owner.startCacheSync();
					owner.updateShuffleIcon(owner.getShuffleMode());
					owner.updateRepeatIcon(owner.getRepeatMode());
					if (preferService)
					{
						owner.audioService.setPlaylist(owner.playlist);
						owner.audioService.startPosition = 0;
					}
				}
				// The animation stops even when no playlist is in the slot, so a failed hand-over
				// does not leave the spinner running.
				stopRefreshAnimation();
				return;
			}
			if ("com.mivorio.dev844351.app983815.Audio542443.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				return;
			}
			if ("com.mivorio.dev844351.app983815.Audio542443.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName;
				if ((statusName = intent.getStringExtra("com.mivorio.dev844351.app983815.PlaylistManager.extra.STATUS")) != null)
				{
					// valueOf throws for an unknown status name. Only ERROR_EXPANDING stops the
					// spinner, since expanding is the only job that starts it.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
						default:
						{
							break;
						}
						case ERROR_EXPANDING:
						{
							stopRefreshAnimation();
							break;
						}
						case ERROR_LOADING:
						{
							break;
						}
						case ERROR_SAVING:
						{
							break;
						}
					}
				}
			}
		}
	}
	private PlaylistManagerReceiver playlistReceiver;

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	private AudioCacheService cacheService;
	private boolean cacheBound;
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder exposes the service object itself, so this cast works only for a service
			// running in the same process.
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheBound = true;
			// Selects the current cache file, then merges this activity's own cache file into it
			// before the first sync.
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadAndMerge("Audio542443_cache.dat");
			// Runs the sync as soon as the service is connected, so rows show cache states without
			// waiting for a playlist broadcast.
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			// Clearing cacheBound lets the next onStart bind again.
			cacheStatusSource = null;
		}
	};
	private CacheStatusSource cacheStatusSource;

	/**
	 * The cache sync runs on the playlist in place while the cache service is connected: when it
	 * connects, and again when a loaded or expanded playlist replaces the one it found.
	 */
	private void startCacheSync()
	{
		// Runs only while a cache service reference exists. Each call stores a new task in
		// cacheTask, and onStop cancels only the task held there.
		if (cacheService != null)
		{
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio542443.this;
			cacheTask.execute();
		}
	}

	/**
	 * Reconciles each playlist row's cache entry on a worker thread with the files on disk and,
	 * when the service is bound, with the player state. doInBackground returns whether any entry
	 * changed, and onPostExecute redraws the list only in that case.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Set by startCacheSync before execute. The worker thread then reads the activity's
		 * playlist and service fields through it.
		 */
		Audio542443 activity;

		@Override
		protected final Object doInBackground(Object[] args)
		{
			Playlist playlist = activity.playlist;
			boolean changed = false;

			if ((playlist != null) && (activity.cacheService != null))
			{
				// Both preference flags are read once per run, so a change during the loop takes
				// effect on the next sync.
				boolean keepCache = CachePrefs.isCachingEnabled();
				boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
				if (activity.audioService != null)
				{
					boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() takes the place
					// of the service's current item.
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					// The loop checks isCancelled on every row, so cancelling in onStop ends it
					// between rows.
					for (int i = 0; (i < count) && (!isCancelled()); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
						{
							continue;
						}
						String url = item.url;
						boolean isCurrentItem = item.isSameAs(currentItem);
						if (activity.cacheService.hasEntry(url))
						{
							CacheItem cacheItem = activity.cacheService.getItem(url);
							if (cacheItem.downloaded)
							{
								// A kept item whose file is gone (or no longer kept) loses its kept flag
								if (!(keepCache && activity.isCachedFileAvailable(cacheItem.fileName)))
								{
									activity.cacheService.setKept(url, false);
									changed = true;
								}
							}
							else
							if (cacheItem.status == CacheItem.Status.DOWNLOADED)
							{
								// A DOWNLOADED entry becomes kept when caching is on and its file
								// exists; otherwise it falls back to NONE. For example, with
								// caching turned off a DOWNLOADED row becomes NONE even if its
								// file is still there.
								if (keepCache && activity.isCachedFileAvailable(cacheItem.fileName))
								{
									activity.cacheService.setKept(url, true);
								}
								else
								{
									activity.cacheService.setStatus(url, CacheItem.Status.NONE);
								}
								changed = true;
							}
							CacheItem.Status cacheStatus = cacheItem.status;
							// With auto download on, queued rows start downloading, but only when
							// the item can be cached and is not a live stream.
							if ((autoDownload) && (cacheStatus == CacheItem.Status.QUEUED))
							{
								if (item.isCacheable() && !item.contentType.isLiveStream())
								{
									activity.cacheService.download(item.url);
								}
							}
							else
							if (((cacheStatus == CacheItem.Status.PLAYING) || (cacheStatus == CacheItem.Status.STREAMING)) &&
								(!isCurrentPlaylist || !isCurrentItem))
							{
								activity.cacheService.setStatus(url, CacheItem.Status.STOPPED);
								changed = true;
							}
						}
						if (isCurrentPlaylist && isCurrentItem)
						{
							// Mirror the player state of the track that is currently loaded
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
								{
									activity.cacheService.setStatus(url, CacheItem.Status.STREAMING);
								}
								else
								{
									activity.cacheService.setStatus(url, CacheItem.Status.PLAYING);
								}
							}
							else
							{
								if (!activity.audioService.isPaused())
								{
									// A current track that is neither playing nor paused keeps its
									// cache status and does not count as a change.
									continue;
								}
								activity.cacheService.setStatus(url, CacheItem.Status.PAUSED);
							}
							changed = true;
						}
					}
				}
				else
				{
					// Without a bound service only the kept and downloaded flags are reconciled;
					// player statuses are left untouched.
					int count = activity.playlist.size();
					for (int i = 0; (i < count) && (!isCancelled()); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
						{
							continue;
						}
						String url = item.url;
						if (activity.cacheService.hasEntry(url))
						{
							CacheItem cacheItem = activity.cacheService.getItem(url);
							if (cacheItem.downloaded)
							{
								// A kept entry whose file is present with caching on needs no
								// change, so the row is skipped without setting changed.
								if (keepCache && activity.isCachedFileAvailable(cacheItem.fileName))
								{
									continue;
								}
								activity.cacheService.setKept(url, false);
							}
							else
							{
								// Entries that are not kept change only when their status is
								// DOWNLOADED.
								if (cacheItem.status != CacheItem.Status.DOWNLOADED)
								{
									continue;
								}
								if (keepCache && activity.isCachedFileAvailable(cacheItem.fileName))
								{
									activity.cacheService.setKept(url, true);
								}
								else
								{
									activity.cacheService.setStatus(url, CacheItem.Status.NONE);
								}
							}
							changed = true;
						}
					}
				}
			}

			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object changed)
		{
			// Runs on the UI thread. The list is redrawn only when the task was not cancelled,
			// something changed and the view still exists.
			if (!isCancelled() && ((Boolean)changed).booleanValue() && (activity.recyclerView != null))
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	private CacheSyncTask cacheTask;

	/**
	 * State for the track info dialog. onSaveInstanceState writes these fields and onCreate reads
	 * them back, so the dialog content survives recreation.
	 */
	boolean showingTrackInfo;
	AudioItem trackInfoItem;
	/**
	 * Holds the running info loader, so cancelling the progress dialog or destroying the activity
	 * can stop it.
	 */
	TrackInfoTask trackInfoTask;
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog, restored by a posted scrollTo in onPrepareDialog.
	 */
	int trackInfoScrollY;
	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	// URL of a live stream whose track info is not fetched again
	volatile String lastFailedUrl;
	/**
	 * When true, track 0 is played once both the service and the playlist are present;
	 * onServiceConnected and updateAdapter check and clear it.
	 */
	private boolean playFirstPending;
	private MenuItem refreshItem;
	/**
	 * Records a refresh animation request made before the options menu existed;
	 * onCreateOptionsMenu starts the animation once refreshItem is set.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the refresh menu item is kept or removed.
	 */
	private boolean needRefresh;
	private boolean playlistExpandable;
	private boolean retainingInstance;
	private Playlist playlist;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * -1 means the share app id has not been looked up yet; onCreate fills it once.
	 */
	int shareAppId = -1;
	/**
	 * Mirrors the text last given to setTrackTitle and is compared against the no-track
	 * placeholder in several places.
	 */
	private String statusText;
	private TextView titleView;
	/**
	 * The sound type (1 ringtone, 2 notification, 3 alarm) and the track index of a ringtone
	 * request waiting for a permission; -1 means none. They carry the request across the
	 * permission dialogs and the system settings screen.
	 */
	private int pendingPermissionCode = -1;
	private int pendingPermissionArg = -1;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SourceType streamType = SourceType.STREAM;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareButtonVisible = true;

	/**
	 * Builds an empty playlist with the path, origin, modes and owner class, and puts it in the
	 * manager's static slot before the service is started. The resource arrays and the file name
	 * travel as extras. The reply arrives as PLAYLIST_EXPANDED or ERROR in
	 * PlaylistManagerReceiver.
	 */
	private void expandPlaylist()
	{
		Intent intent;
		intent = new Intent("com.mivorio.dev844351.app983815.Audio542443.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio542443_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio542443/playlist_983815_844351_542443";
		expander.origin = Playlist.Origin.AUTOMATIC;
		expander.playlistMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Playlist newPlaylist = expander.build();
		Audio542443_PlaylistManager.setCurrentPlaylist(newPlaylist);

		intent.putExtra("com.mivorio.dev844351.app983815.PlaylistManager.extra.FILES_RES_ID", R.array.Audio542443_track_files);
		intent.putExtra("com.mivorio.dev844351.app983815.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio542443_track_titles);
		intent.putExtra("com.mivorio.dev844351.app983815.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio542443_track_descriptions);
		intent.putExtra("com.mivorio.dev844351.app983815.PlaylistManager.extra.FILENAME", "Audio542443_playlist.json");
		intent.putExtra("com.mivorio.dev844351.app983815.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio542443_track_types);
		// Asks the manager to save after expanding, which is why the expanded handler does not
		// save.
		intent.putExtra("com.mivorio.dev844351.app983815.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		// Stopped again by the PLAYLIST_EXPANDED handler or by an ERROR_EXPANDING status.
		startRefreshAnimation();
	}

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must be set before onStart, which registers every receiver through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio542443_activity_title);

        ViewStub controlsViewStub = findViewById(R.id.music_controls);
        if (controlsViewStub != null)
        {
            controlsViewStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID, the inflated root keeps the id from its own layout.
            controlsViewStub.setInflatedId(View.NO_ID);
            if (controlsViewStub.inflate() == null) {
                // Hides the stub when inflation returns no view.
                controlsViewStub.setVisibility(View.GONE);
            }
        }

        // The buttons are cached in fields, which setControlsPlaying reuses and fills in if still
        // null.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button;
        button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

		// Not null-checked, so the layout must contain R.id.recycler.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (this.shareAppId == -1)
		{
			this.shareAppId = AppInfo.getShareAppId(this);
		}

        // isConfigChange is true when the saved state had the info dialog open or an info request
        // pending, and it then selects a zero maximum age for loading.
        boolean isConfigChange;
        if (savedInstanceState != null) {
            isConfigChange = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = isConfigChange;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) isConfigChange = true;

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the last title text, including the placeholder or an error message.
            if (statusText != null) setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            isConfigChange = false;
        }

		Intent intent = getIntent();
		if (intent != null)
		{
			// Track to play automatically, -1 for none. Whichever of onServiceConnected and
			// updateAdapter first sees both the service and the playlist consumes it.
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
		}
		playFirstPending = false;
		// When no manager job is running, the playlist source is chosen here. An expandable list
		// is loaded from its saved file through the manager. Any other list is built directly from
		// the resource arrays.
		if (Audio542443_PlaylistManager.isLoadingOrExpanding(this) == false)
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio542443_track_types, R.array.Audio542443_track_files);
			if (playlistExpandable)
			{
				needRefresh = true;
				// A fresh start passes DateUtils.DAY_IN_MILLIS, which is 86,400,000 ms. A
				// recreation with the info dialog open or pending passes 0.
				long maxAgeMillisecs = isConfigChange || showingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS;
				loadPlaylist(maxAgeMillisecs);
			}
			else
			{
				// The non-expandable list is built synchronously, so the adapter gets it at once
				// without a broadcast round trip.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio542443/playlist_983815_844351_542443";
				Playlist.PlaylistExpander tracksExpander = expander.addTracks(this, R.array.Audio542443_track_files, R.array.Audio542443_track_titles, R.array.Audio542443_track_descriptions, R.array.Audio542443_track_types);
				tracksExpander.origin = Playlist.Origin.AUTOMATIC;
				tracksExpander.playlistMode = getShuffleMode();
				tracksExpander.repeatMode = getRepeatMode();
				tracksExpander.ownerClassName = getClass().getName();
				playlist = tracksExpander.build();
				updateAdapter();
			}
		}
		else
		{
			// A job already running will deliver the playlist through its broadcast. Only a first
			// creation recomputes the flags, and the spinner is resumed while expanding.
			if (savedInstanceState == null)
			{
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio542443_track_types, R.array.Audio542443_track_files);
			}
			if (Audio542443_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		// Makes the hardware volume keys adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.showBanner(this, findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 tells applyColors to take the colors from the toolbar theme.
		applyColors(-1);
	}

	/**
	 * Both colors are replaced in applyColors, which onCreate calls before any icon update.
	 */
	private int activeColor = -0x20000001;
	private int inactiveColor = -0x20000001;
	/**
	 * A selectedColor of -1, which as an ARGB int is also opaque white, takes the active color
	 * from the toolbar theme's primary text color. The inactive color is the theme's secondary
	 * text color derived from it, or the active color when the attribute is missing. Playback
	 * buttons and texts get the active color, and the shuffle and repeat indicators start with the
	 * inactive color.
	 */
	private void applyColors(int selectedColor)
	{
		if (selectedColor == -1)
		{
			int resId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
			if (resId != 0)
			{
				activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, resId));
			}
		}
		else
		{
			activeColor = selectedColor;
		}

		inactiveColor = activeColor;
		int resId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
		if (resId != 0)
		{
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, resId), activeColor);
		}

		ImageView imageView = this.findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = this.findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = this.findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}
		textView = this.findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}
		imageView = this.findViewById(R.id.prev);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = this.findViewById(R.id.next);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = this.findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = this.findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = this.findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}
	}

	private int toolbarColor;

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int selectedColor)
	{
		// A swatch of -1 leaves the controls background unchanged; the colors are applied either
		// way.
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;
			LinearLayout layout = findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyColors(selectedColor);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		streamType = PodcastPreferences.getSourceType(this);
		// bindPending stops a second bindService while an earlier bind is still waiting for
		// onServiceConnected.
		if (serviceBound == false) {
			if (bindPending == false) {
				bindPending = true;
				Intent intent = new Intent("com.mivorio.dev844351.app983815.audio.action.START", null, this, AudioService.class);
				intent.putExtra("com.mivorio.dev844351.app983815.extra.PLAYER_TYPE", 0);
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
		if (cacheBound == false)
		{
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only when its field is null, and onStop
		// unregisters and clears it, so repeated starts never register it twice.
		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev844351.app983815.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev844351.app983815.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev844351.app983815.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev844351.app983815.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev844351.app983815.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev844351.app983815.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev844351.app983815.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
		}
		if (playlistReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev844351.app983815.Audio542443.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev844351.app983815.Audio542443.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev844351.app983815.Audio542443.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev844351.app983815.Audio542443.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev844351.app983815.Audio542443.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
		}

		// Shows the placeholder controls until the service connects and calls this again.
		refreshPlayerUi();
	}

	@Override
    protected void onRestart()
	{
		super.onRestart();
		// Only expandable lists are reloaded on restart. An EXPANDED status expands again, SAVED
		// loads the file with a one-day maximum age, and any other status does nothing.
		if (this.playlistExpandable)
		{
			AdManager.reset();
			PlaylistStatus status = Audio542443_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else
			if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
    protected void onPause()
	{
		super.onPause();
		// Stores the scroll position, player state and current index in the activity preferences
		// that updateAdapter reads back.
		savePlaylistState();
		retainingInstance = false;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.showBanner(this, findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		if (this.playlistExpandable)
		{
			// A save is skipped while the manager is saving or expanding; an expand already saves
			// when it finishes.
			if (Audio542443_PlaylistManager.isSavingOrExpanding(this) == false)
			{
				savePlaylist();
			}
		}
		if (cacheTask != null)
		{
			// Cancelling stops the sync loop between rows and prevents its onPostExecute redraw.
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound || bindPending)
		{
			// Also unbinds when only a bind is pending, because bindService was already called for
			// this connection.
			unbindService(audioConnection);
			this.serviceBound = false;
			this.bindPending = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// The cached title view and seek bar are dropped, so they are looked up again after the
		// next start.
		titleView = null;
		this.seekBar = null;
		stopRefreshAnimation();
	}

	private LocalBroadcastManager localBroadcastManager;

	@Override
	protected void onDestroy()
	{
		// Cancels a running info loader so its callback does not post into a destroyed activity.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// These keys must match the ones onCreate reads back.
		if (trackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastFailedUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is saved only while the info dialog is showing and its view exists.
		if ((showingTrackInfo) && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	private void savePlaylist()
	{
		Intent intent;
		// Puts the current playlist in the manager's static slot before starting the SAVE action,
		// which writes it to the same JSON file that loadPlaylist reads.
		intent = new Intent("com.mivorio.dev844351.app983815.Audio542443.PlaylistManager.action.SAVE", null, this, Audio542443_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev844351.app983815.PlaylistManager.extra.FILENAME", "Audio542443_playlist.json");
		Audio542443_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private int displayRotation = -1;

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
    }

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * serviceBound becomes true in onServiceConnected. bindPending is true between bindService and
	 * either connection or unbinding.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	private boolean bindPending = false;

	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceReference.get();

			serviceBound = true;
			refreshPlayerUi();

			if (audioService != null)
			{
				// A service already paused on this playlist gets the blinking time as soon as it
				// connects.
				if (isPlayingCurrentPlaylist())
				{
					if (audioService.getState() == AudioService.State.Paused)
					{
						if (blinkHandler != null)
						{
							blinkHandler.start();
						}
					}
				}
			}

			if ((playlist != null) && (audioService != null))
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no playlist, or an empty one, receives this activity's list from
				// its start, without restoring an earlier position.
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
				{
					audioService.setPlaylist(Audio542443.this.playlist);
					audioService.startPosition = 0;
					audioService.setRestorePosition(false);
				}
				else
				{
					// When both hold the same playlist, the activity adopts the service's object,
					// and the adapter is switched to it.
					if (playlist.isSamePlaylist(servicePlaylist) == true)
					{
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setRestorePosition(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				// A pending auto-play index wins over playFirstPending; both are cleared once
				// either has been handled.
				if (autoPlayIndex >= 0)
				{
					playTrack(autoPlayIndex);
					autoPlayIndex = -1;
					playFirstPending = false;
				}
				else
				{
					if (playFirstPending == true)
					{
						playTrack(0);
						playFirstPending = false;
					}
				}
			}
			// The icons are refreshed because the modes may fall back to the service's values.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist. It then scrolls to
	 * the stored list position and handles a pending auto-play.
	 */
	void updateAdapter()
	{
		if (recyclerView == null)
		{
			return;
		}
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio542443));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null)
		{
			int index = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}
		if ((playlist != null) && (audioService != null))
		{
			if (autoPlayIndex >= 0)
			{
				boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				// Auto-play starts only when the service is stopped, or paused on another
				// playlist. For example, a service paused on this same list keeps its track, and
				// the index is dropped.
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrent))
				{
					playTrack(autoPlayIndex);
				}
				autoPlayIndex = -1;
			}
			else
			{
				// Returns before the final reset when nothing is pending to play, so the flag is
				// left as it was.
				if (!playFirstPending)
				{
					return;
				}
				boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrent))
				{
					playTrack(0);
				}
			}
			playFirstPending = false;
		}
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions are ignored.
		if (position < 0) return;

		playTrack(position);
	}

	private void playTrack(int index)
	{
		if (playlist != null)
		{
			// The index is set on the playlist before the service gets it, so the list and the
			// service agree on the current track.
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null)
		{
			item = (AudioItem)adapter.getItem(index);
		}
		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setRestorePosition(false);
				// The play request goes through startService, so the service keeps running after
				// this activity unbinds.
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev844351.app983815.extra.TRACK_INDEX", index);
				startService(intent);
				// Clearing titleView makes refreshPlayerUi take the title from the service again.
				titleView = null;
				if (serviceBound == false)
				{
					this.bindPending = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					refreshPlayerUi();
				}
			}
		}
	}

	/**
	 * Named preferences for the shuffle and repeat modes, separate from the getPreferences file
	 * that holds the list position.
	 */
	private SharedPreferences getActivityPreferences()
	{
		return getSharedPreferences("com.mivorio.dev844351.app983815.AudioActivity", Context.MODE_PRIVATE);
	}

	private int autoPlayIndex = -1;

	// Shuffle and repeat helpers

	private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
	{
		SharedPreferences activityPreferences;
		SharedPreferences.Editor editor;

		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);

		activityPreferences = getActivityPreferences();
		if (activityPreferences != null)
		{
			editor = activityPreferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastText != null)
		{
			if (toastText.length() > 0)
			{
				showToast(toastText);
			}
		}
	}

	/**
	 * The activity's list is shuffled whenever SHUFFLE is chosen. The service's list is shuffled
	 * only when hasSameOrder reports that its order differs from the activity's list.
	 */
	private void setShuffleMode(Playlist.PlaylistMode mode, String toastText)
	{
		Playlist servicePlaylist;

		if (playlist != null)
		{
			playlist.playlistMode = mode;
			if (mode == Playlist.PlaylistMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.playlistMode = mode;
			if ((mode == Playlist.PlaylistMode.SHUFFLE) && (!(playlist != null ? servicePlaylist.hasSameOrder(playlist) : false)))
			{
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(mode);

		SharedPreferences activityPreferences = getActivityPreferences();
		if (activityPreferences != null)
		{
			SharedPreferences.Editor editor = activityPreferences.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastText != null)
		{
			if (toastText.length() > 0)
			{
				showToast(toastText);
			}
		}
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		// The stored preference wins; the playlist and the service are only fallbacks
		SharedPreferences activityPreferences = getActivityPreferences();

		// Enum.valueOf throws if the stored name matches no constant; with nothing stored the
		// default is OFF.
		Playlist.RepeatMode mode = activityPreferences != null ? Playlist.RepeatMode.valueOf(activityPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
		if (mode == null)
		{
			mode = playlist != null ? playlist.repeatMode : (audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF);
		}
		return mode;
	}

	private Playlist.PlaylistMode getShuffleMode()
	{
		// The stored preference wins; the playlist and the service are only fallbacks
		SharedPreferences activityPreferences = getActivityPreferences();
		// Enum.valueOf throws if the stored name matches no constant; with nothing stored the
		// default is SEQUENTIAL.
		Playlist.PlaylistMode mode = activityPreferences != null ? Playlist.PlaylistMode.valueOf(activityPreferences.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name())) : null;
		if (mode == null)
		{
			mode = playlist != null ? playlist.playlistMode : (audioService != null ? audioService.getPlaylistMode() : Playlist.PlaylistMode.SEQUENTIAL);
		}
		return mode;
	}

	/**
	 * Writes the first fully visible row, the player state and the current index with a
	 * synchronous commit. updateAdapter reads the "listIndex" key back to scroll the list.
	 */
	private void savePlaylistState()
	{
		if (layoutManager != null)
		{
			int index;
			index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION means no row is fully visible, so the top row is stored instead.
			if (index == RecyclerView.NO_POSITION) index = 0;

			SharedPreferences activityPreferences = getPreferences(Context.MODE_PRIVATE);
			if (activityPreferences != null)
			{
				SharedPreferences.Editor editor = activityPreferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);
					if (playlist != null)
					{
						// playlist.playerState must not be null here, because name() is called on it.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		// Common app bar options
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (this.shareButtonVisible)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// Refresh action
		if (needRefresh)
		{
			// refreshItem is kept for the animation helpers, and a request recorded before the
			// menu existed starts now.
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu entries that match the current modes each time the menu opens.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu submenu = item.getSubMenu();
			if (submenu != null)
			{
				Playlist.PlaylistMode shuffleMode = getShuffleMode();
				item = submenu.findItem((shuffleMode == Playlist.PlaylistMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu submenu = item.getSubMenu();
			if (submenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					default:
					case OFF:
					{
						break;
					}
					case ALL_TRACKS:
					{
						id = R.id.repeat_mode_all;
						break;
					}
					case ONE_TRACK:
					{
						id = R.id.repeat_mode_single;
						break;
					}
				}
				item = submenu.findItem(id);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		boolean consumed = false;

		switch (item.getItemId())
		{
			default:
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_all:
				// Repeat choices are applied and consumed only when a playlist exists.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					consumed = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					consumed = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					consumed = true;
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				consumed = true;
				break;
			case R.id.refresh:
				{
					// The scroll position is stored before the list is rebuilt by the expand.
					savePlaylistState();
					expandPlaylist();
				}
				consumed = true;
				break;
			case R.id.stop:
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				consumed = true;
				break;
			case R.id.share:
				// The share text is the service's now-playing text wrapped in
				// R.string.listening_to, followed by a space and the URL when the item has a
				// shareable one. Without a current service track, describeItem of the playlist's
				// current item is used. An empty result falls back to the app name.
				String msg = "";
				if ((audioService != null) && (audioService.hasCurrentTrack()))
				{
					String title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0) && (title.equals(getString(R.string.no_track)) == false))
					{
						msg = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && (currentItem.hasShareableUrl()))
					{
						if (msg.length() > 0)
						{
							msg += " ";
						}
						msg += currentItem.url;
					}
				}
				else
				if (this.playlist != null)
				{
					if (this.playlist.getCurrentIndex() != -1)
					{
						msg = describeItem(playlist.getCurrentItem());
					}
				}
				if (msg.length() == 0)
				{
					String appName = AppInfo.getShareAppName(this, shareAppId);
					msg = getString(R.string.listening_to, appName);
				}
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_TEXT, msg);
				startActivity(i);
				consumed = true;
				break;
        }
		return consumed || super.onOptionsItemSelected(item);
	}

	private boolean isPlayingCurrentPlaylist()
	{
		// Gate used throughout: true only with a bound service whose playlist is the same as this
		// activity's.
		return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	// Context menu installation

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// The group ids are 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info and 11-19
		// the cache and player actions. Every item id is the track position, which
		// onContextItemSelected reads back.
		if (playlist != null)
		{
			// An invalid position leaves the menu empty.
			if (playlist.isValidIndex(position))
			{
				AudioItem item = playlist.getItem(position);
				if (item != null)
				{
					menu.setHeaderTitle(item.title);
					menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
				}
				else
				{
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneEnabled)
				{
					// The ringtone entry is offered only on devices with a phone radio.
					if (isPhoneDevice())
					{
						menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
					}
				}
				if (notificationEnabled)
				{
					menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
				}
				if (alarmEnabled)
				{
					menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
				}
				if (shareMenuEnabled)
				{
					menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
				}
				if (item == null)
				{
					// Without an item only the header and the sound and share entries are offered.
					return;
				}
				// Cache actions apply to remote tracks that are not live streams; player actions to
				// the row that is the current track of the playlist the service plays.
				boolean current = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position);
				// Without a cache service the status counts as NONE, so no download entries appear
				// as in progress.
				CacheItem.Status cacheStatus = (cacheService != null) ? cacheService.getItem(item.url).status : CacheItem.Status.NONE;
				boolean downloading = (cacheStatus == CacheItem.Status.QUEUED) || (cacheStatus == CacheItem.Status.DOWNLOADING);
				boolean cached = (cacheService != null) && cacheService.hasFile(item.url);
				if (item.isCacheable() && !item.contentType.isLiveStream() && !cached && !downloading)
				{
					menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
					menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
				}
				if (downloading)
				{
					menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
				}
				// current can be true only when audioService is non-null, so these service calls
				// are reached only when a service is bound. Play appears on other rows or on a
				// current row that is not playing, pause on a playing current row, and stop on a
				// current row that is not stopped.
				if (!current || !audioService.isPlaying())
				{
					menu.add(14, position, Menu.NONE, R.string.audio_context_menu_play);
				}
				if (current && audioService.isPlaying())
				{
					menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
				}
				if (current && !audioService.isStopped())
				{
					menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
				}
				// Progress reset is offered when a service is bound and the row is current or a
				// cache service exists.
				if ((audioService != null) && (current || (cacheService != null)))
				{
					menu.add(18, position, Menu.NONE, R.string.audio_context_menu_delete_progress);
				}
				if (cached)
				{
					menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_cached);
				}
			}
		}
	}

	// Context menu handling

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		// An item id of -1 cannot come from this menu, since every item id is a track position, so
		// it goes to the superclass.
		if (itemId == -1)
		{
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// Stores the item and opens progress dialog 3; its onPrepareDialog starts loading the info
		// for trackInfoItem.
		if (groupId == 6)
		{
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null)
				{
					audioItem.contentType.isLiveStream();
					trackInfoItem = audioItem;
					showDialog(3);
				}
			}
			return true;
		}

		Intent intent = null;
		boolean changed = false;
		switch (groupId)
		{
			// With write-settings access, the request moves on to the storage permission check and
			// then sets the sound. Otherwise a dialog leads to the system settings screen, and
			// onActivityResult resumes the request.
			case 1:
			{
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
					{
						requestSetRingtone(1, itemId);
						break;
					}
					requestWriteSettings(1, itemId);
				}
				break;
			}
			case 2:
			{
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						requestSetRingtone(2, itemId);
						break;
					}
					requestWriteSettings(2, itemId);
				}
				break;
			}
			case 3:
			{
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						requestSetRingtone(3, itemId);
						break;
					}
					requestWriteSettings(3, itemId);
				}
				break;
			}
			case 4:
			{
				// Shares the selected row through describeItem, with the app name as the fallback
				// text.
				if (shareMenuEnabled)
				{
					if (this.playlist != null)
					{
						AudioItem audioItem = this.playlist.getItem(itemId);
						if (audioItem != null)
						{
							String msg = describeItem(audioItem);
							if (msg.length() == 0)
							{
								msg = getString(R.string.listening_to, AppInfo.getShareAppName(this, shareAppId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, msg);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null)
					{
						startActivity(intent);
					}
				}
				break;
			}
			case 11:
			{
				// Download the track, then play it
				if (this.playlist != null)
				{
					AudioItem audioItem = this.playlist.getItem(itemId);
					if ((audioItem != null) && audioItem.isCacheable() && !audioItem.contentType.isLiveStream())
					{
						// Each PendingIntent gets its own request code, because the platform
						// treats pending intents that differ only in extras as the same one.
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = this.playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.mivorio.dev844351.app983815.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev844351.app983815.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.mivorio.dev844351.app983815.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null)
						{
							playIntent.putExtra("com.mivorio.dev844351.app983815.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						// Besides the track index, the play intent carries the playlist id, the
						// manager's action prefix, the title and a pending load intent for the
						// saved playlist file.
						playIntent.putExtra("com.mivorio.dev844351.app983815.extra.PLAYLIST_MANAGER_PREFIX", Audio542443_PlaylistManager.getActionPrefix());
						if ((title != null) && !title.isEmpty())
						{
							playIntent.putExtra("com.mivorio.dev844351.app983815.extra.TITLE", title);
						}
						Intent loadIntent = Audio542443_PlaylistManager.createLoadIntent(this, "Audio542443_playlist.json");
						playIntent.putExtra("com.mivorio.dev844351.app983815.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playPendingIntent != null)
						{
							// A bound cache service is called directly. Otherwise the cache
							// service is started with the DOWNLOAD action and the same URL and
							// autoplay data as extras.
							if (cacheService != null)
							{
								cacheService.startDownload(audioItem.url, false, true, playPendingIntent);
							}
							else
							{
								Intent downloadIntent = new Intent("com.mivorio.dev844351.app983815.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev844351.app983815.extra.FROM_URI", audioItem.url);
								downloadIntent.putExtra("com.mivorio.dev844351.app983815.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev844351.app983815.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(downloadIntent);
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			case 12:
			{
				if (this.playlist != null)
				{
					AudioItem audioItem = this.playlist.getItem(itemId);
					if ((audioItem != null) && audioItem.isCacheable() && !audioItem.contentType.isLiveStream())
					{
						// A bound cache service downloads directly; otherwise a DOWNLOAD intent
						// with autoplay off is sent.
						if (cacheService != null)
						{
							cacheService.download(audioItem.url);
						}
						else
						{
							Intent downloadIntent = new Intent("com.mivorio.dev844351.app983815.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev844351.app983815.extra.FROM_URI", audioItem.url);
							downloadIntent.putExtra("com.mivorio.dev844351.app983815.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;
			}
			case 13:
			{
				// Cancelling needs the bound cache service; with no cache service bound nothing
				// happens.
				if ((this.playlist != null) && (cacheService != null))
				{
					AudioItem audioItem = this.playlist.getItem(itemId);
					if (audioItem != null)
					{
						cacheService.cancelDownload(audioItem.url);
					}
				}
				break;
			}
			case 14:
			{
				// Groups 14 and 15 both play the selected row.
				playTrack(itemId);
				break;
			}
			case 15:
			{
				playTrack(itemId);
				break;
			}
			case 16:
			{
				// The row must still be the current one when the item is chosen, because the
				// service may have moved to another track while the menu was open.
				if ((audioService != null) && (this.playlist != null) && this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
				{
					audioService.startPosition = 0;
					audioService.setRestorePosition(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			}
			case 17:
			{
				if ((audioService != null) && (this.playlist != null) && this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
				{
					audioService.startPosition = 0;
					audioService.setRestorePosition(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			}
			case 18:
			{
				// Rewind the track to its start
				if ((audioService != null) && (this.playlist != null))
				{
					// The seek happens only on the service's current track. Other rows just have
					// their stored progress, keyed by getTrackKey, reset in the cache service.
					if (this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
					{
						audioService.startPosition = 0;
						audioService.setRestorePosition(false);
						audioService.seekTo(0);
						if (cacheService != null)
						{
							cacheService.setProgress(this.playlist.getTrackKey(itemId), 0);
						}
						changed = true;
					}
					else if (cacheService != null)
					{
						cacheService.setProgress(this.playlist.getTrackKey(itemId), 0);
						changed = true;
					}
					if (changed)
					{
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case 19:
			{
				if (this.playlist != null)
				{
					AudioItem audioItem = this.playlist.getItem(itemId);
					if (audioItem != null)
					{
						// Deletes through the bound cache service, or else sends a DELETE intent
						// with the URL.
						if (cacheService != null)
						{
							cacheService.deleteCached(audioItem.url);
						}
						else
						{
							Intent deleteIntent = new Intent("com.mivorio.dev844351.app983815.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev844351.app983815.extra.FROM_URI", audioItem.url);
							startService(deleteIntent);
						}
					}
				}
				break;
			}
			default:
			{
				return super.onContextItemSelected(item);
			}
		}
		return true;
	}

	/**
	 * Records the request, then checks storage permission. A granted permission sets the sound at
	 * once and clears the record. Otherwise the system request uses the sound type 1, 2 or 3 as
	 * its request code, so onRequestPermissionsResult can map it back, with a rationale dialog
	 * shown first when the platform asks for one.
	 */
	private void requestSetRingtone(int type, int index)
	{
		pendingPermissionCode = type;
		pendingPermissionArg = index;

		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								default:
								case DialogInterface.BUTTON_NEUTRAL:
								{
									pendingPermissionCode = -1;
									pendingPermissionArg = -1;
									return;
								}
								case DialogInterface.BUTTON_NEGATIVE:
								{
									pendingPermissionCode = -1;
									pendingPermissionArg = -1;
									return;
								}
								case DialogInterface.BUTTON_POSITIVE:
								{
									// Uses the recorded code, which was set to the same type when
									// the dialog was opened.
									ActivityCompat.requestPermissions(Audio542443.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionCode);
									return;
								}
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							pendingPermissionCode = -1;
							pendingPermissionArg = -1;
						}
					}
				);
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}
		else
		{
			switch (type)
			{
				default:
				{
					break;
				}
				case 1:
				{
					setAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2:
				{
					setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3:
				{
					setAsSound(index, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			pendingPermissionCode = -1;
			pendingPermissionArg = -1;
		}
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share one listener, which tells them apart by the which argument.
		android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create();
		dialog.show();
	}

	@Override
	public void onRequestPermissionsResult(int code, String[] permissions, int[] grantResults)
	{
		// Codes 1 to 3 match the sound types used as request codes. A denial or an empty result
		// array sets nothing, and the pending request is cleared in every case.
		switch (code)
		{
			case 1:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsSound(pendingPermissionArg, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsSound(pendingPermissionArg, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsSound(pendingPermissionArg, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(code, permissions, grantResults);
				break;
			}
		}
		pendingPermissionCode = -1;
		pendingPermissionArg = -1;
	}

	/**
	 * The positive button opens the system write-settings screen for this package with request
	 * code 50 and keeps the pending request for onActivityResult. Any other button or a cancel
	 * clears it.
	 */
	private void requestWriteSettings(int type, int index)
	{
		this.pendingPermissionCode = type;
		this.pendingPermissionArg = index;
		showPermissionDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						default:
						case DialogInterface.BUTTON_NEUTRAL:
						{
							Audio542443.this.pendingPermissionCode = -1;
							Audio542443.this.pendingPermissionArg = -1;
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE:
						{
							Audio542443.this.pendingPermissionCode = -1;
							Audio542443.this.pendingPermissionArg = -1;
							break;
						}
						case DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev844351.app983815"));
							startActivityForResult(intent, GET_SYSTEM_SETTINGS_PERMISSION);
							break;
						}
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					Audio542443.this.pendingPermissionCode = -1;
					Audio542443.this.pendingPermissionArg = -1;
				}
			}
		);
	}

	private static final int GET_SYSTEM_SETTINGS_PERMISSION = 50;

	private boolean canWriteSettings()
	{
		// Before API 23 the write-settings permission is granted at install, so no runtime check
		// is needed.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
		{
			return true;
		}
		return Settings.System.canWrite(this);
	}

	/**
	 * May be called off the main thread, so the UI work is posted to the main handler. The task
	 * and item are cleared first, so a later onSaveInstanceState no longer records a pending
	 * request. The posted step closes progress dialog 3, fills the fields and shows info dialog 2
	 * from the top.
	 */
	void showTrackInfo(final AudioItem item, final DownloadResult result)
	{
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null)
		{
			handler.post(
				new Runnable()
				{
					@Override
					public final void run()
					{
						removeDialog(3);
						setTrackInfo(item, result);
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(2);
					}
				}
			);
		}
	}

	private void setTrackInfo(AudioItem item, DownloadResult result)
	{
		// DownloadResult.empty() is compared by reference. With a real result, the title gets the
		// current song after a blank line, and a block of status, listener and bitrate lines
		// follows. Without one, only the item's title is used.
		if ((result != null) && (result != DownloadResult.empty()))
		{
			String lineEnd = System.getProperty("line.separator");
			if (result.getCurrentSong().length() > 0)
			{
				trackTitle = item.title + lineEnd + lineEnd + result.getCurrentSong();
			}
			else
			{
				trackTitle = item.title;
			}
			trackShoutcast = new StringBuilder()
					.append(getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineEnd)
					.append(getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(lineEnd)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners))).append(lineEnd)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners))).append(lineEnd)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate))).toString();
		}
		else
		{
			trackTitle = item.title;
			trackShoutcast = "";
		}
		// Artist, album and year are always cleared, so onPrepareDialog hides those sections after
		// a fresh load.
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = item.description;
	}

	private boolean hasNewTrackInfo(String url)
	{
		// False for a null URL or for the URL that last failed, so that stream shows plain info
		// without another fetch.
		return (url != null) && (!url.equals(lastFailedUrl));
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		ProgressDialog progressDialog;
		Dialog dialog;

		switch (id)
		{
			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
			case 2:
			{
				// Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
				// dialog's views.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener()
								{
									@Override
									public final void onClick(DialogInterface dialog, int whichButton)
									{
										showingTrackInfo = false;
									}
								}
						)
						.setOnCancelListener(
								new DialogInterface.OnCancelListener()
								{
									@Override
									public final void onCancel(DialogInterface dialog)
									{
										showingTrackInfo = false;
									}
								}
						).create();
				break;
			}
			case 3:
			{
				progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							// Cancelling the progress dialog only has an effect while a loader is
							// running; it then drops the task and item and removes the dialog.
							if (trackInfoTask != null)
							{
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								trackInfoItem = null;
								removeDialog(3);
							}
						}
					}
				);
				break;
			}
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		AudioItem item;
		switch (id)
		{
			default:
			{
				return;
			}
			case 2:
			{
				// Each section's heading, divider and text are shown together when its text is
				// non-empty and hidden together otherwise. The same pattern repeats for artist,
				// album, year, Shoutcast data and description.
				if (showingTrackInfo)
				{
					if (trackInfoView != null)
					{
						TextView titleText = trackInfoView.findViewById(R.id.title_text);
						if (titleText != null)
						{
							if ((trackTitle != null) && (trackTitle.length() > 0))
							{
								titleText.setText(trackTitle);
							}
							else
							{
								// An empty or missing title shows a fixed placeholder.
								titleText.setText(getString(R.string.track_has_no_title));
							}
						}

						View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
						View artistDivider = trackInfoView.findViewById(R.id.artist_line);
						TextView artistText = trackInfoView.findViewById(R.id.artist_text);
						if ((trackArtist != null) && (trackArtist.length() > 0))
						{
							if (artistHeading != null)
							{
								artistHeading.setVisibility(View.VISIBLE);
							}
							if (artistDivider != null)
							{
								artistDivider.setVisibility(View.VISIBLE);
							}
							if (artistText != null)
							{
								artistText.setText(trackArtist);
								artistText.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (artistHeading != null)
							{
								artistHeading.setVisibility(View.GONE);
							}
							if (artistDivider != null)
							{
								artistDivider.setVisibility(View.GONE);
							}
							if (artistText != null)
							{
								artistText.setVisibility(View.GONE);
							}
						}

						View albumHeading = trackInfoView.findViewById(R.id.album_heading);
						View albumDivider = trackInfoView.findViewById(R.id.album_line);
						TextView albumText = trackInfoView.findViewById(R.id.album_text);
						if ((trackAlbum != null) && (trackAlbum.length() > 0))
						{
							if (albumHeading != null)
							{
								albumHeading.setVisibility(View.VISIBLE);
							}
							if (albumDivider != null)
							{
								albumDivider.setVisibility(View.VISIBLE);
							}
							if (albumText != null)
							{
								albumText.setText(trackAlbum);
								albumText.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (albumHeading != null)
							{
								albumHeading.setVisibility(View.GONE);
							}
							if (albumDivider != null)
							{
								albumDivider.setVisibility(View.GONE);
							}
							if (albumText != null)
							{
								albumText.setVisibility(View.GONE);
							}
						}

						View yearHeading = trackInfoView.findViewById(R.id.year_heading);
						View yearDivider = trackInfoView.findViewById(R.id.year_line);
						TextView yearText = trackInfoView.findViewById(R.id.year_text);
						if ((trackYear != null) && (trackYear.length() > 0))
						{
							if (yearHeading != null)
							{
								yearHeading.setVisibility(View.VISIBLE);
							}
							if (yearDivider != null)
							{
								yearDivider.setVisibility(View.VISIBLE);
							}
							if (yearText != null)
							{
								yearText.setText(trackYear);
								yearText.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (yearHeading != null)
							{
								yearHeading.setVisibility(View.GONE);
							}
							if (yearDivider != null)
							{
								yearDivider.setVisibility(View.GONE);
							}
							if (yearText != null)
							{
								yearText.setVisibility(View.GONE);
							}
						}

						View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
						View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
						TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
						if ((trackShoutcast != null) && (trackShoutcast.length() > 0))
						{
							if (shoutcastHeading != null)
							{
								shoutcastHeading.setVisibility(View.VISIBLE);
							}
							if (shoutcastDivider != null)
							{
								shoutcastDivider.setVisibility(View.VISIBLE);
							}
							if (shoutcastText != null)
							{
								shoutcastText.setText(trackShoutcast);
								shoutcastText.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (shoutcastHeading != null)
							{
								shoutcastHeading.setVisibility(View.GONE);
							}
							if (shoutcastDivider != null)
							{
								shoutcastDivider.setVisibility(View.GONE);
							}
							if (shoutcastText != null)
							{
								shoutcastText.setVisibility(View.GONE);
							}
						}

						View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
						View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
						final TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
						if ((trackDescription != null) && (trackDescription.length() > 0))
						{
							if (descriptionHeading != null)
							{
								descriptionHeading.setVisibility(View.VISIBLE);
							}
							if (descriptionDivider != null)
							{
								descriptionDivider.setVisibility(View.VISIBLE);
							}
							if (descriptionText != null)
							{
								descriptionText.setText(trackDescription);
								descriptionText.setVisibility(View.VISIBLE);
								final ScrollView view = trackInfoView.findViewById(R.id.scrollview);
								if (view != null)
								{
									// The scroll is posted so it runs after the dialog lays out
									// its text; it happens only when a description is shown.
									view.post(
											new Runnable()
											{
												@Override
												public final void run()
												{
													view.scrollTo(0, trackInfoScrollY);
												}
											}
									);
								}
							}
						}
						else
						{
							if (descriptionHeading != null)
							{
								descriptionHeading.setVisibility(View.GONE);
							}
							if (descriptionDivider != null)
							{
								descriptionDivider.setVisibility(View.GONE);
							}
							if (descriptionText != null)
							{
								descriptionText.setVisibility(View.GONE);
							}
						}
					}
				}
				return;
			}
			case 3:
			{
				item = trackInfoItem;
				if (item != null)
				{
					// A live stream fetches its metadata with Downloader unless its URL is the one
					// that last failed; in that case the info is shown at once with an empty
					// result.
					if (item.contentType.isLiveStream() == true)
					{
						if (hasNewTrackInfo(item.url))
						{
							SecondaryTrackLoadCallback callback = new SecondaryTrackLoadCallback(this, item);
							Downloader task = new Downloader(callback);
							trackInfoTask = task;
							task.execute(new String[] { item.url });
							return;
						}
						showTrackInfo(item, DownloadResult.empty());
						return;
					}
					SecondaryTrackInfoCallback callback = new SecondaryTrackInfoCallback(this, item);
					if (item.isAsset() == true)
					{
						AssetInfoTask task = new AssetInfoTask(callback);
						trackInfoTask = task;
						try
						{
							String filePath = item.url;
							String folderPath = playlist.assetFolder;
							// The asset path is the playlist's asset folder joined with the item
							// URL, or the URL alone when the folder is null or empty. For example,
							// folder "audio" and URL "a.mp3" give "audio/a.mp3".
							String relPath = ((folderPath != null) && (!"".equals(folderPath)) ? folderPath + "/" + filePath : filePath);
							task.execute(new AssetFileDescriptor[]{ getAssets().openFd(relPath) });
							return;
						}
						catch (IOException e)
						{
							// A missing asset clears the request and posts the fallback for the
							// item instead of leaving the progress dialog open.
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null)
							{
								handler.post(new SecondaryTrackInfoFallback(this, item));
							}
							return;
						}
					}
					// Any other item is read as a file by FileInfoTask using its URL.
					FileInfoTask task = new FileInfoTask(callback);
					trackInfoTask = task;
					task.execute(new String[] { item.url });
					return;
				}
				// With no item stored, an error task is posted.
				if (handler != null)
				{
					handler.post(new SecondaryTrackInfoErrorTask(this));
				}
				return;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// After the settings screen, a granted permission resumes the recorded request through
		// requestSetRingtone, which checks storage permission next; otherwise the record is
		// cleared.
		if (requestCode == GET_SYSTEM_SETTINGS_PERMISSION)
		{
			if (canWriteSettings())
			{
				if ((pendingPermissionCode != -1) && (pendingPermissionArg != -1))
				{
					requestSetRingtone(pendingPermissionCode, pendingPermissionArg);
				}
			}
			else
			{
				pendingPermissionCode = -1;
				pendingPermissionArg = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean isPhoneDevice()
	{
		TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// A missing telephony manager counts as a phone device.
		return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private void setAsSound(int index, int ringtoneType)
	{
		// Requires mounted external storage, a playlist and a valid row. Live streams are refused,
		// and so are ringtones on devices without a phone radio. The item, the asset folder and
		// the sound type go to SetRingtoneService, whose results arrive at SetRingtoneReceiver.
		String state = Environment.getExternalStorageState();
		AudioItem item = null;
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (this.playlist != null)
			{
				if (playlist.isValidIndex(index))
				{
					item = playlist.getItem(index);
				}
				if (item != null)
				{
					if (item.contentType.isLiveStream() == true)
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					// A ringtone is refused on devices without a phone radio.
					if ((isPhoneDevice() == false) && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev844351.app983815.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev844351.app983815.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
					intent.putExtra("com.mivorio.dev844351.app983815.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private String getRingtoneTypeName(int type)
	{
		// Throws for any value other than the three RingtoneManager types; every caller passes one
		// of them.
		switch (type)
		{
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + type);
			}
			case RingtoneManager.TYPE_RINGTONE:
			{
				return getString(R.string.ringtone);
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				return getString(R.string.notification_sound);
			}
			case RingtoneManager.TYPE_ALARM:
			{
				return getString(R.string.alarm_sound);
			}
		}
	}

	/**
	 * Builds "title (album, artist, year)" from the non-empty tags and appends the URL when the
	 * item has a shareable one. For example, title "Song", artist "Band" and year "1999" with no
	 * album give "Song (Band, 1999)". Without a title the URL alone is used, and any non-empty
	 * result is wrapped in R.string.listening_to.
	 */
	private String describeItem(AudioItem item)
	{
		String msg = "";
		if (item != null)
		{
			String strPart = item.title;
			if ((strPart != null) && (strPart.length() > 0))
			{
				String albumTag = item.album;
				String artistTag = item.artist;
				String yearTag = item.year;
				boolean hasAlbumTag = (albumTag != null) && (albumTag.length() > 0);
				boolean hasArtistTag = (artistTag != null) && (artistTag.length() > 0);
				boolean hasYearTag = (yearTag != null) && (yearTag.length() > 0);
				if (hasAlbumTag || hasArtistTag || hasYearTag)
				{
					strPart += " (";
					if (hasAlbumTag)
					{
						strPart += albumTag;
						if (hasArtistTag)
						{
							strPart += ", ";
							strPart += artistTag;
						}
						if (hasYearTag)
						{
							strPart += ", ";
							strPart += yearTag;
						}
					}
					else
					if (hasArtistTag)
					{
						strPart += artistTag;
						if (hasYearTag)
						{
							strPart += ", ";
							strPart += yearTag;
						}
					}
					else
					{
						if (hasYearTag)
						{
							strPart += yearTag;
						}
					}
					strPart += ")";
				}
				if (item.hasShareableUrl())
				{
					if (strPart.length() > 0) strPart += " ";
					strPart += item.url;
				}
			}
			else
			{
				strPart = item.url;
			}
			if ((strPart != null) && (strPart.length() > 0))
			{
				msg = strPart;
			}
		}

		if (msg.length() > 0)
		{
			msg = getString(R.string.listening_to, msg);
		}

		return msg;
	}

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// Play gives the service this playlist and asks it to start at the playlist's
					// current index, or 0 without a playlist.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev844351.app983815.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev844351.app983815.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			}
			else
			if (id == R.id.pause)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else
			if (id == R.id.stop)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else
			if (id == R.id.prev)
			{
				// Previous and next go to the service only when it plays this playlist. Otherwise
				// they only move the list's own current index and redraw the rows.
				if (isPlayingCurrentPlaylist())
				{
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else
			if (id == R.id.next)
			{
				if (isPlayingCurrentPlaylist())
				{
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else
				{
					if (playlist != null)
					{
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else
			if (id == R.id.indicator_shuffle)
			{
				Playlist.PlaylistMode mode = getShuffleMode();
				if (mode == Playlist.PlaylistMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else
			if (id == R.id.indicator_repeat)
			{
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at
				// each step.
				Playlist.RepeatMode mode = getRepeatMode();
				String toastText;
				switch (mode)
				{
					default:
					{
						break;
					}
					case ONE_TRACK:
					{
						mode = Playlist.RepeatMode.ALL_TRACKS;
						toastText = getString(R.string.repeating_all_songs);
						setRepeatMode(mode, toastText);
						break;
					}
					case ALL_TRACKS:
					{
						mode = Playlist.RepeatMode.OFF;
						toastText = getString(R.string.repeat_is_off);
						setRepeatMode(mode, toastText);
						break;
					}
					case OFF:
					{
						mode = Playlist.RepeatMode.ONE_TRACK;
						toastText = getString(R.string.repeating_current_song);
						setRepeatMode(mode, toastText);
						break;
					}
				}
			}
		}
	}

	void startRefreshAnimation()
	{
		// Without the menu item the request is recorded in startProgressWhenReady, and
		// onCreateOptionsMenu starts the animation later.
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
		}
		startProgressWhenReady = false;
	}

	void refreshPlayerUi()
	{
		boolean playing;

		// The seek bar is always looked up again, because onStop sets the field to null.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// With this playlist in the service, the bar is enabled and filled from the service,
			// and a position or duration of -1 shows "0:00". Otherwise everything resets to the
			// placeholder state and the rows are redrawn.
			if ((audioService != null) && (isPlayingCurrentPlaylist()))
			{
				seekBar.setEnabled(true);
				if (audioService.hasCurrentTrack() == true)
				{
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only when no title view is cached, no
					// text is recorded or the placeholder is shown, so a title already shown is
					// kept.
					if ((titleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track))))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1)
					{
						setTotalTime(TimeFormat.format(duration));
					}
					else
					{
						setTotalTime("0:00");
					}

					if (audioService.isPlaying())
					{
						// progressUpdater then reposts itself every second while the service keeps
						// playing.
						seekBar.postDelayed(this.progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener()
					{
						@Override
						public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
						{
							if (fromUser)
							{
								if (audioService != null)
								{
									if (isPlayingCurrentPlaylist())
									{
										// The service seeks only while it plays this playlist, but
										// the time label follows the drag either way.
										audioService.seekTo(progress);
									}
									setCurrentTime(TimeFormat.format(progress));
								}
							}
						}

						@Override
						public final void onStartTrackingTouch(SeekBar seekBar)
						{}

						@Override
						public final void onStopTrackingTouch(SeekBar seekBar)
						{}
					}
				);
				playing = audioService.isPlaying();
				setControlsPlaying(playing);
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				setControlsPlaying(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void loadPlaylist(long maxAgeMillisecs)
	{
		Intent intent;
		// Starts a LOAD on the saved JSON file with the given maximum age; the answer is
		// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		intent = new Intent("com.mivorio.dev844351.app983815.Audio542443.PlaylistManager.action.LOAD", null, this, Audio542443_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev844351.app983815.PlaylistManager.extra.FILENAME", "Audio542443_playlist.json");
		intent.putExtra("com.mivorio.dev844351.app983815.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	private void setControlsPlaying(boolean playing)
	{
		// A playing service counts only when it plays this playlist, so another list's playback
		// still shows the play button here.
		boolean thisIsPlaying = playing && isPlayingCurrentPlaylist();
		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (thisIsPlaying)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (thisIsPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateShuffleIcon(Playlist.PlaylistMode mode)
	{
		ImageButton button = findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			// SHUFFLE keeps the current drawable and only tints it with the active color; every
			// other mode resets the drawable and tints it inactive.
			switch (mode)
			{
				case SEQUENTIAL:
				{
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE:
				{
					button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default:
				{
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			// ONE_TRACK switches to the repeat-one drawable. ALL_TRACKS uses the plain drawable
			// with the active tint, and OFF or any other value uses it with the inactive tint.
			switch (mode)
			{
				default:
				{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case OFF:
				{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS:
				{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK:
				{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	private void showToast(String title)
	{
		if ((title != null) && (title.length() > 0))
		{
			// A single Toast is reused, so quick taps replace the text instead of queueing several
			// toasts.
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(title);
				toast.show();
			}
		}
	}
	private Toast toast = null;

	/**
	 * The view is cached on first use and is never cleared in onStop.
	 */
	private void setTotalTime(String time)
	{
		if (totalTimeView == null)
		{
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(time);
		}
	}

	private void setCurrentTime(String time)
	{
		if (currentTimeView == null)
		{
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}

	private void setTrackTitle(String title)
	{
		// statusText is recorded even when no title view can be found, so later placeholder checks
		// still see the text.
		statusText = title;
		if (titleView == null)
		{
			titleView = findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(title);
		}
	}

	void stopBlink()
	{
		// The blink is stopped only when the time view is cached, and the view is left visible
		// afterwards.
		if (blinkHandler != null)
		{
			if (currentTimeView != null)
			{
				blinkHandler.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	private boolean isCachedFileAvailable(String fileName)
	{
		// Called from CacheSyncTask's worker thread; a null or empty file name counts as not
		// available.
		return (cacheService != null) && (fileName != null) && (fileName.length() > 0) && new File(cacheService.getFilePath(fileName)).exists();
	}

	// Hands the given playlist to the service, keeping the service's current track and state
	private void attachPlaylist(Playlist newPlaylist)
	{
		// When the service's list differs from the activity's current one and is not the same
		// playlist as the new one, the service keeps its list. When it is the same playlist, the
		// service's current track is located in the new list by item and then by URL. For example,
		// a track current at index 3 that now sits at index 5 makes 5 the new current index. The
		// player state is copied, and the new list goes to the service.
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.ensureInitialized();
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOfUrl(currentItem.url);
							}
						}
						else
						{
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Flips the current-time view between visible and invisible on each tick; the paused state
	 * starts it and stopBlink ends it.
	 */
	private BlinkController blinkHandler = new BlinkController(
			new Runnable()
			{
				@Override
				public final void run()
				{
					if (currentTimeView != null)
					{
						if (blinkOn)
						{
							currentTimeView.setVisibility(View.VISIBLE);
						}
						else
						{
							currentTimeView.setVisibility(View.INVISIBLE);
						}
						blinkOn = !blinkOn;
					}
				}
			}
	);
	private boolean blinkOn = false;

	/**
	 * Created when the activity is constructed on the main thread, so runnables posted from loader
	 * callbacks run on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Updates the bar and the time label from the service and reposts itself after 1000 ms only
	 * while the service is playing. A position of -1 is passed to the bar, which clamps progress
	 * to its range.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int pos = audioService.getCurrentPosition();
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormat.format(pos));
					}
					else
					{
						seekBar.setProgress(pos);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying() == true)
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

}
