/*
 * The list arrives only through local broadcasts: onCreate registers for three
 * Audio586684_PlaylistManager actions and starts a load request naming just the file, a not-loaded
 * answer makes expandPlaylist hand the manager a base playlist and request an expand, and the
 * other two answers read getLastPlaylist into refreshList. A track-info lookup shares pendingItem
 * and pendingTask between onContextItemSelected, onPrepareDialog and the callback classes, and
 * clearPendingLookup ends it.
 */
package com.mivorio.dev844351.app983815;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * Lists this screen's playlist, which its own manager loads from its file, or, when there is none
 * or it is stale, expands from the track arrays (fetching the podcast feed) and saves. A row's
 * context menu shows the track's info: the wait dialog (3) runs the lookup, and its callback
 * classes close it and show the info dialog (2), or a toast when there is nothing to look up.
 */
public class Audio586684 extends MivorioActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Named both in the load request and in the expand request that saves, so a saved list is
	 * found by the next load.
	 */
	private static final String PLAYLIST_FILE = "Audio586684_playlist.json";
	private static final String EXTRA_PREFIX = "com.mivorio.dev844351.app983815.PlaylistManager.extra.";
	static final int TRACK_INFO_DIALOG_ID = 2;
	static final int TRACK_INFO_WAIT_DIALOG_ID = 3;
	private static final int CONTEXT_MENU_CATEGORY_TRACK_INFO = 6;
	private static final MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	// The info dialog's fields, set by showTrackInfo and the callback classes
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Set true only once a lookup's fields are filled; OK or cancel on the info dialog sets it
	 * false, and onPrepareDialog fills the views only while it is true.
	 */
	boolean showingTrackInfo;
	/** The stream whose status could not be read last; it is not asked again. */
	volatile String lastFailedUrl;

	/**
	 * Bound to the main thread's looper when the activity is built, so runnables posted from
	 * onPrepareDialog run after it returns.
	 */
	private final Handler handler = new Handler();
	/**
	 * The running lookup, kept so the wait dialog's cancel and onDestroy can stop it; null once
	 * clearPendingLookup runs.
	 */
	private TrackInfoTask pendingTask;
	private AudioItem pendingItem;
	/**
	 * Stays null until the manager's first loaded or expanded broadcast, so the menu code checks
	 * it before use.
	 */
	private Playlist playlist;
	private RecyclerView recyclerView;
	/**
	 * Null until onCreateDialog inflates the info dialog's layout; updateTrackInfoViews and
	 * prepareTrackDialog do nothing before that.
	 */
	private View trackInfoView;
	private BroadcastReceiver playlistManagerReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio586684_activity_title);
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));

		IntentFilter filter = new IntentFilter(Audio586684_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
		filter.addAction(Audio586684_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(Audio586684_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		playlistManagerReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Only the not-loaded action expands; a loaded or an expanded broadcast both take
				// getLastPlaylist.
				if (intent.getAction().endsWith(".PLAYLIST_NOT_LOADED")) {
					expandPlaylist();
				} else {
					playlist = Audio586684_PlaylistManager.getLastPlaylist();
					refreshList();
				}
			}
		};
		// Registered before the load request starts, so an answer cannot be broadcast while no
		// receiver listens.
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistManagerReceiver, filter);
		// With no age given, the manager takes a saved list older than a day as stale, so the
		// feed is expanded again.
		Intent intent = new Intent(Audio586684_PlaylistManager.getActionPrefix() + "action.LOAD", null, this, Audio586684_PlaylistManager.class);
		intent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILE);
		startService(intent);
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistManagerReceiver);
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		super.onDestroy();
	}

	/** The manager expands the base playlist it holds with the track arrays, then saves it. */
	private void expandPlaylist() {
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Audio586684/playlist_983815_844351_586684";
		// Done before startService, so the base playlist is already in the manager when the expand
		// request is handled.
		Audio586684_PlaylistManager.setLastPlaylist(builder.build());
		Intent intent = new Intent(Audio586684_PlaylistManager.getActionPrefix() + "action.EXPAND", null, this, Audio586684_PlaylistManager.class);
		// Resource ids of the four track arrays travel in the intent, not the arrays themselves.
		intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.Audio586684_track_files);
		intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.Audio586684_track_titles);
		intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.Audio586684_track_descriptions);
		intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.Audio586684_track_types);
		intent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILE);
		intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
		startService(intent);
	}

	private void refreshList() {
		if (recyclerView.getAdapter() == null) {
			// The adapter is made once, with this screen as click and context-menu listener; later
			// broadcasts only hand it the new playlist.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio542430));
		} else {
			((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
		}
	}

	/** Rows are not played here; their context menu offers the track info. */
	@Override
	public void onItemClick(int index) {
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Without a playlist or an item at that position no entry and no header are added.
		AudioItem item = playlist != null ? playlist.getItem(position) : null;
		if (item != null) {
			menu.setHeaderTitle(item.title);
			// The entry's group is the track-info category and its item id is the row position,
			// both read back when it is selected.
			menu.add(CONTEXT_MENU_CATEGORY_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
		}
	}

	/** The wait dialog's onPrepareDialog starts the lookup for pendingItem. */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// Other groups, or a selection made while no playlist is held, go to the superclass.
		if (menuItem.getGroupId() != CONTEXT_MENU_CATEGORY_TRACK_INFO || playlist == null) {
			return super.onContextItemSelected(menuItem);
		}
		pendingItem = playlist.getItem(menuItem.getItemId());
		if (pendingItem != null) {
			// Each showDialog calls onPrepareDialog, even when the dialog already exists, so this
			// starts a new lookup.
			showDialog(TRACK_INFO_WAIT_DIALOG_ID);
		}
		return true;
	}

	/**
	 * Called by Audio586684_TrackDownloadCallback on the main thread, possibly from within
	 * onPrepareDialog; the dialog switch is posted, so the wait dialog is shown before it is
	 * removed. An empty result shows only the item's title and description.
	 */
	void showTrackInfo(final AudioItem item, final DownloadResult result) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(TRACK_INFO_WAIT_DIALOG_ID);
				clearPendingLookup();
				trackInfoTitle = item.title;
				trackInfoShoutcast = "";
				// The check is by reference: only the exact object from empty() counts as empty,
				// and a null result also skips the stream section.
				if (result != null && result != DownloadResult.empty()) {
					String newLine = System.getProperty("line.separator");
					if (result.getCurrentSong().length() > 0) {
						trackInfoTitle = item.title + newLine + newLine + result.getCurrentSong();
					}
					// Example: status 1 reads online and status 0 offline; then come current and
					// unique listeners, peak, maximum and bitrate, one per line.
					trackInfoShoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine
							+ getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newLine
							+ getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine
							+ getString(R.string.metadata_max_listeners, result.maxListeners) + newLine
							+ getString(R.string.metadata_bitrate, result.bitrate);
				}
				// Streams carry no tags, so these three are blanked and their sections hidden.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				updateTrackInfoViews();
				// Must come before showDialog: the first time there is no view for
				// updateTrackInfoViews, so onPrepareDialog fills the new dialog only because this
				// is true.
				showingTrackInfo = true;
				prepareTrackDialog();
				showDialog(TRACK_INFO_DIALOG_ID);
			}
		});
	}

	/** The lookup is over. */
	void clearPendingLookup() {
		// Dropping both fields means a Back or onDestroy finds no task to cancel, and a wait
		// dialog shown without a new choice ends in the error toast.
		pendingTask = null;
		pendingItem = null;
	}

	/** Fills the info dialog, if it exists yet, from the fields; empty sections are hidden. */
	void updateTrackInfoViews() {
		if (trackInfoView == null) {
			return;
		}
		TextView titleView = trackInfoView.findViewById(R.id.title_text);
		titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
		showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
		showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
		showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
		showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
		showSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
	}

	private void showSection(int headingId, int lineId, int textId, String value) {
		// Example: album "" or null hides heading, line and text; "Blue" shows all three.
		int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
		trackInfoView.findViewById(headingId).setVisibility(visibility);
		trackInfoView.findViewById(lineId).setVisibility(visibility);
		TextView textView = trackInfoView.findViewById(textId);
		textView.setText(value);
		textView.setVisibility(visibility);
	}

	/** The info dialog is kept between tracks; each track's info starts at its top. */
	void prepareTrackDialog() {
		if (trackInfoView != null) {
			trackInfoView.findViewById(R.id.scrollview).scrollTo(0, 0);
		}
	}

	/** A stream is looked up unless it is the one that failed last. */
	private boolean isNewTrackInfo(String url) {
		// Example: with lastFailedUrl equal to url A, a lookup of A gives false and the item is
		// shown without a download; a null url also gives false.
		return url != null && !url.equals(lastFailedUrl);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == TRACK_INFO_DIALOG_ID) {
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
		} else if (id == TRACK_INFO_WAIT_DIALOG_ID) {
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Back cancels the running lookup and removes the dialog.
					if (pendingTask != null) {
						pendingTask.cancel(true);
					}
					// removeDialog discards the wait dialog, so the next showDialog creates a
					// fresh one and a recreated screen does not restore it.
					clearPendingLookup();
					removeDialog(TRACK_INFO_WAIT_DIALOG_ID);
				}
			});
			return progressDialog;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Showing the wait dialog starts the lookup: a live stream's status through Downloader, an
	 * asset's or file's tags through AssetInfoTask or FileInfoTask. A wait dialog with no item,
	 * as one restored after the screen was recreated, ends in the error toast.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == TRACK_INFO_DIALOG_ID) {
			if (showingTrackInfo) {
				updateTrackInfoViews();
			}
			return;
		}
		if (id != TRACK_INFO_WAIT_DIALOG_ID) {
			return;
		}
		// Held in a local because the asset branch clears pendingItem before posting the fallback
		// with the item.
		final AudioItem item = pendingItem;
		if (item == null) {
			// Posted, so the wait dialog is removed only after this preparation has finished.
			handler.post(new TrackInfoErrorRunnable(this));
		} else if (item.contentType.isLiveStream()) {
			if (isNewTrackInfo(item.url)) {
				Downloader task = new Downloader(new Audio586684_TrackDownloadCallback(this, item));
				// Stored before execute so Back or onDestroy can cancel this download.
				pendingTask = task;
				task.execute(new String[] { item.url });
			} else {
				// A stream that failed last time is shown without a download; showTrackInfo posts
				// its work, so the wait dialog still closes after this method returns.
				showTrackInfo(item, DownloadResult.empty());
			}
		} else if (item.isAsset()) {
			String folder = playlist.assetFolder;
			try {
				// folder "Audio586684" and url "a.wav" give "Audio586684/a.wav"
				AssetFileDescriptor afd = getAssets().openFd(folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url);
				AssetInfoTask task = new AssetInfoTask(new Audio586684_TrackInfoCallback(this, item));
				pendingTask = task;
				task.execute(new AssetFileDescriptor[] { afd });
			} catch (IOException e) {
				e.printStackTrace();
				// No task runs on this path, so the lookup is cleared before the fallback is
				// posted.
				clearPendingLookup();
				handler.post(new Audio586684_TrackInfoFallback(this, item));
			}
		} else {
			// An item that is neither live nor an asset has its url read by FileInfoTask.
			FileInfoTask task = new FileInfoTask(new Audio586684_TrackInfoCallback(this, item));
			pendingTask = task;
			task.execute(new String[] { item.url });
		}
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio586684_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
}
