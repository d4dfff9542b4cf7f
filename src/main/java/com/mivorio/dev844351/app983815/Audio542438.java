/*
 * Shows a list of audio tracks and a play/pause/previous/next/shuffle/repeat control bar, and
 * drives playback through a bound AudioService while AudioCacheService tracks downloads and
 * progress. onCreate builds a fixed list in place, or for an expandable list asks
 * Audio542438_PlaylistManager to load or expand one; results come back as local broadcasts that
 * replace the playlist field and hand it to the service. onStart binds both services and registers
 * three local receivers, and onStop saves an expandable list, cancels the cache sync task, unbinds
 * and unregisters in turn. Each row's context menu offers track info in managed dialogs, setting a
 * ringtone, notification or alarm sound after write-settings and storage permission, sharing, and
 * cache download or delete. Shuffle and repeat modes are persisted in a private preferences file
 * and read back whenever a list is built or loaded.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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
 * Implements View.OnClickListener for the control bar buttons, and the adapter's row click and row
 * context menu callbacks, which arrive in onItemClick and onCreateItemContextMenu with the row
 * position.
 */
public class Audio542438
    extends MivorioActivity
        implements
            View.OnClickListener,
            PlaylistAdapter.ItemClickListener,
            PlaylistAdapter.ContextMenuListener {

    /**
     * Created once by showToast and reused, so a new mode message replaces the text of the toast
     * already shown instead of queueing another toast.
     */
    private Toast toast = null;
    /**
     * Set only from a toolbar swatch with a real colour; used as the music control bar background.
     */
    private int toolbarColor;
    /**
     * Tint for active controls and text; replaced by applyColors from the toolbar theme or the
     * toolbar swatch.
     */
    private int normalColor = 0xdfffffff;
    /**
     * Tint for inactive shuffle and repeat indicators; equals normalColor unless the toolbar theme
     * yields a secondary text colour.
     */
    private int accentColor = 0xdfffffff;
    private CacheStatusSource cacheStatusSource;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * True when the track resources need expansion by Audio542438_PlaylistManager; it selects the
     * load, expand and save paths in onCreate, onRestart and onStop and is kept in the saved state
     * bundle.
     */
    private boolean playlistExpandable;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so every instance of this activity shares one checker.
     */
    private static MivorioActivity.ParentChecker parentChecker = new ParentChecker();

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio542438_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Holds the latest CacheSyncTask started by startCacheSync so onStop can cancel it.
     */
    private CacheSyncTask syncTask;

    /**
     * True while the track info dialog is open; the OK button and cancel listener clear it, and it
     * is saved so a recreated activity shows the dialog again.
     */
    boolean showingTrackInfo;
    /**
     * The track info strings below feed onPrepareDialog; they are filled by startTrackInfo or the
     * file and asset info listener, and saved and restored with the instance state.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The inflated track info layout, kept so onPrepareDialog can fill it and onSaveInstanceState
     * can read its scroll offset.
     */
    private View trackInfoView;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult; the
     * permission request codes are the context menu group ids instead.
     */
    private static final int REQUEST_CODE_SETTINGS_PERMISSION = 50;

    private static boolean enabled = true;

    private AudioService audioService;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected and onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set before each bindService call so onStart does not bind twice while a connection is
     * pending; onStop unbinds when either flag is set because bindService was already called.
     */
    private boolean bindingInProgress = false;
    /**
     * These flags gate the matching context menu entries and their handlers; the share flag is
     * separate from showShareAction, which controls the toolbar share item.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * -1 means not looked up yet; onCreate fills it from AppInfo, and it selects the name used in
     * the fallback share text.
     */
    int shareAppId = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private SourceType sourceType = SourceType.STREAM;
    /**
     * Stays -1 when the default display is unavailable.
     */
    private int rotation = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must exist before onStart registers the receivers and onStop unregisters them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio542438_activity_title);

        ViewStub musicControls = findViewById(R.id.music_controls);
        if (musicControls != null) {
            // The stub is swapped for the music_controls layout; its buttons are looked up by id
            // right after inflation.
            musicControls.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID, the inflated root keeps the id from its own layout.
            // onToolbarSwatchReady later finds it by R.id.music_controls as a LinearLayout, once
            // the stub has been replaced.
            musicControls.setInflatedId(View.NO_ID);
            View controls = musicControls.inflate();

            // With no inflated view, the stub is hidden so the layout shows no empty control area.
            if (controls == null) musicControls.setVisibility(View.GONE);
        }

        // Ensure that the play/pause and other button click listeners are hooked up
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // The layout must contain R.id.recycler; setHasFixedSize is used because the row count,
        // not the list size, changes with the playlist.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // Use a LinearLayoutManager with default vertical orientation
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up once per instance; a retained value other than -1 is kept.
        if (shareAppId == -1) shareAppId = AppInfo.getShareAppId(this);

        // True while the track info dialog is shown or its data is still being fetched
        boolean trackInfoPending;

        // Every key read here is written by onSaveInstanceState under the same name.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending item means a track info fetch was under way, so the list is
            // loaded with a zero age limit just as when the dialog is shown.
            if (pendingItem != null) trackInfoPending = true;

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored text is shown again before the service connects so the title bar is not
            // blank.
            statusText = savedInstanceState.getString("StatusText");
            // setTrackTitle also stores the text in statusText, which later decides whether the
            // title may be overwritten.
            if (statusText != null) setTrackTitle(statusText);

            // refreshPending is a spinner request made before the options menu existed;
            // refreshNeeded decides whether the refresh item stays in the menu.
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent startIntent = getIntent();
        if (startIntent != null) {
            // -1 means no autoplay; the value is consumed either by refreshList or by
            // onServiceConnected, whichever sees the service with a playlist first.
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
        }

        // Cleared here, so the resume-from-start branches in refreshList and onServiceConnected
        // stay idle unless something sets it later.
        resumeFromStart = false;

        // When the playlist service is already loading or expanding, no new request is sent; its
        // broadcast will deliver the list to PlaylistManagerReceiver.
        if (!Audio542438_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio542438_track_types,
                    R.array.Audio542438_track_files
            );

            if (playlistExpandable) {
                // Keeps the refresh item in the options menu so the user can expand the list
                // again.
                refreshNeeded = true;
                // Load the saved expanded playlist; accept one up to a day old
                // unless track info is being shown
                loadPlaylist(
                    (!showingTrackInfo && !trackInfoPending)
                        ? (24L * 60L * 60L * 1000L)
                        : 0L
                );
            } else {
                // Just build a playlist right here
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same path is used by expandPlaylist, so lists built here and by expansion
                // share one location.
                expander.path = "Audio542438/playlist_983815_844351_542438";
                Playlist.PlaylistExpander tracks = expander.addTracks(
                    this,
                    R.array.Audio542438_track_files,
                    R.array.Audio542438_track_titles,
                    R.array.Audio542438_track_descriptions,
                    R.array.Audio542438_track_types
                );
                tracks.origin = Playlist.Origin.AUTOMATIC;
                // Modes come from the preferences file, so a rebuilt list keeps the user's last
                // shuffle and repeat choice.
                tracks.playlistMode = getPlaylistMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();

                // A fixed list is ready at once, so refreshList can attach the adapter now rather
                // than waiting for a broadcast.
                playlist = tracks.build();

                refreshList();
            }
        } else {
            // Without saved state the flags are derived from the resources; with saved state the
            // restored values stand.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio542438_track_types, R.array.Audio542438_track_files);
            }

            // Only an expansion shows the spinner; a load in progress does not.
            if (Audio542438_PlaylistManager.isExpanding(this)) {
                showRefreshIndicator();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showBanner(this, findViewById(R.id.contentAdLayout));

        WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        if (display != null) rotation = display.getRotation();

        // Tints the controls from the toolbar theme until onToolbarSwatchReady supplies swatch
        // colours.
        applyColors(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // -1 means no swatch colour, so the control bar keeps its layout background.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) musicControls.setBackgroundColor(toolbarColor);
        }
        applyColors(foregroundColor);
    }

    /**
     * A colour of -1 takes the primary text colour of the toolbar theme; any other value is used
     * as is. The accent then comes from the theme's secondary text colour, with normalColor as the
     * fallback argument, and stays equal to normalColor when the theme attribute resolves to 0.
     * Shuffle and repeat get the accent here; updateShuffleIcon and updateRepeatIcon later switch
     * them to normalColor when a mode is active.
     */
    private void applyColors(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                normalColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else normalColor = color;

        accentColor = normalColor;

        int themeResId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResId), normalColor);
        }

        ImageView playButton = findViewById(R.id.play);
        if (playButton != null) playButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) trackTitle.setTextColor(normalColor);

        TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null) currentTime.setTextColor(normalColor);

        ImageView prevButton = findViewById(R.id.prev);
        if (prevButton != null) prevButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);

        ImageView nextButton = findViewById(R.id.next);
        if (nextButton != null) nextButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null) totalTime.setTextColor(normalColor);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Re-read on each start so a change made in another screen takes effect on return.
        sourceType = PodcastPreferences.getSourceType(this);

        // Bind to the audio service if not currently bound
        if (!serviceBound && !bindingInProgress) {
            bindingInProgress = true;

            // The START action and PLAYER_TYPE 0 go with the bind intent; BIND_AUTO_CREATE creates
            // the service if it isn't running.
            final Intent serviceIntent = new Intent("com.mivorio.dev844351.app983815.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev844351.app983815.extra.PLAYER_TYPE", 0);

            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // cacheBound is set in the cache connection callback, so two starts in quick succession
        // can each call bindService here.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Listen for any important broadcasts (disconnect receivers in onStop)
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev844351.app983815.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev844351.app983815.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev844351.app983815.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev844351.app983815.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev844351.app983815.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev844351.app983815.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev844351.app983815.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev844351.app983815.Audio542438.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev844351.app983815.Audio542438.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev844351.app983815.Audio542438.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev844351.app983815.Audio542438.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev844351.app983815.Audio542438.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Runs before the service connects, so this first pass shows the stopped state;
        // onServiceConnected refreshes again once audioService is set.
        refreshPlayerUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are refreshed on restart: an EXPANDED status triggers a new
        // expansion, SAVED reloads the saved list with the one-day limit, and any other status
        // does nothing.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio542438_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED)
                loadPlaylist(24L * 60L * 60L * 1000L);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private boolean retainingInstance = false;

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the scroll position, player state and current index each time the activity leaves
        // the foreground; refreshList reads the scroll position back.
        savePosition();

        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showBanner(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist if it's a dynamic one
        if (playlistExpandable && !Audio542438_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Shutdown the sync task
        if (syncTask != null) {
            // cancel(true) also interrupts the background loop, which checks isCancelled between
            // items, and onPostExecute does not run for a cancelled task.
            syncTask.cancel(true);
            syncTask = null;
        }

        // Disconnect the audio client from the service
        if (serviceBound || bindingInProgress) {
            // unbindService is called even when the connection never completed, because
            // bindService was already called for it.
            unbindService(serviceConnection);
            serviceBound = false;
            bindingInProgress = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Cancel any receivers

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these views makes setTrackTitle and refreshPlayerUi look them up again after
        // the next start.
        titleView = null;
        seekBar = null;
        // Also clears refreshPending, so a spinner request does not carry over to the next start.
        hideRefreshIndicator();
    }

    @Override
    protected void onDestroy() {
        // Cancels a running track info fetch so its callback does not post dialog work for a
        // destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    int trackInfoScrollY;
    AudioItem pendingItem;
    TrackInfoTask infoTask;
    volatile String lastFailedUrl;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A pending item is saved so the fetch can start again after recreation.
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        // Kept across recreation so isNewTrack keeps skipping the same live stream URL.
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is saved only while the dialog is open; otherwise onCreate restores
        // the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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

        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    ////////////////////////////////////////////////////////////////////////////
    ////
    //// Main/service communication
    ////
    ////////////////////////////////////////////////////////////////////////////

    private boolean isPlayingThisList() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Sends an EXPAND request to the playlist service along with the resource ids of the track
     * arrays and the file name to save to. SAVE_AFTER_EXPANDING asks the service to save the
     * result, which onStop relies on by skipping its own save while expanding. The result comes
     * back as a PLAYLIST_EXPANDED broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev844351.app983815.Audio542438.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio542438_PlaylistManager.class
        );

        // The expander gets no tracks here; it only carries path, modes and owner to the playlist
        // service as its current playlist before the expansion runs.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio542438/playlist_983815_844351_542438";
        expander.origin = Playlist.Origin.AUTOMATIC;
        expander.playlistMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio542438_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev844351.app983815.PlaylistManager.extra.FILES_RES_ID", R.array.Audio542438_track_files);
        intent.putExtra("com.mivorio.dev844351.app983815.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio542438_track_titles);
        intent.putExtra("com.mivorio.dev844351.app983815.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio542438_track_descriptions);
        intent.putExtra("com.mivorio.dev844351.app983815.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio542438_track_types);
        intent.putExtra("com.mivorio.dev844351.app983815.PlaylistManager.extra.FILENAME", "Audio542438_playlist.json");
        intent.putExtra("com.mivorio.dev844351.app983815.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Shows the spinner now if the menu exists, or records a pending request for
        // onCreateOptionsMenu.
        showRefreshIndicator();
    }

    ////////////////////////////////////////////////////////////////////////////
    ////
    //// RecyclerView-related functionality
    ////
    ////////////////////////////////////////////////////////////////////////////

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;

    /**
     * Creates the adapter on first call and afterwards only swaps its playlist, then scrolls to
     * the row saved by savePosition. Autoplay only runs here when the service is already bound;
     * otherwise onServiceConnected handles it.
     */
    void refreshList() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            // Specify an adapter
            RecyclerView.Adapter adapter = new PlaylistAdapter(
                    this,
                    this, // item click listener
                    this, // context menu listener
                    playlist,
                    R.layout.audio_list_row_audio542438
            );
            recyclerView.setAdapter(adapter);
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        // Uses the activity's own preferences, not the named file from getPrefs; "listIndex"
        // defaults to row 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int firstVisiblePosition = prefs.getInt("listIndex", 0);

            // Scroll back to the saved list position
            if (layoutManager != null)
                layoutManager.scrollToPosition(firstVisiblePosition);
        }

        if (playlist != null && audioService != null) {
            // Autoplay starts the requested track when the service is stopped, or paused on another
            // list, so a track that is playing is never interrupted. The request is consumed even
            // when it doesn't start anything.
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (
                    audioService.isStopped() ||
                        (audioService.isPaused() && !sameList)
                ) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                // Without an autoplay request and without resumeFromStart, the method ends here
                // and leaves both flags as they are.
                if (!resumeFromStart) return;

                // For example, a service paused on a different list starts row 0 of this one,
                // while a service paused on this list is left paused.
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (
                    audioService.isStopped() ||
                        (audioService.isPaused() && !sameList)
                ) {
                    playTrack(0);
                }
            }

            resumeFromStart = false;
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    ////
    //// PlaylistAdapter.ItemClickListener
    ////
    ////////////////////////////////////////////////////////////////////////////

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) return;

        playTrack(position);
    }

    /**
     * Sets the local current index first so the row highlight moves even when nothing plays. The
     * item comes from the adapter; with no item or no bound service, nothing is sent. Otherwise
     * the service gets this list with start position 0 and restore off, so the track plays from
     * its start, and the play action carries TRACK_INDEX.
     */
    private void playTrack(int index) {
        if (playlist != null) playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setRestorePosition(false);

            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev844351.app983815.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing titleView lets refreshPlayerUi overwrite the title with the service's
            // now-playing text.
            titleView = null;
            // When unbound, the play intent is also used to bind; onServiceConnected then
            // refreshes the player UI.
            if (!serviceBound) {
                bindingInProgress = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    ////
    //// Settings management
    ////
    ////////////////////////////////////////////////////////////////////////////

    private SharedPreferences getPrefs() {
        // A named file separate from getPreferences; it holds the REPEAT_MODE and PLAYLIST_MODE
        // keys read by getRepeatMode and getPlaylistMode.
        return getSharedPreferences("com.mivorio.dev844351.app983815.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the local list, updates the icon, and persists the enum
     * name so getRepeatMode returns it. A null or empty message shows no toast, which the options
     * menu path uses.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the stored name is on disk before the toast
                // appears.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
    }

    /**
     * Shuffles the local list when switching to SHUFFLE. The service's list is shuffled too,
     * unless hasSameOrder reports it already has the local order, as when both are the same list.
     * The mode is then persisted and the icon updated.
     */
    private void setPlaylistMode(Playlist.PlaylistMode playlistMode, String toastMessage) {
        if (playlist != null) {
            playlist.playlistMode = playlistMode;
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE) playlist.shuffle();
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = playlistMode;
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
                servicePlaylist.shuffle();
        }

        updateShuffleIcon(playlistMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
    }

    /**
     * Reads the stored enum name with OFF as default; Enum.valueOf throws for a stored string that
     * is not a constant name, and setRepeatMode only ever stores name() values.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        // The fallback order is the local list, then the service, then OFF.
        if (mode == null) {
            if (playlist != null) mode = playlist.repeatMode;
            else if (audioService != null) mode = audioService.getRepeatMode();
            else mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Same pattern as getRepeatMode, with SEQUENTIAL as the default and the PLAYLIST_MODE key.
     */
    private Playlist.PlaylistMode getPlaylistMode() {
        Playlist.PlaylistMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) mode = playlist.playlistMode;
            else if (audioService != null) mode = audioService.getPlaylistMode();
            else mode = Playlist.PlaylistMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Stores the first completely visible row, or 0 when none is fully visible (NO_POSITION, -1),
     * as happens with an empty list. The player state and current index are added only when a
     * playlist exists.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    edit.commit();
                }
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    ////
    //// Options Menu
    ////
    ////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // The options menu layout supplies share, refresh, stop, shuffle and repeat items; the
        // code below adjusts them.
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When shown, share is forced into the toolbar with its icon; otherwise the item is
        // removed.
        if (showShareAction) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for lists that can be expanded again. refreshMenuItem is
        // captured so show/hideRefreshIndicator can swap its action view, and a spinner requested
        // before the menu existed is applied now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) showRefreshIndicator();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Passes false as the third argument of the base class's three-argument overload.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Checks the submenu entries from the stored modes each time the menu opens, so the checks
        // follow changes made with the control bar buttons.
        final MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            final SubMenu subMenu = shuffleMenu.getSubMenu();
            if (subMenu != null) {
                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                int shuffleItemId = (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                final MenuItem item = subMenu.findItem(shuffleItemId);
                if (item != null) item.setChecked(true);
            }
        }

        final MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            final SubMenu subMenu = repeatMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Starts at the off entry, so OFF and any other mode check it.
                int repeatItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                final MenuItem item = subMenu.findItem(repeatItemId);
                if (item != null) item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Cases that leave this false fall through to the base class.
        boolean processed = false;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                processed = true;
                break;
            case R.id.share:
                String trackText = "";

                // Share text, in order of preference: the service's current title plus its URL
                // when hasShareableUrl() allows it; then the local current item; then the theme name.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title.
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track)))
                        trackText = getString(R.string.listening_to, trackTitle);

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUrl()) {
                        if (trackText.length() > 0) trackText = trackText + " ";
                        trackText = trackText + currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a service track, the local current item is formatted by
                    // buildShareText, which already wraps it in the listening_to string.
                    trackText = buildShareText(playlist.getCurrentItem());
                }

                // For example, with no service and no current index, the text is listening_to
                // formatted with the share app's name.
                if (trackText.length() == 0)
                    trackText = getString(R.string.listening_to, AppInfo.getShareAppName(this, shareAppId));

                final Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, trackText);
                startActivity(sendIntent);

                processed = true;
                break;
            case R.id.goto_current_track:
                // This item only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            case R.id.repeat_mode_off:
                // Repeat entries count as handled only when a playlist exists; otherwise they go
                // to the base class.
                if (playlist != null) {
                    processed = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    processed = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    processed = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            // The shuffle entries change the mode even without a playlist, and their selection is
            // still passed on to the base class.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;
            case R.id.refresh:
                // The scroll position is saved first so refreshList can restore it when the
                // expanded list arrives.
                savePosition();
                expandPlaylist();

                processed = true;
                break;
            default:
                break;
        }

        return processed || super.onOptionsItemSelected(item);
    }

    ////////////////////////////////////////////////////////////////////////////
    ////
    //// Context Menu
    ////
    ////////////////////////////////////////////////////////////////////////////

    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_START_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY = 14;
    private static final int CONTEXT_MENU_GROUP_RESUME = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_RESET_PROGRESS = 18;
    private static final int CONTEXT_MENU_GROUP_REMOVE_CACHE = 19;

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) return;

        final AudioItem item = playlist.getItem(position);

        if (item != null) {
            menu.setHeaderTitle(item.title);

            menu.add(
                    CONTEXT_MENU_GROUP_TRACK_INFO,
                    position,
                    Menu.NONE,
                    R.string.audio_context_menu_track_info
            );
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasPhoneService()) {
            menu.add(
                CONTEXT_MENU_GROUP_RINGTONE,
                position,
                Menu.NONE,
                R.string.audio_context_menu_ringtone
            );
        }

        if (notificationEnabled) {
            menu.add(
                CONTEXT_MENU_GROUP_NOTIFICATION,
                position,
                Menu.NONE,
                R.string.audio_context_menu_notification_sound
            );
        }

        if (alarmEnabled) {
            menu.add(
                CONTEXT_MENU_GROUP_ALARM,
                position,
                Menu.NONE,
                R.string.audio_context_menu_alarm_sound
            );
        }

        if (shareEnabled) {
            menu.add(
                CONTEXT_MENU_GROUP_SHARE,
                position,
                Menu.NONE,
                R.string.audio_context_menu_share
            );
        }

        if (item == null) return;

        // Cache actions apply to remote tracks that aren't live streams; player actions to the
        // row that is the current track of the playlist the service plays.
        boolean current = isPlayingThisList() && playlist.isCurrentIndex(position);
        // With no cache service every item counts as NONE, so no cancel entry is offered.
        CacheItem.Status cacheStatus = audioCacheService != null ? audioCacheService.getItem(item.url).status : CacheItem.Status.NONE;
        boolean downloading = cacheStatus == CacheItem.Status.QUEUED || cacheStatus == CacheItem.Status.DOWNLOADING;
        boolean cached = audioCacheService != null && audioCacheService.hasFile(item.url);
        if (item.isCacheable() && !item.contentType.isLiveStream() && !cached && !downloading) {
            menu.add(CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
            menu.add(CONTEXT_MENU_GROUP_START_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_download);
        }
        if (downloading)
            menu.add(CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
        // current is true only when isPlayingThisList found a bound service, so audioService is
        // dereferenced here only when it is not null.
        if (!current || !audioService.isPlaying())
            menu.add(CONTEXT_MENU_GROUP_PLAY, position, Menu.NONE, R.string.audio_context_menu_play);
        if (current && audioService.isPlaying())
            menu.add(CONTEXT_MENU_GROUP_PAUSE, position, Menu.NONE, R.string.audio_context_menu_pause);
        if (current && !audioService.isStopped())
            menu.add(CONTEXT_MENU_GROUP_STOP, position, Menu.NONE, R.string.audio_context_menu_stop);
        // Reset progress needs the service, and either this row is the current track or the cache
        // service is bound to clear stored progress.
        if (audioService != null && (current || audioCacheService != null))
            menu.add(CONTEXT_MENU_GROUP_RESET_PROGRESS, position, Menu.NONE, R.string.audio_context_menu_delete_progress);
        if (cached)
            menu.add(CONTEXT_MENU_GROUP_REMOVE_CACHE, position, Menu.NONE, R.string.audio_context_menu_delete_cached);
    }

    @Override
    @SuppressWarnings("deprecation")
    public boolean onContextItemSelected(MenuItem mi) {
        // The item id carries the row position set in onCreateItemContextMenu; -1 marks an item
        // not added there.
        int position = mi.getItemId();
        if (position == -1) return super.onContextItemSelected(mi);

        switch (mi.getGroupId()) {
            case CONTEXT_MENU_GROUP_RINGTONE:
                // When system settings can already be written, the flow goes straight to the
                // storage permission; otherwise the write-settings screen comes first and
                // onActivityResult continues from there.
                if (ringtoneEnabled) {
                    if (canWriteSettings())
                        requestStoragePermission(CONTEXT_MENU_GROUP_RINGTONE, position);
                    else requestWriteSettings(CONTEXT_MENU_GROUP_RINGTONE, position);
                }
                break;
            case CONTEXT_MENU_GROUP_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings())
                        requestStoragePermission(CONTEXT_MENU_GROUP_NOTIFICATION, position);
                    else requestWriteSettings(CONTEXT_MENU_GROUP_NOTIFICATION, position);
                }
                break;
            case CONTEXT_MENU_GROUP_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings())
                        requestStoragePermission(CONTEXT_MENU_GROUP_ALARM, position);
                    else requestWriteSettings(CONTEXT_MENU_GROUP_ALARM, position);
                }
                break;
            case CONTEXT_MENU_GROUP_SHARE:
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        final AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            // An item with no title and no URL gives empty text, which falls back
                            // to the share app's name.
                            String trackText = buildShareText(item);
                            if (trackText.length() == 0) {
                                trackText = getString(R.string.listening_to, AppInfo.getShareAppName(this, shareAppId));
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, trackText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null) startActivity(sendIntent);
                }
                break;
            case CONTEXT_MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        item.contentType.isLiveStream();
                        // The item is stored before showDialog because onPrepareDialog reads
                        // pendingItem to start the fetch.
                        pendingItem = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isCacheable() && !item.contentType.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next(). Intents
                        // that differ only in extras would otherwise resolve to the same
                        // PendingIntent and overwrite each other.
                        int requestCode = RequestCodes.next();

                        final Playlist thisList = playlist;
                        final String trackTitle = item.title;

                        final Intent itemIntent = new Intent(
                                "com.mivorio.dev844351.app983815.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class
                        );

                        // The play intent names the row, player type 0, the playlist id and the
                        // playlist service prefix, so the audio service can find the list when the
                        // download completes.
                        itemIntent.putExtra("com.mivorio.dev844351.app983815.extra.TRACK_INDEX", position);
                        itemIntent.putExtra("com.mivorio.dev844351.app983815.extra.PLAYER_TYPE", 0);
                        if (thisList != null) itemIntent.putExtra("com.mivorio.dev844351.app983815.extra.PLAYLIST_ID", thisList.id);
                        itemIntent.putExtra("com.mivorio.dev844351.app983815.extra.PLAYLIST_MANAGER_PREFIX", Audio542438_PlaylistManager.getActionPrefix());

                        if (trackTitle != null && !trackTitle.isEmpty())
                            itemIntent.putExtra("com.mivorio.dev844351.app983815.extra.TITLE", trackTitle);

                        final Intent loadIntent = Audio542438_PlaylistManager.createLoadIntent(this, "Audio542438_playlist.json");
                        // The load intent, which reads the saved playlist file, is wrapped in its
                        // own PendingIntent with a fresh request code and passed along as an
                        // extra.
                        itemIntent.putExtra("com.mivorio.dev844351.app983815.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(
                                this,
                                requestCode,
                                itemIntent,
                                0
                        );

                        if (pendingIntent != null) {
                            // The load intent reads the saved list, which only expandable lists
                            // otherwise have, so the list is saved before the download starts.
                            savePlaylist();

                            if (audioCacheService != null) {
                                // The PendingIntent is handed to the cache service to fire when
                                // the download completes; the other two arguments are passed as
                                // false and true.
                                audioCacheService.startDownload(item.url, false, true, pendingIntent);
                            } else {
                                // Start the service now
                                Intent intent = new Intent(
                                        "com.mivorio.dev844351.app983815.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );

                                intent.putExtra("com.mivorio.dev844351.app983815.extra.FROM_URI", item.url);
                                // AUTOPLAY with the PendingIntent asks the cache service, started
                                // by intent because it is not bound, to start playback after the
                                // download.
                                intent.putExtra("com.mivorio.dev844351.app983815.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev844351.app983815.extra.AUTOPLAY_INTENT", pendingIntent);

                                startService(intent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_START_DOWNLOAD:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isCacheable() && !item.contentType.isLiveStream()) {
                        if (audioCacheService != null) {
                            // A plain download, without the autoplay intent.
                            audioCacheService.download(item.url);
                        } else {
                            // Start the service now
                            Intent intent = new Intent(
                                    "com.mivorio.dev844351.app983815.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                            );

                            // Set the file item to download
                            intent.putExtra("com.mivorio.dev844351.app983815.extra.FROM_URI", item.url);
                            intent.putExtra("com.mivorio.dev844351.app983815.extra.AUTOPLAY", false);

                            startService(intent);
                        }
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(position);
                    // Requires the bound cache service; without it the entry does nothing.
                    if (item != null) audioCacheService.cancelDownload(item.url);
                }
                break;
            case CONTEXT_MENU_GROUP_PLAY:
                playTrack(position);
                break;
            case CONTEXT_MENU_GROUP_RESUME:
                // Resume behaves like play and restarts the track from position 0.
                playTrack(position);
                break;
            case CONTEXT_MENU_GROUP_PAUSE:
                // Pause and stop act only when the service plays this list and the position is its
                // current track.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setRestorePosition(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case CONTEXT_MENU_GROUP_STOP:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setRestorePosition(false);

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case CONTEXT_MENU_GROUP_RESET_PROGRESS:
                if (audioService != null && playlist != null) {
                    boolean changed = false;

                    // If the service plays this list and the position is its current track, playback
                    // also seeks to 0; the stored progress is cleared whenever the cache service is
                    // bound.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setRestorePosition(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) audioCacheService.setProgress(playlist.getTrackKey(position), 0);
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getTrackKey(position), 0);
                        changed = true;
                    }

                    if (changed) {
                        // Redraws all rows so the cleared progress shows.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_REMOVE_CACHE:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        // Uses the bound service when available, otherwise starts the cache
                        // service with a DELETE action.
                        if (audioCacheService != null)
                            audioCacheService.deleteCached(item.url);
                        else {
                            // Start the service now
                            Intent intent = new Intent(
                                    "com.mivorio.dev844351.app983815.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                            );

                            intent.putExtra("com.mivorio.dev844351.app983815.extra.FROM_URI", item.url);

                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(mi);
        }

        // Every known group returns true even when its preconditions fail and nothing happens.
        return true;
    }

    /**
     * Records the request and track first, because both the rationale dialog and the system
     * permission prompt finish asynchronously and later read the pending fields. With the
     * permission already granted it calls setRingtone at once and clears the pending state.
     */
    private void requestStoragePermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingRequestArg = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user asynchronously; the permission is
                // requested once the user confirms.
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Request the permission. The result will be received in onRequestPermissionsResult().
                                    ActivityCompat.requestPermissions(
                                            Audio542438.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode
                                    );
                                    break;
                                default:
                                    // The negative button clears the pending request; no
                                    // permission prompt follows.
                                    pendingRequestCode = -1;
                                    pendingRequestArg = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            // Dismissing the dialog by back or outside touch clears the pending
                            // request the same way.
                            pendingRequestCode = -1;
                            pendingRequestArg = -1;
                        }
                    }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode
                );
            }

            // The result will be received in onRequestPermissionsResult().
        } else {
            // Permission is already granted.

            switch (requestCode) {
                case CONTEXT_MENU_GROUP_RINGTONE:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_MENU_GROUP_NOTIFICATION:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_MENU_GROUP_ALARM:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by the `which` argument.
     */
    private void showConfirmDialog(
        String message,
        DialogInterface.OnClickListener clickListener,
        DialogInterface.OnCancelListener cancelListener
    ) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    @Override
    public void onRequestPermissionsResult(
        int requestCode,
        String permissions[],
        int[] grantResults)
    {
        // The request code is the context menu group, so it selects the sound type; the track
        // comes from pendingRequestArg.
        switch (requestCode) {
            case CONTEXT_MENU_GROUP_NOTIFICATION: {
                // grantResults can be empty when the prompt is interrupted; only the first entry
                // is checked because one permission is requested.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case CONTEXT_MENU_GROUP_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case CONTEXT_MENU_GROUP_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending state is cleared whatever the outcome, including requests passed to the base
        // class.
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * Asks for confirmation, then opens the system screen that allows this app to modify system
     * settings; the result returns to onActivityResult with REQUEST_CODE_SETTINGS_PERMISSION,
     * where canWriteSettings is checked again.
     */
    private void requestWriteSettings(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingRequestArg = position;

        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            settingsIntent.setData(Uri.parse("package:com.mivorio.dev844351.app983815"));
                            startActivityForResult(settingsIntent, REQUEST_CODE_SETTINGS_PERMISSION);
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingRequestArg = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    pendingRequestCode = -1;
                    pendingRequestArg = -1;
                }
            }
        );
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 (API 23) the write-settings permission has no runtime check, so true
        // is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else return true;
    }

    // Request waiting for a permission or a settings change, and the track it applies to
    private int pendingRequestCode = -1;
    /**
     * -1 in either field means nothing is waiting; onActivityResult resumes only when both are
     * set.
     */
    private int pendingRequestArg = -1;

    ////////////////////////////////////////////////////////////////////////////
    ////
    //// Track Info
    ////
    ////////////////////////////////////////////////////////////////////////////

    // Track info dialog
    static final int DIALOG_TRACK_INFO = 2;
    // Progress dialog shown while track info is fetched
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Used for live streams, called from the stream callback or directly with an empty result. It
     * clears the task fields at once and posts the dialog work to the main thread, since a
     * callback may arrive on another thread.
     */
    void startTrackInfo(final AudioItem item, final DownloadResult result) {
        infoTask = null;
        pendingItem = null;

        if (handler == null) return;

        handler.post(new Runnable() {
            @Override
            public final void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);

                if (result == null || result == DownloadResult.empty()) {
                    trackTitle = item.title;

                    trackShoutcast = "";
                } else {
                    String eol = System.getProperty("line.separator");

                    // For example, a title "Radio" with current song "Song" becomes Radio, two
                    // line breaks, then Song.
                    if (result.getCurrentSong().length() > 0)
                        trackTitle = item.title + eol + eol + result.getCurrentSong();
                    else trackTitle = item.title;

                    // Five lines joined by the platform line separator: status, current and unique
                    // listeners, peak, maximum and bitrate; a status of 0 means offline.
                    trackShoutcast = getString(result.status != 0
                                    ? R.string.metadata_status_online
                                    : R.string.metadata_status_offline
                        ) + eol +
                        getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + eol +
                        getString(R.string.metadata_peak_listeners, result.peakListeners) + eol +
                        getString(R.string.metadata_max_listeners, result.maxListeners) + eol +
                        getString(R.string.metadata_bitrate, result.bitrate)
                        ;
                }

                // Artist, album and year are blanked so values from an earlier track do not appear
                // for this stream.
                trackArtist = "";
                trackAlbum = "";
                trackYear = "";
                trackDescription = item.description;
                trackInfoScrollY = 0;

                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
            }
        });
    }

    /**
     * A null URL is never new. A URL equal to lastFailedUrl is not new either, so live streams with
     * that URL skip the fetch.
     */
    private boolean isNewTrack(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Managed dialogs are created once per id and reused; the inflated view is kept so
                // onPrepareDialog and onSaveInstanceState can reach it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running fetch and removes the dialog so
                // the next showDialog prepares it again.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Runs on every showDialog call, including when a recreated activity shows the dialog
        // again, and refills it from the saved fields.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackTitle != null && trackTitle.length() > 0) titleText.setText(trackTitle);
                    else titleText.setText(getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                // Each optional section shows its heading, divider and text only when the value is
                // non-empty, and hides all three otherwise; the artist, album and year fields may
                // be null from the info listener.
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the scroll position once the layout has been updated
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // The fetch starts when the progress dialog is prepared. A live stream is read by a
            // Downloader unless its URL equals lastFailedUrl, in which case an empty result is
            // shown. An asset is read through AssetInfoTask, and any other item through
            // FileInfoTask on its URL.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.contentType.isLiveStream()) {
                    if (isNewTrack(item.url)) {
                        Downloader task = new Downloader(new TrackLoadCallback(this, item));
                        infoTask = task;
                        task.execute(new String[]{item.url});
                        return;
                    }
                    startTrackInfo(item, DownloadResult.empty());
                    return;
                }

                TrackInfoListener listener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(TrackDetails details) {
                        // The details are copied to finals because the posted Runnable reads them
                        // later on the main thread.
                        final String title = details.title;
                        final String album = details.album;
                        final String artist = details.artist;
                        final String year = details.year;
                        infoTask = null;
                        pendingItem = null;

                        if (handler == null) return;

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);

                                // An empty or null title from the metadata falls back to the
                                // item's own title.
                                trackTitle = (title != null && title.length() > 0) ? title : item.title;
                                trackAlbum = album;
                                trackArtist = artist;
                                trackYear = year;
                                trackShoutcast = "";
                                trackDescription = item.description;
                                trackInfoScrollY = 0;

                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        });
                    }
                };

                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    infoTask = task;
                    try {
                        String url = item.url;
                        String folder = playlist.assetFolder;
                        // For example, folder "sounds" and url "a.mp3" give "sounds/a.mp3"; a null
                        // or empty folder uses the url alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // When the asset cannot be opened, the progress dialog is removed and no
                        // track info is shown.
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }

                FileInfoTask task = new FileInfoTask(listener);
                infoTask = task;
                task.execute(new String[]{item.url});
                return;
            }

            // With no pending item, for example after the fetch was cancelled, the progress dialog
            // is only removed.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    ////
    //// Activity results
    ////
    ////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {

            case REQUEST_CODE_SETTINGS_PERMISSION:
                if (canWriteSettings()) {
                    // Continues to the storage permission step only when both pending fields are
                    // still set.
                    if (pendingRequestCode != -1 && pendingRequestArg != -1)
                        requestStoragePermission(pendingRequestCode, pendingRequestArg);
                } else {
                    pendingRequestCode = -1;
                    pendingRequestArg = -1;
                }
                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    ////////////////////////////////////////////////////////////////////////////
    ////
    //// Ringtones and other set ringtone service
    ////
    ////////////////////////////////////////////////////////////////////////////

    // Check for phone service being available
    private boolean hasPhoneService() {
        // A null TelephonyManager counts as having phone service.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // Devices without a phone radio return PHONE_TYPE_NONE
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid row, not a live stream,
     * and phone service for the ringtone type only. Each failure shows a toast and returns.
     * Otherwise SetRingtoneService gets the item, the list's asset folder and the type, and
     * reports back through SetRingtoneReceiver.
     */
    private void setRingtone(int position, int ringtoneType)
    {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(
                this,
                getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)),
                Toast.LENGTH_LONG
            ).show();
            return;
        }

        // A local copy of the list is used for all the checks and the intent.
        final Playlist thisList = playlist;
        if (thisList == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = thisList.isValidIndex(position) ? thisList.getItem(position) : null;

        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.contentType.isLiveStream()) {
            Toast.makeText(
                this,
                getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)),
                Toast.LENGTH_LONG
            ).show();
            return;
        }

        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // Set the ringtone
        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
        setRingtoneIntent.putExtra("com.mivorio.dev844351.app983815.SetRingtoneService.AUDIO_ITEM", item);
        setRingtoneIntent.putExtra("com.mivorio.dev844351.app983815.SetRingtoneService.AUDIO_FOLDER", thisList.assetFolder);
        setRingtoneIntent.putExtra("com.mivorio.dev844351.app983815.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

        startService(setRingtoneIntent);
    }

    /**
     * Throws for any type other than notification, ringtone or alarm; setRingtone is called only
     * with those three.
     */
    private String getTypeLabel(int ringtoneType) {
        String label = "";
        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return label;
    }

    ////////////////////////////////////////////////////////////////////////////
    ////
    //// Sharing functionality (global and per-track)
    ////
    ////////////////////////////////////////////////////////////////////////////

    private String buildShareText(AudioItem item) {
        String trackText = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackAlbum = item.album;
                String trackArtist = item.artist;
                String trackYear = item.year;
                boolean hasAlbum = (trackAlbum != null) && (trackAlbum.length() > 0);
                boolean hasArtist = (trackArtist != null) && (trackArtist.length() > 0);
                boolean hasYear = (trackYear != null) && (trackYear.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    trackTitle += " (";
                    if (hasAlbum) {
                        trackTitle += trackAlbum;
                        if (hasArtist) trackTitle += ", " + trackArtist;
                        if (hasYear) trackTitle += ", " + trackYear;
                    } else if (hasArtist) {
                        trackTitle += trackArtist;
                        if (hasYear) trackTitle += ", " + trackYear;
                    } else if (hasYear) {
                        trackTitle += trackYear;
                    }
                    trackTitle += ")";
                }

                if (item.hasShareableUrl()) {
                    if (trackTitle.length() > 0) trackTitle += " ";
                    trackTitle += item.url;
                }

                trackText = trackTitle;
            } else {
                String trackUrl = item.url;
                if (trackUrl != null && trackUrl.length() > 0) {
                    trackText = item.url;
                }
            }
        }

        // A non-empty result is wrapped in the listening_to text; an empty one stays empty.
        if (trackText.length() > 0) trackText = getString(R.string.listening_to, trackText);

        return trackText;
    }

    /**
     * Reconciles each item's cache record with the files on disk and with the service's state, on
     * a background thread reading the activity's fields directly. activity must be set before
     * execute, which startCacheSync does. The result tells onPostExecute whether any record
     * changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio542438 activity;

        @Override
        protected final Object doInBackground(Object[] parameters) {
            Playlist currentList = activity.playlist;
            boolean changed = false;

            if (currentList != null && activity.audioCacheService != null) {
                // With caching disabled checkFiles is false, so every downloaded record is marked
                // not kept and every DOWNLOADED status is reset to NONE.
                boolean checkFiles = CachePrefs.isCachingEnabled();
                boolean needsAutoDownload = CachePrefs.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean sameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // sameTrack only leads to a status change together with sameList, so tracks of
                    // another list are never marked playing here.
                    AudioItem currentItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    changed = false;

                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;

                        String url = item.url;
                        boolean sameTrack = item.isSameAs(currentItem);
                        if (activity.audioCacheService.hasEntry(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);

                            // A record flagged downloaded whose file can't be confirmed is marked
                            // not kept; a record in DOWNLOADED status is kept when its file exists
                            // and reset to NONE otherwise.
                            if (cacheItem.downloaded) {
                                if (!(checkFiles && activity.isCachedFilePresent(cacheItem.fileName))) {
                                    activity.audioCacheService.setKept(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                if (checkFiles && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    activity.audioCacheService.setKept(url, true);
                                } else {
                                    activity.audioCacheService.setStatus(url, CacheItem.Status.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.Status status = cacheItem.status;
                            // Queued items are downloaded when auto-download is on and the item is
                            // cacheable and not a live stream.
                            if (needsAutoDownload && status == CacheItem.Status.QUEUED) {
                                if (item.isCacheable() && !item.contentType.isLiveStream())
                                    activity.audioCacheService.download(item.url);
                            } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                && (!sameList || !sameTrack)
                            ) {
                                activity.audioCacheService.setStatus(url, CacheItem.Status.STOPPED);
                                changed = true;
                            }
                        }

                        // The service's current track is marked STREAMING, PLAYING or PAUSED from
                        // the service state; a stopped current track is skipped and not counted as
                        // a change.
                        if (sameList && sameTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.Status.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(url, CacheItem.Status.PLAYING);
                                }
                            } else {
                                if (!activity.audioService.isPaused()) continue;
                                activity.audioCacheService.setStatus(url, CacheItem.Status.PAUSED);
                            }
                            changed = true;
                        }
                    }
                } else {
                    // Without a bound audio service only the file checks run, with the same rules
                    // as above.
                    int trackCount = activity.playlist.size();
                    changed = false;

                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;

                        String url = item.url;
                        if (activity.audioCacheService.hasEntry(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);

                            if (cacheItem.downloaded) {
                                if (checkFiles && activity.isCachedFilePresent(cacheItem.fileName)) continue;
                                activity.audioCacheService.setKept(url, false);
                            } else {
                                if (cacheItem.status != CacheItem.Status.DOWNLOADED) continue;
                                if (checkFiles && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    activity.audioCacheService.setKept(url, true);
                                } else {
                                    activity.audioCacheService.setStatus(url, CacheItem.Status.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean changed = ((Boolean)result).booleanValue();

            // Redraws the rows only when the task ran to completion and changed a record.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    ////
    //// The Android Service stuff
    ////
    ////////////////////////////////////////////////////////////////////////////

    // Track to play automatically once the service is connected
    private int autoPlayTrack = -1;
    private boolean resumeFromStart;

    // A broadcast receiver so we can read events from the service
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            // Receives the service's local broadcasts registered in onStart.
            final String action = intent.getAction();

            // Only respond to events about this activity's playlist
            if (!isPlayingThisList()) return;

            // Playing shows the pause button and stops the time blink; Paused shows play and
            // blinks the time; Preparing resets the time and shows the new title; Stopped resets
            // the seek bar and time and blanks the title. Every state then redraws the rows.
            if ("com.mivorio.dev844351.app983815.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.mivorio.dev844351.app983815.extra.STATE");

                // STATE must hold the exact name of a State constant. Enum.valueOf throws
                // for any other string, including a missing extra.
                switch (AudioService.State.valueOf(state)) {
                    case Playing:
                        playerUiRefreshRequested();
                        refreshPlayerUi();

                        setControlsVisible(true);

                        stopBlink();
                        break;
                    case Paused:
                        setControlsVisible(false);

                        startBlink();
                        break;
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        setControlsVisible(true);

                        stopBlink();

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null)
                            seekBar = findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");

                        setControlsVisible(false);

                        stopBlink();

                        // Clear the title unless it already shows "no track"
                        if (
                            statusText != null &&
                                !statusText.equals(getString(R.string.no_track))
                        )
                            setTrackTitle("");

                        break;
                    default:
                        break;
                }

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev844351.app983815.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra moves the bar to 0.
                    final int position = intent.getIntExtra("com.mivorio.dev844351.app983815.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                } else {
                    seekBarMissingReported();
                }
            } else if ("com.mivorio.dev844351.app983815.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                nowPlayingTextReceived();
                String trackTitle = intent.getStringExtra("com.mivorio.dev844351.app983815.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; a non-empty text is blanked while the service is
                // stopped and the title is not no_track, matching the Stopped branch.
                if (
                    trackTitle == null || trackTitle.length() == 0
                ) {
                    trackTitle = getString(R.string.no_track);
                } else {
                    if (
                        audioService != null &&
                            audioService.getState() == AudioService.State.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))
                    ) trackTitle = "";
                }

                setTrackTitle(trackTitle);
            } else if ("com.mivorio.dev844351.app983815.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev844351.app983815.broadcast.ERROR".equals(action)) {
                final String msg = intent.getStringExtra("com.mivorio.dev844351.app983815.extra.ERROR_MESSAGE");
                // A non-null error message replaces the track title.
                if (msg != null) setTrackTitle(msg);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshCacheStatus();
        }
    }

    /**
     * Connection to AudioService. If the service already holds this list, the local field adopts
     * the service's instance and the adapter is pointed at it; if the service has no list or an
     * empty one, it is given the local list. Autoplay or resume-from-start runs afterwards, then
     * the mode icons are refreshed.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        // Called when the connection with the service is established
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service; the checks that follow guard against
            // it being null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            refreshPlayerUi();
            seekBarMissingReported();
            if (
                audioService != null &&
                    isPlayingThisList() &&
                    audioService.getState() == AudioService.State.Paused
            ) {
                startBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Update the local playlist so that it matches the currently active one
                        playlist = servicePlaylist;

                        audioService.startPosition = 0;
                        audioService.setRestorePosition(refreshCacheStatus());
                        refreshCacheStatus();

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setRestorePosition(refreshCacheStatus());
                }

                refreshCacheStatus();

                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    resumeFromStart = false;
                } else if (resumeFromStart) {
                    playTrack(0);
                    resumeFromStart = false;
                }
            }

            updateModeIcons();
        }

        // Called when the connection with the service disconnects
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    ////////////////////////////////////////////////////////////////////////////
    ////
    //// The AudioCacheService stuff
    ////
    ////////////////////////////////////////////////////////////////////////////

    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    // Syncs the cache records of the list in place: when the cache service connects, and again
    // when a loaded or expanded list replaces the one it found.
    private void startCacheSync() {
        if (audioCacheService != null) {
            syncTask = new CacheSyncTask();
            syncTask.activity = Audio542438.this;
            syncTask.execute();
        }
    }

    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Called when the connection with the service is established
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio542438_cache.dat");
            startCacheSync();
            refreshCacheStatus();
        }

        // Called when the connection with the service disconnects
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Clears the status source so nothing reads the disconnected service through it.
            cacheStatusSource = null;
            refreshCacheStatus();
        }
    };

    /**
     * A null or empty path, or no bound cache service, counts as no file; otherwise the file is
     * resolved through the cache service's file path.
     */
    private boolean isCachedFilePresent(String path) {
        return audioCacheService != null
                && path != null
                && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    ////////////////////////////////////////////////////////////////////////////
    ////
    //// The PlaylistManager stuff
    ////
    ////////////////////////////////////////////////////////////////////////////

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev844351.app983815.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev844351.app983815.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist service's broadcasts: a loaded or expanded list replaces the local one,
     * a list that could not be loaded triggers an expansion, and an expansion error hides the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev844351.app983815.Audio542438.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, since it compares the service's
                // list with the old local list.
                boolean updateService = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Stored modes are re-applied because the loaded list may have been saved with
                // other modes.
                Playlist.RepeatMode lastRepeatMode = getRepeatMode();
                Playlist.PlaylistMode lastPlaybackMode = getPlaylistMode();
                Playlist list = Audio542438_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = lastRepeatMode;
                    playlist.playlistMode = lastPlaybackMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    startCacheSync();
                    updateModeIcons();

                    // The loaded list is saved back through the playlist service.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    playerUiRefreshRequested();
                    refreshPlayerUi();
                    seekBarMissingReported();

                    if (
                            audioService != null &&
                                    isPlayingThisList() &&
                                    audioService.getState() == AudioService.State.Paused
                            ) {
                        startBlink();
                    }

                    refreshCacheStatus();
                }
            } else if ("com.mivorio.dev844351.app983815.Audio542438.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too old saved list is rebuilt by expansion.
                expandPlaylist();
            } else if ("com.mivorio.dev844351.app983815.Audio542438.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the loaded case, without the save step and with the spinner hidden at
                // the end.
                boolean updateService = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode lastRepeatMode = getRepeatMode();
                Playlist.PlaylistMode lastPlaybackMode = getPlaylistMode();
                Playlist list = Audio542438_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = lastRepeatMode;
                    playlist.playlistMode = lastPlaybackMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    startCacheSync();
                    updateModeIcons();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshCacheStatus();
                }

                hideRefreshIndicator();
            } else if ("com.mivorio.dev844351.app983815.Audio542438.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev844351.app983815.Audio542438.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev844351.app983815.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // STATUS must hold the exact name of a PlaylistStatus constant, since valueOf
                    // throws for other strings; a missing extra is skipped by the null check.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshIndicator();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands a newly loaded playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist list) {
        if (audioService != null && list != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.matches(playlist)) {
                    // A service busy with another list keeps it; the method returns without
                    // changing the service.
                    if (!servicePlaylist.isSamePlaylist(list)) return;

                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only when it points at the service's current
                    // item; otherwise the item is searched for, and -1 leaves the new list's index
                    // unchanged.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = list.indexOf(currentItem);
                            if (index == -1) index = list.indexOfUrl(currentItem.url);
                        } else {
                            index = -1;
                        }
                    }

                    if (list.isValidIndex(index)) list.setCurrentIndex(index);
                }
                list.playerState = audioService.getState();
            }
            audioService.setPlaylist(list);
            audioService.startPosition = 0;
        }
    }

    /**
     * Both icons follow the stored preferences, not the playlist fields.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getPlaylistMode());
        updateRepeatIcon(getRepeatMode());
    }

    private static boolean playerUiRefreshRequested() {
        return true;
    }

    private static boolean seekBarMissingReported() {
        return false;
    }

    private static boolean nowPlayingTextReceived() {
        return true;
    }

    private static boolean refreshCacheStatus() {
        return false;
    }

    /**
     * The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; MAX_AGE_MILLISECS is passed in
     * milliseconds as given.
     */
    private void loadPlaylist(long maxPlaylistAge) {
        Intent intent = new Intent(
                "com.mivorio.dev844351.app983815.Audio542438.PlaylistManager.action.LOAD",
                null,
                this,
                Audio542438_PlaylistManager.class
        );

        intent.putExtra("com.mivorio.dev844351.app983815.PlaylistManager.extra.FILENAME", "Audio542438_playlist.json");
        intent.putExtra("com.mivorio.dev844351.app983815.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAge);

        startService(intent);
    }

    /**
     * The playlist service saves whatever list is set as its current one, so the local list is set
     * just before the SAVE request.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev844351.app983815.Audio542438.PlaylistManager.action.SAVE",
                null,
                this,
                Audio542438_PlaylistManager.class
        );

        intent.putExtra("com.mivorio.dev844351.app983815.PlaylistManager.extra.FILENAME", "Audio542438_playlist.json");

        Audio542438_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    ////////////////////////////////////////////////////////////////////////////
    ////
    //// The refreshable progress bar (button)
    ////
    ////////////////////////////////////////////////////////////////////////////

    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made while no refresh item existed; onCreateOptionsMenu applies it
     * and the state bundle keeps it across recreation.
     */
    private boolean refreshPending;
    /**
     * Whether the refresh item stays in the options menu; true for expandable lists.
     */
    private boolean refreshNeeded;

    /**
     * With the menu item available the spinner replaces its icon; otherwise the request is only
     * recorded.
     */
    void showRefreshIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    private void hideRefreshIndicator() {
        if (refreshMenuItem != null) MenuItemCompat.setActionView(refreshMenuItem, null);
        refreshPending = false;
    }

    ////////////////////////////////////////////////////////////////////////////
    ////
    //// Media player management
    ////
    ////////////////////////////////////////////////////////////////////////////

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Flipped on each blink run, alternating the current time between visible and invisible.
     */
    private boolean blinkState = false;

    private final Handler handler = new Handler();
    /**
     * Each run toggles the current time's visibility; the controller decides how often it runs.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkState = !blinkState;
            }
        }
    });

    /**
     * Updates the seek bar and time from the service and reposts itself after 1000 ms while the
     * service is playing; it stops once playback stops or the seek bar is gone. A position of -1
     * shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) return;

            if (seekBar != null) {
                final int position = audioService.getCurrentPosition();

                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                // Update the progress bar again in a bit if still playing
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
                return;
            }

            seekBarMissingReported();
        }
    };

    /**
     * Looks up the seek bar on each call and does nothing without it. When the service plays this
     * list, the bar is enabled and set to the duration and position, the title may be refreshed,
     * the progress loop starts while playing, and user drags seek the service. Otherwise every
     * control is reset to the stopped, no-track state.
     */
    private void refreshPlayerUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null) return;

        if (audioService != null && isPlayingThisList()) {
            seekBar.setEnabled(true);

            if (audioService.hasCurrentTrack()) {
                seekBar.setMax(audioService.getDuration());

                // The title is replaced only when the view isn't cached, no status text exists, or
                // it shows no_track, so an error message stays until one of these holds.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(audioService.getNowPlayingText());

                final int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                final int duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTime(TimeFormat.format(duration));
                } else {
                    setTotalTime("0:00");
                }

                if (audioService.isPlaying()) seekBar.postDelayed(progressRunnable, 1000);
            } else {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek; progress set from code arrives with fromUser false and
                    // is ignored.
                    if (fromUser && audioService != null) {
                        if (isPlayingThisList()) audioService.seekTo(progress);

                        setCurrentTime(TimeFormat.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            setControlsVisible(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            setControlsVisible(false);

            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));

            stopBlink();

            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
        }
    }

    /**
     * visible means playing: the pause button shows and play hides. It is forced false when the
     * service isn't playing this list, so another list's playback never shows the pause button.
     */
    private void setControlsVisible(boolean visible) {
        visible = visible && isPlayingThisList();

        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null) {
            if (visible) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            if (visible) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    private void updateShuffleIcon(Playlist.PlaylistMode playlistMode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button == null) return;

        // SHUFFLE keeps the current drawable and uses the active tint; any other mode shows the
        // shuffle icon with the inactive tint.
        switch (playlistMode) {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                button.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView icon = findViewById(R.id.indicator_repeat);
        if (icon == null) return;

        // ONE_TRACK switches to the repeat-one drawable; OFF and unknown modes use the inactive
        // tint.
        switch (repeatMode) {
            case OFF:
                icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                icon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                icon.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                icon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Empty or null messages are ignored; the single Toast is created lazily and reused.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) toast = Toast.makeText(Audio542438.this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(time);
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(time);
    }

    private String statusText;
    /**
     * statusText keeps the last text even when the view is missing; the Stopped and now-playing
     * branches and refreshPlayerUi use it to decide whether the title may be overwritten.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (titleView == null)
            titleView = findViewById(R.id.track_title);
        if (titleView != null) titleView.setText(text);
    }

    private void startBlink() {
        if (blinker != null) blinker.start();
    }

    /**
     * Runs only when the time view exists, and leaves the time visible whichever blink phase was
     * current.
     */
    void stopBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    ////
    //// Action handler
    ////
    ////////////////////////////////////////////////////////////////////////////

    @Override
    public void onClick(View view) {
        // Dispatches the control bar clicks by view id.
        if (view == null) return;

        final int id = view.getId();

        // Hands this list to the service and plays its current index from position 0, or index 0
        // when there is no list.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev844351.app983815.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev844351.app983815.extra.PLAYER_TYPE", 0);
                startService(intent);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // Previous and next go through the service when it plays this list; otherwise they
            // only move the local current index and redraw the highlight.
            if (isPlayingThisList()) {
                final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisList()) {
                final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between sequential and shuffle with a toast naming the new state.
            if (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }
}
