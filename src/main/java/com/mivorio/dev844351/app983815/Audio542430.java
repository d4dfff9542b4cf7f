/*
 * Shows a list of audio tracks with a play bar and drives playback through a bound AudioService,
 * while a bound AudioCacheService tracks downloads and per-track progress. onCreate either builds
 * the playlist at once from resource arrays or, when Playlist.isExpandable says so, asks
 * Audio542430_PlaylistManager to load or expand it. The manager answers by local broadcast, and
 * PlaylistManagerReceiver then adopts the new playlist, syncs it into the service, redraws the
 * list and starts a CacheSyncTask. Both services are bound and three receivers registered in
 * onStart, and all are released in onStop. Shuffle and repeat modes live in shared preferences and
 * are read back on each menu, click and connection. Row context menus lead to share, cache and
 * playback actions, and to a ringtone flow that asks for write-settings access before storage
 * access.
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
 * Acts as its own click listener for the play bar buttons and as the adapter's row click and
 * context menu listener, so row taps and long presses arrive in onItemClick and
 * onCreateItemContextMenu.
 */
public class Audio542430 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * File used by getModePreferences for the shuffle and repeat modes. The list scroll position
	 * and the player state go to the per-activity getPreferences file instead.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev844351.app983815.AudioActivity";
	/**
	 * Both mode keys hold an enum constant's name() string, written by setRepeatMode and
	 * setPlaylistMode and parsed back with valueOf.
	 */
	private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
	/**
	 * Static, so one checker instance serves every instance of this activity.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Intent extra naming the row to start on launch; when it is absent, the value is -1 and
	 * nothing autoplays.
	 */
	private static final String AUTO_PLAY_TRACK_KEY = "AutoPlayTrack";
	private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
	private int toolbarSwatch;
	/**
	 * Key under which lastFailedUrl is saved and restored across recreation.
	 */
	private static final String LAST_BAD7_HTML_KEY = "LastBad7Html";
	private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
	private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
	private static final String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
	private static final String STATUS_TEXT_KEY = "StatusText";
	private static final String TAG = "Audio542430";
	/**
	 * -1 means not looked up yet. onCreate fills it from AppInfo once, and the share paths pass it
	 * to AppInfo.getShareAppName for the fallback text.
	 */
	int shareAppId = -1;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The running track info lookup, set in onPrepareDialog. onDestroy and cancelling the wait
	 * dialog cancel it, and the result callbacks clear it.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Compared against a track URL by isNewTrackInfo and saved with the instance state. It is
	 * volatile so that a write made off the UI thread is visible to the UI thread.
	 */
	volatile String lastFailedUrl;
	/**
	 * Mirror of the last text given to setTrackTitle. It is kept even when the title view is
	 * missing, so it can be saved, restored and compared with the no_track string.
	 */
	private String statusText;
	private Playlist playlist;
	private CacheStatusSource cacheStatusSource;
	private AudioCacheService cacheService;
	private AudioService audioService;
	private SeekBar seekBar;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Values passed to SetRingtoneService as RINGTONE_TYPE and mapped to a label by
	 * getRingtoneTypeName, which throws for any other value.
	 */
	private static final int RINGTONE_TYPE_RINGTONE = 1;
	private static final int RINGTONE_TYPE_NOTIFICATION = 2;
	private static final int RINGTONE_TYPE_ALARM = 4;
	/**
	 * Managed dialog ids for showDialog; onCreateDialog builds each dialog once and
	 * onPrepareDialog fills it before every show.
	 */
	static final int TRACK_INFO_DIALOG_ID = 2;
	static final int TRACK_INFO_WAIT_DIALOG_ID = 3;
	/**
	 * Permission request codes, also stored in pendingRequestCode so the asynchronous answer knows
	 * which sound to set.
	 */
	private static final int PERMISSION_REQUEST_FOR_RINGTONE_WRITE = 1;
	private static final int PERMISSION_REQUEST_FOR_NOTIFICATION_WRITE = 2;
	private static final int PERMISSION_REQUEST_FOR_ALARM_WRITE = 3;
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult.
	 */
	private static final int REQUEST_FOR_MODIFY_WRITE_SETTINGS = 50;
	/**
	 * Context menu group ids. Each added item carries the row position as its item id, so
	 * onContextItemSelected gets the action from the group and the row from the id.
	 */
	private static final int CONTEXT_MENU_CATEGORY_RINGTONE = 1;
	private static final int CONTEXT_MENU_CATEGORY_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_CATEGORY_ALARM = 3;
	private static final int CONTEXT_MENU_CATEGORY_SHARE = 4;
	private static final int CONTEXT_MENU_CATEGORY_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_CATEGORY_ACTION_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_CATEGORY_ACTION_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_CATEGORY_ACTION_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_CATEGORY_ACTION_PLAY = 14;
	private static final int CONTEXT_MENU_CATEGORY_ACTION_PLAY_WHEN_READY = 15;
	private static final int CONTEXT_MENU_CATEGORY_ACTION_PAUSE = 16;
	private static final int CONTEXT_MENU_CATEGORY_ACTION_STOP = 17;
	private static final int CONTEXT_MENU_CATEGORY_ACTION_DELETE_PROGRESS = 18;
	private static final int CONTEXT_MENU_CATEGORY_ACTION_DELETE_CACHED = 19;
	/**
	 * Carry a ringtone request across the permission dialogs and the settings screen; -1 in both
	 * means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestArg = -1;
	/**
	 * Read from PodcastPreferences in each onStart.
	 */
	private SourceType playbackMode = SourceType.STREAM;
	private Toast toast = null;
	/**
	 * ARGB tint for the play bar until applyColors runs; secondaryColor starts with the same
	 * value.
	 */
	private int primaryColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;
	/**
	 * serviceBound turns true only in onServiceConnected, while serviceBinding is set as soon as
	 * bindService is called. This stops onStart from binding twice and lets onStop unbind a
	 * connection that is still pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean cacheBound;
	/**
	 * These flags gate the matching context menu entries and the handlers for them;
	 * showShareOption decides the toolbar share action.
	 */
	private boolean allowRingtone = true;
	private boolean allowNotificationSound = true;
	private boolean allowAlarmSound = true;
	private boolean allowShare = true;
	private boolean showShareOption = true;
	/**
	 * Last sync task started by startCacheSync; onStop cancels it and drops the reference.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Blink phase: the runnable shows the elapsed time when this is true and hides it when false,
	 * then flips it.
	 */
	private boolean blinkVisible = false;
	// Toggles the elapsed time view on and off while playback is paused
	private BlinkController blinkHandler = new BlinkController( new Runnable() {
		@Override
		public void run() {
			if ( currentTimeView != null ) {
				if ( blinkVisible ) {
					currentTimeView.setVisibility( View.VISIBLE );
				} else {
					currentTimeView.setVisibility( View.INVISIBLE );
				}
				// Flipping after each run makes successive runs alternate between visible and
				// invisible.
				blinkVisible = !blinkVisible;
			}
		}
	} );
	/**
	 * Created while the activity is constructed on the main thread, so posts from the lookup
	 * callbacks run on the UI thread, where dialogs may be shown.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation captured in onCreate.
	 */
	private int initialRotation = -1;
	/**
	 * Row index to autoplay, taken from the launch intent. refreshList or onServiceConnected
	 * consumes it once a service is bound, and it is reset to -1 after the first attempt whether
	 * or not anything played.
	 */
	private int autoPlayTrack = -1;
	/**
	 * True from the moment the info dialog is shown until OK or cancel; saved so a recreated
	 * activity knows the dialog is up.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * Vertical scroll of the info dialog, captured in onSaveInstanceState and reapplied in
	 * onPrepareDialog; every new lookup resets it to 0.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	/**
	 * Track whose info is being fetched, saved as a Parcelable. A non-null value after recreation
	 * makes onCreate request the playlist with a max age of 0.
	 */
	AudioItem pendingItem;
	/**
	 * When true, refreshList and onServiceConnected start row 0; onCreate clears it.
	 */
	private boolean resumePending;
	private boolean retainingInstance;
	/**
	 * The refresh menu item, or null when the menu is not built yet or needRefreshAction removed
	 * it. Its action view is swapped for a progress layout while the manager works.
	 */
	private MenuItem refreshItem;
	/**
	 * Records that a spinner was requested before refreshItem existed, so onCreateOptionsMenu can
	 * show it; saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; set when the playlist is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * Whether the playlist comes from Audio542430_PlaylistManager instead of being built in place;
	 * it decides whether onRestart reloads and onStop saves.
	 */
	private boolean playlistExpandable;
	private LocalBroadcastManager localBroadcastManager;
	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static checker with the key "material".
		return parentChecker.isReachable( this, "material" );
	}
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray( R.array.activity_000_classes );
	}
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString( R.string.Audio542430_activity_title );
	}
	@Override
	protected void setContentView() {
		setContentView( R.layout.audio_main );
	}
	@Override
	protected void onToolbarSwatchReady( int swatch, int bgTextColor ) {
		// A swatch of -1 leaves the play bar background alone. bgTextColor goes to applyColors,
		// where -1 means the toolbar theme's text color is used.
		if ( swatch != -1 ) {
			toolbarSwatch = swatch;
			LinearLayout ml = findViewById( R.id.music_controls );
			if ( ml != null ) {
				ml.setBackgroundColor( toolbarSwatch );
			}
		}
		applyColors( bgTextColor );
	}
	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		// Kept for registering and unregistering the receivers in onStart and onStop.
		localBroadcastManager = LocalBroadcastManager.getInstance( this );
		setToolbarTitle( R.string.Audio542430_activity_title );
		boolean showingTI = false;
		// The play bar comes from a ViewStub. Using NO_ID as the inflated id keeps whatever id the
		// music_controls layout sets on its root, and a null result hides the stub.
		ViewStub stub = findViewById( R.id.music_controls );
		if ( stub != null ) {
			stub.setLayoutResource( R.layout.music_controls );
			stub.setInflatedId( View.NO_ID );
			View inflatedView = stub.inflate();
			if ( inflatedView == null ) {
				stub.setVisibility( View.GONE );
			}
		}
		// The buttons are cached in fields because updatePlayPauseButtons toggles their visibility
		// on every state change.
		if ( playButton == null ) {
			playButton = findViewById( R.id.play );
		}
		if ( playButton != null ) {
			playButton.setOnClickListener( this );
		}
		if ( pauseButton == null ) {
			pauseButton = findViewById( R.id.pause );
		}
		if ( pauseButton != null ) {
			pauseButton.setOnClickListener( this );
		}
		ImageButton pb = findViewById( R.id.prev );
		if ( pb != null ) {
			pb.setOnClickListener( this );
		}
		ImageButton nb = findViewById( R.id.next );
		if ( nb != null ) {
			nb.setOnClickListener( this );
		}
		ImageButton shuffleView = findViewById( R.id.indicator_shuffle );
		if ( shuffleView != null ) {
			shuffleView.setOnClickListener( this );
		}
		ImageButton repeatView = findViewById( R.id.indicator_repeat );
		if ( repeatView != null ) {
			repeatView.setOnClickListener( this );
		}
		// No null check is made here: the layout must contain R.id.recycler, and playTrack,
		// updateControls and the receivers read recyclerView directly.
		recyclerView = findViewById( R.id.recycler );
		recyclerView.setHasFixedSize( true );
		layoutManager = new LinearLayoutManager( Audio542430.this );
		recyclerView.setLayoutManager( layoutManager );
		if ( shareAppId == -1 ) {
			shareAppId = AppInfo.getShareAppId( Audio542430.this );
		}
		boolean gettingTI = false;
		// The dialog state is restored first because the playlist request below depends on it: a
		// non-null pendingItem marks a lookup that was in progress.
		if ( savedInstanceState != null ) {
			showingTI = savedInstanceState.getBoolean( SHOWING_TRACK_INFO_KEY );
			showingTrackInfo = showingTI;
			lastFailedUrl = savedInstanceState.getString( LAST_BAD7_HTML_KEY );
			pendingItem = savedInstanceState.getParcelable( GETTING_TRACK_INFO_KEY );
			if ( pendingItem != null ) {
				gettingTI = true;
			}
			trackInfoTitle = savedInstanceState.getString( TRACK_INFO_TITLE_KEY );
			trackInfoAlbum = savedInstanceState.getString( TRACK_INFO_ALBUM_KEY );
			trackInfoArtist = savedInstanceState.getString( TRACK_INFO_ARTIST_KEY );
			trackInfoYear = savedInstanceState.getString( TRACK_INFO_YEAR_KEY );
			trackInfoShoutcast = savedInstanceState.getString( TRACK_INFO_SHOUTCAST_KEY );
			trackInfoDescription = savedInstanceState.getString( TRACK_INFO_DESCRIPTION_KEY );
			trackInfoScrollY = savedInstanceState.getInt( TRACK_INFO_SCROLL_Y_KEY, 0 );
			statusText = savedInstanceState.getString( STATUS_TEXT_KEY );
			// Puts the saved status line back before any service is bound.
			if ( statusText != null ) {
				setTrackTitle( statusText );
			}
			startProgressWhenReady = savedInstanceState.getBoolean( START_PROGRESS_WHEN_ACTION_READY_KEY );
			needRefreshAction = savedInstanceState.getBoolean( NEED_REFRESH_ACTION_KEY );
			playlistExpandable = savedInstanceState.getBoolean( PLAYLIST_IS_EXPANDABLE_KEY );
		}
		Intent intent = getIntent();
		if ( intent != null ) {
			autoPlayTrack = intent.getIntExtra( AUTO_PLAY_TRACK_KEY, -1 );
		}
		resumePending = false;
		// If the manager is idle, the playlist source is decided here. Example: a first launch
		// with no dialog state gives maxAgeMillis = 1000*60*60*24 = 86,400,000, which fits in an
		// int before widening to long. If a track info dialog was showing or loading, 0 is passed
		// instead. The value reaches the manager as MAX_AGE_MILLISECS.
		if ( !Audio542430_PlaylistManager.isLoadingOrExpanding( this ) ) {
			playlistExpandable = Playlist.isExpandable( this, R.array.Audio542430_track_types, R.array.Audio542430_track_files );
			if ( playlistExpandable ) {
				needRefreshAction = true;
				long maxAgeMillis = showingTI ? 0 : gettingTI ? 0 : 1000 * 60 * 60 * 24;
				loadPlaylistFile( maxAgeMillis );
			} else {
				// A non-expandable playlist is built synchronously from the four parallel resource
				// arrays, with modes read from preferences, so refreshList can show it at once. If
				// the service is still unbound, autoplay waits for the connection.
				Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander( this );
				playlistBuilder.path = "Audio542430/playlist_983815_844351_542430";
				Playlist.PlaylistExpander trackBuilder = playlistBuilder
						.addTracks( Audio542430.this, R.array.Audio542430_track_files, R.array.Audio542430_track_titles, R.array.Audio542430_track_descriptions, R.array.Audio542430_track_types );
				trackBuilder.origin = Playlist.Origin.AUTOMATIC;
				trackBuilder.playlistMode = loadPlaylistMode();
				trackBuilder.repeatMode = loadRepeatMode();
				trackBuilder.ownerClassName = getClass().getName();
				playlist = trackBuilder.build();
				refreshList();
			}
		} else {
			// The manager is already busy, so playlist stays null until its broadcast arrives. The
			// flags are recomputed only on a fresh start, because otherwise saved state restored
			// them; the spinner is requested only for an expand.
			if ( savedInstanceState == null ) {
				needRefreshAction = Playlist.isExpandable( this, R.array.Audio542430_track_types, R.array.Audio542430_track_files );
				playlistExpandable = needRefreshAction;
			}
			if ( Audio542430_PlaylistManager.isExpanding( this ) ) {
				showRefreshItem();
			}
		}
		// Makes the hardware volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream( AudioManager.STREAM_MUSIC );
		LinearLayout adLayout = findViewById( R.id.contentAdLayout );
		AdManager.showBanner( this, adLayout );
		final Display display = ( ( WindowManager ) getSystemService( WINDOW_SERVICE ) ).getDefaultDisplay();
		if ( display != null ) {
			initialRotation = display.getRotation();
		}
		// Tints the controls from the theme now; onToolbarSwatchReady may repaint them later with
		// a toolbar text color.
		applyColors( -1 );
	}
	// -1 means: take the primary color from the toolbar theme
	private void applyColors( int textColor ) {
		if ( textColor == -1 ) {
			int toolbarThemeAttr = ThemeUtils.getResourceId( this, R.attr.toolbar_theme );
			if ( toolbarThemeAttr != 0 ) {
				primaryColor = ThemeUtils.getPrimaryTextColor( ThemeUtils.getThemedContext( this, toolbarThemeAttr ) );
			}
		} else {
			primaryColor = textColor;
		}
		// With no toolbar theme, secondaryColor equals primaryColor, so shuffle and repeat then
		// look the same on and off.
		secondaryColor = primaryColor;
		int toolbarThemeAttr = ThemeUtils.getResourceId( this, R.attr.toolbar_theme );
		if ( toolbarThemeAttr != 0 ) {
			secondaryColor = ThemeUtils.getSecondaryTextColor( ThemeUtils.getThemedContext( this, toolbarThemeAttr ), primaryColor );
		}
		// Play, pause, prev, next, the title and both time labels take primaryColor. Shuffle and
		// repeat start in secondaryColor, and updateShuffleIcon and updateRepeatIcon switch them
		// to primaryColor when they are on.
		final ImageView playbutton = findViewById( R.id.play );
		if ( playbutton != null ) {
			playbutton.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
		}
		final ImageView pausebutton = findViewById( R.id.pause );
		if ( pausebutton != null ) {
			pausebutton.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
		}
		TextView tt = findViewById( R.id.track_title );
		if ( tt != null ) {
			tt.setTextColor( primaryColor );
		}
		TextView ct = findViewById( R.id.time_current );
		if ( ct != null ) {
			ct.setTextColor( primaryColor );
		}
		final ImageView prevbutton = findViewById( R.id.prev );
		if ( prevbutton != null ) {
			prevbutton.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
		}
		final ImageView nextbutton = findViewById( R.id.next );
		if ( nextbutton != null ) {
			nextbutton.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
		}
		final ImageView shufflebutton = findViewById( R.id.indicator_shuffle );
		if ( shufflebutton != null ) {
			shufflebutton.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
		}
		final ImageView repeatbutton = findViewById( R.id.indicator_repeat );
		if ( repeatbutton != null ) {
			repeatbutton.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
		}
		TextView tott = findViewById( R.id.time_total );
		if ( tott != null ) {
			tott.setTextColor( primaryColor );
		}
	}
	@Override
	protected void onStart() {
		super.onStart();
		playbackMode = PodcastPreferences.getSourceType( this );
		// Binds only if the service is neither bound nor binding. serviceBinding is set before
		// bindService returns because onServiceConnected arrives later.
		if ( !serviceBound && !serviceBinding ) {
			serviceBinding = true;
			Intent intent = new Intent( "com.mivorio.dev844351.app983815.audio.action.START", null, this, AudioService.class );
			// PLAYER_TYPE 0 is the same value the play intents in this class send.
			intent.putExtra( "com.mivorio.dev844351.app983815.extra.PLAYER_TYPE", 0 );
			bindService( intent, audioServiceConnection, Context.BIND_AUTO_CREATE );
		}
		// cacheBound turns true only in the connection callback.
		if ( !cacheBound ) {
			bindService( new Intent( this, AudioCacheService.class ), cacheServiceConnection, Context.BIND_AUTO_CREATE );
		}
		// Each receiver is registered only when its field is null, and onStop unregisters it and
		// nulls the field, so every start registers exactly one of each. All go through
		// LocalBroadcastManager, so only broadcasts sent inside this app's process arrive.
		if ( audioServiceReceiver == null ) {
			IntentFilter filter = new IntentFilter( "com.mivorio.dev844351.app983815.broadcast.STATE_CHANGED" );
			filter.addAction( "com.mivorio.dev844351.app983815.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			filter.addAction( "com.mivorio.dev844351.app983815.broadcast.POSITION_CHANGED" );
			filter.addAction( "com.mivorio.dev844351.app983815.broadcast.TRACK_CHANGED" );
			filter.addAction( "com.mivorio.dev844351.app983815.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			audioServiceReceiver = new AudioServiceReceiver();
			localBroadcastManager.registerReceiver( audioServiceReceiver, filter );
		}
		if ( setRingtoneReceiver == null ) {
			IntentFilter filter = new IntentFilter( "com.mivorio.dev844351.app983815.SetRingtoneService.RINGTONE_SET" );
			filter.addAction( "com.mivorio.dev844351.app983815.SetRingtoneService.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			setRingtoneReceiver = new SetRingtoneReceiver();
			localBroadcastManager.registerReceiver( setRingtoneReceiver, filter );
		}
		if ( playlistManagerReceiver == null ) {
			IntentFilter filter = new IntentFilter( "com.mivorio.dev844351.app983815.Audio542430.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			filter.addAction( "com.mivorio.dev844351.app983815.Audio542430.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			filter.addAction( "com.mivorio.dev844351.app983815.Audio542430.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			filter.addAction( "com.mivorio.dev844351.app983815.Audio542430.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			filter.addAction( "com.mivorio.dev844351.app983815.Audio542430.PlaylistManager.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			playlistManagerReceiver = new PlaylistManagerReceiver();
			localBroadcastManager.registerReceiver( playlistManagerReceiver, filter );
		}
		// audioService is not cleared in onStop, so after a restart this call sees the reference
		// from the previous binding until onServiceConnected replaces it. On the first start it is
		// null and the bar shows the no-track state.
		updateControls();
	}
	@Override
	protected void onRestart() {
		super.onRestart();
		// Only an expandable playlist is refreshed on return. A manager status of EXPANDED starts
		// a new expansion, SAVED reloads the saved file with a one-day max age, and any other
		// status does nothing here.
		if ( playlistExpandable ) {
			AdManager.reset();
			PlaylistStatus status = Audio542430_PlaylistManager.getStatus( this );
			if ( status == PlaylistStatus.EXPANDED ) {
				expandPlaylist();
			} else if ( status == PlaylistStatus.SAVED ) {
				long maxAgeMillis = 1000 * 60 * 60 * 24;
				loadPlaylistFile( maxAgeMillis );
			}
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
	@Override
	protected void onPause() {
		super.onPause();
		// Saves the list position and player state on every pause, so refreshList can scroll back
		// after recreation.
		savePlaybackState();
		retainingInstance = false;
	}
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = findViewById( R.id.contentAdLayout );
		AdManager.showBanner( this, adLayout );
	}
	@Override
	protected void onStop() {
		super.onStop();
		// Saves the playlist through the manager unless the manager reports it is already saving
		// or expanding.
		if ( playlistExpandable && !Audio542430_PlaylistManager.isSavingOrExpanding( this ) ) {
			savePlaylistFile();
		}
		// Cancelling with interruption makes the sync loop stop at its next isCancelled check and
		// skips the redraw in onPostExecute.
		if ( cacheSyncTask != null ) {
			cacheSyncTask.cancel( true );
			cacheSyncTask = null;
		}
		if ( serviceBound || serviceBinding ) {
			unbindService( audioServiceConnection );
			serviceBound = false;
			serviceBinding = false;
		}
		if ( cacheBound ) {
			unbindService( cacheServiceConnection );
			cacheBound = false;
		}
		if ( audioServiceReceiver != null ) {
			localBroadcastManager.unregisterReceiver( audioServiceReceiver );
			audioServiceReceiver = null;
		}
		if ( setRingtoneReceiver != null ) {
			localBroadcastManager.unregisterReceiver( setRingtoneReceiver );
			setRingtoneReceiver = null;
		}
		if ( playlistManagerReceiver != null ) {
			localBroadcastManager.unregisterReceiver( playlistManagerReceiver );
			playlistManagerReceiver = null;
		}
		// Nulled so that setTrackTitle and updateControls look the views up again after a restart.
		// The seekBar null also stops progressRunnable from rescheduling itself.
		trackTitleView = null;
		seekBar = null;
		// Drops any spinner, since the receivers that would end it are now unregistered.
		hideRefreshItem();
	}
	@Override
	protected void onDestroy() {
		// Cancels a running track info lookup and forgets the item, so nothing is resumed from it.
		if ( pendingTask != null ) {
			pendingTask.cancel( true );
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration-change restart; onPause resets the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	@Override
	public void onSaveInstanceState( Bundle outState ) {
		super.onSaveInstanceState( outState );
		// pendingItem is stored only while non-null, so reading it back as null means no lookup
		// was running.
		if ( pendingItem != null ) {
			outState.putParcelable( GETTING_TRACK_INFO_KEY, pendingItem );
		}
		outState.putString( LAST_BAD7_HTML_KEY, lastFailedUrl );
		outState.putBoolean( SHOWING_TRACK_INFO_KEY, showingTrackInfo );
		// The scroll offset is read from the live view only while the info dialog shows. Otherwise
		// the key is left out and onCreate reads the default 0.
		if ( showingTrackInfo && trackInfoView != null ) {
			View scrollview = trackInfoView.findViewById( R.id.scrollview );
			if ( scrollview != null ) {
				trackInfoScrollY = scrollview.getScrollY();
				outState.putInt( TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY );
			}
		}
		outState.putString( TRACK_INFO_TITLE_KEY, trackInfoTitle );
		outState.putString( TRACK_INFO_ALBUM_KEY, trackInfoAlbum );
		outState.putString( TRACK_INFO_ARTIST_KEY, trackInfoArtist );
		outState.putString( TRACK_INFO_YEAR_KEY, trackInfoYear );
		outState.putString( TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast );
		outState.putString( TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription );
		outState.putBoolean( START_PROGRESS_WHEN_ACTION_READY_KEY, startProgressWhenReady );
		outState.putBoolean( NEED_REFRESH_ACTION_KEY, needRefreshAction );
		outState.putBoolean( PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable );
		outState.putString( STATUS_TEXT_KEY, statusText );
	}
	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState ) {
		super.onRestoreInstanceState( savedInstanceState );
	}
	private void expandPlaylist() {
		// Hands the manager an empty shell carrying path, modes and owner through the static
		// setCurrentPlaylist, plus the resource array ids to fill it from. The manager is asked to
		// save after expanding. It answers with PLAYLIST_EXPANDED or ERROR, which
		// PlaylistManagerReceiver handles, and both of those end the spinner shown here.
		Intent expandIntent = new Intent( "com.mivorio.dev844351.app983815.Audio542430.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio542430_PlaylistManager.class );
		Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander( this );
		playlistBuilder.path = "Audio542430/playlist_983815_844351_542430";
		playlistBuilder.origin = Playlist.Origin.AUTOMATIC;
		playlistBuilder.playlistMode = loadPlaylistMode();
		playlistBuilder.repeatMode = loadRepeatMode();
		playlistBuilder.ownerClassName = getClass().getName();
		Audio542430_PlaylistManager.setCurrentPlaylist( playlistBuilder.build() );
		expandIntent.putExtra( "com.mivorio.dev844351.app983815.PlaylistManager.extra.FILES_RES_ID", R.array.Audio542430_track_files );
		expandIntent.putExtra( "com.mivorio.dev844351.app983815.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio542430_track_titles );
		expandIntent.putExtra( "com.mivorio.dev844351.app983815.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio542430_track_descriptions );
		expandIntent.putExtra( "com.mivorio.dev844351.app983815.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio542430_track_types );
		expandIntent.putExtra( "com.mivorio.dev844351.app983815.PlaylistManager.extra.FILENAME", "Audio542430_playlist.json" );
		expandIntent.putExtra( "com.mivorio.dev844351.app983815.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
		startService( expandIntent );
		showRefreshItem();
	}
	void refreshList() {
		if ( recyclerView == null ) {
			return;
		}
		// Creates the adapter on the first call and afterwards only swaps its playlist, then
		// scrolls to the listIndex that savePlaybackState stored.
		if ( recyclerView.getAdapter() == null ) {
			PlaylistAdapter adapter = new PlaylistAdapter( this, Audio542430.this, Audio542430.this, playlist, R.layout.audio_list_row_audio542430 );
			recyclerView.setAdapter( adapter );
		} else {
			PlaylistAdapter adapter = ( PlaylistAdapter ) recyclerView.getAdapter();
			if ( adapter != null ) {
				adapter.setPlaylist( playlist );
			}
		}
		final SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
		if ( prefs != null ) {
			int savedIndex = prefs.getInt( "listIndex", 0 );
			if ( layoutManager != null ) {
				layoutManager.scrollToPosition( savedIndex );
			}
		}
		// Autoplay runs only with a bound service. Example: autoPlayTrack 3 plays row 3 if the
		// service is stopped, or if it is paused on another playlist. If it is playing anything,
		// nothing starts, yet autoPlayTrack still drops to -1. Without a service the value is kept
		// for onServiceConnected.
		if ( playlist != null ) {
			if ( audioService != null ) {
				if ( autoPlayTrack >= 0 ) {
					boolean playingPlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
					if ( audioService.isStopped() ) {
						playTrack( autoPlayTrack );
					} else if ( audioService.isPaused() && !playingPlaylist ) {
						playTrack( autoPlayTrack );
					}
					autoPlayTrack = -1;
				} else if ( resumePending ) {
					boolean playingPlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
					if ( audioService.isStopped() ) {
						playTrack( 0 );
					} else if ( audioService.isPaused() && !playingPlaylist ) {
						playTrack( 0 );
					}
				} else {
					// With neither autoplay nor resume pending, there is nothing to start.
					return;
				}
				resumePending = false;
			}
		}
	}
	@Override
	public final void onItemClick( int index ) {
		// A negative index, such as RecyclerView.NO_POSITION, is ignored.
		if ( index < 0 ) {
			return;
		}
		playTrack( index );
	}
	private void playTrack( int index ) {
		// Moves the local current index first, then reads the item from the adapter; nothing is
		// sent unless both the item and the service exist.
		if ( playlist != null ) {
			playlist.setCurrentIndex( index );
		}
		PlaylistAdapter adapter = ( PlaylistAdapter ) recyclerView.getAdapter();
		AudioItem item = null;
		if ( adapter != null ) {
			item = ( AudioItem ) adapter.getItem( index );
		}
		if ( item != null && audioService != null ) {
			// The service gets this playlist and starts the track from the beginning rather than
			// from a saved position; the row travels as TRACK_INDEX.
			audioService.setPlaylist( playlist );
			audioService.startPosition = 0;
			audioService.setRestorePosition( false );
			Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
			intent.putExtra( "com.mivorio.dev844351.app983815.extra.TRACK_INDEX", index );
			startService( intent );
			// Nulling the title view makes the next updateControls refresh the title from the
			// service.
			trackTitleView = null;
			// If the service is not bound, this binds with the same intent so updateControls runs
			// from onServiceConnected; otherwise the bar refreshes now.
			if ( !serviceBound ) {
				serviceBinding = true;
				bindService( intent, audioServiceConnection, Context.BIND_AUTO_CREATE );
			} else {
				updateControls();
			}
		}
	}
	private SharedPreferences getModePreferences() {
		return getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
	}
	private void setRepeatMode( Playlist.RepeatMode mode, String toastMessage ) {
		// Applies the mode to the service and the local playlist and repaints the icon. It then
		// commits the name synchronously so the next loadRepeatMode reads it. A null or empty
		// message shows no toast.
		if ( audioService != null ) {
			audioService.setRepeatMode( mode );
		}
		if ( playlist != null ) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon( mode );
		SharedPreferences prefs = getModePreferences();
		if ( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null ) {
				editor.putString( REPEAT_MODE_KEY, mode.name() );
				editor.commit();
			}
		}
		if ( toastMessage != null && toastMessage.length() > 0 ) {
			showToast( toastMessage );
		}
	}
	private void setPlaylistMode( Playlist.PlaylistMode mode, String toastMessage ) {
		Playlist shuffledPlaylist = null;
		// Shuffles the local playlist in place when shuffle turns on. The service's playlist gets
		// the mode too. It is reshuffled only when hasSameOrder finds its order differs from the
		// local one, or when there is no local playlist.
		if ( playlist != null ) {
			playlist.playlistMode = mode;
			if ( mode == Playlist.PlaylistMode.SHUFFLE ) {
				playlist.shuffle();
			}
			shuffledPlaylist = playlist;
		}
		if ( audioService != null ) {
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if ( audioServicePlaylist != null ) {
				audioServicePlaylist.playlistMode = mode;
				if ( mode == Playlist.PlaylistMode.SHUFFLE ) {
					boolean sameOrder = shuffledPlaylist != null ? audioServicePlaylist.hasSameOrder( shuffledPlaylist ) : false;
					if ( !sameOrder ) {
						audioServicePlaylist.shuffle();
					}
				}
			}
		}
		updateShuffleIcon( mode );
		SharedPreferences prefs = getModePreferences();
		if ( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null ) {
				editor.putString( PLAYLIST_MODE_KEY, mode.name() );
				editor.commit();
			}
		}
		if ( toastMessage != null && toastMessage.length() > 0 ) {
			showToast( toastMessage );
		}
	}
	/**
	 * The stored preference wins, defaulting to OFF. The playlist, service and OFF fallbacks are
	 * reached only when getModePreferences returns null. A stored name that is not a RepeatMode
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getModePreferences();
		if ( prefs != null ) {
			String modeString = prefs.getString( REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name() );
			mode = Playlist.RepeatMode.valueOf( modeString );
		}
		if ( mode == null ) {
			if ( playlist != null ) {
				mode = playlist.repeatMode;
			} else if ( audioService != null ) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}
	/**
	 * Same scheme as loadRepeatMode, with SEQUENTIAL as both the default and the last fallback.
	 */
	private Playlist.PlaylistMode loadPlaylistMode() {
		Playlist.PlaylistMode mode = null;
		SharedPreferences prefs = getModePreferences();
		if ( prefs != null ) {
			String modeString = prefs.getString( PLAYLIST_MODE_KEY, Playlist.PlaylistMode.SEQUENTIAL.name() );
			mode = Playlist.PlaylistMode.valueOf( modeString );
		}
		if ( mode == null ) {
			if ( playlist != null ) {
				mode = playlist.playlistMode;
			} else if ( audioService != null ) {
				mode = audioService.getPlaylistMode();
			} else {
				mode = Playlist.PlaylistMode.SEQUENTIAL;
			}
		}
		return mode;
	}
	private void savePlaybackState() {
		// Stores the first fully visible row; RecyclerView.NO_POSITION, for example with an empty
		// list, becomes 0. The player state name and current index are written only when a
		// playlist exists, and commit writes them synchronously.
		if ( layoutManager == null ) {
			return;
		}
		int position = layoutManager.findFirstCompletelyVisibleItemPosition();
		if ( position == RecyclerView.NO_POSITION ) {
			position = 0;
		}
		SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
		if ( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null ) {
				editor.putInt( "listIndex", position );
				if ( playlist != null ) {
					editor.putString( "playerState", playlist.playerState.name() );
					editor.putInt( "currentTrack", playlist.getCurrentIndex() );
				}
				editor.commit();
			}
		}
	}
	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate( R.menu.audio_list_options_menu, menu );
		// With showShareOption set, the share action is forced into the toolbar with its icon. The
		// refresh item is kept only for expandable playlists. If a spinner was requested before
		// this menu existed, startProgressWhenReady triggers it now.
		if ( showShareOption ) {
			MenuItem shareOption = menu.findItem( R.id.share );
			if ( shareOption != null ) {
				shareOption.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
				shareOption.setIcon( R.drawable.ic_share_black_24dp );
			}
		} else {
			menu.removeItem( R.id.share );
		}
		if ( needRefreshAction ) {
			refreshItem = menu.findItem( R.id.refresh );
			if ( startProgressWhenReady ) {
				showRefreshItem();
			}
		} else {
			refreshItem = null;
			menu.removeItem( R.id.refresh );
		}
		// Calls the base class's three-argument overload with this inflater and false.
		return super.onCreateOptionsMenu( inflater, menu, false );
	}
	@Override
	public boolean onPrepareOptionsMenu( Menu menu ) {
		// Checks the submenu entries from the stored modes each time the menu opens, so they
		// follow changes made through the play bar buttons. Any repeat mode other than ONE_TRACK
		// and ALL_TRACKS checks repeat_mode_off.
		MenuItem shuffleOption = menu.findItem( R.id.shuffle_mode );
		if ( shuffleOption != null ) {
			SubMenu shuffleSub = shuffleOption.getSubMenu();
			if ( shuffleSub != null ) {
				Playlist.PlaylistMode mode = loadPlaylistMode();
				int which;
				if ( mode == Playlist.PlaylistMode.SEQUENTIAL ) {
					which = R.id.shuffle_mode_off;
				} else {
					which = R.id.shuffle_mode_on;
				}
				MenuItem optionToCheck = shuffleSub.findItem( which );
				if ( optionToCheck != null ) {
					optionToCheck.setChecked( true );
				}
			}
		}
		MenuItem repeatOption = menu.findItem( R.id.repeat_mode );
		if ( repeatOption != null ) {
			SubMenu repeatSub = repeatOption.getSubMenu();
			if ( repeatSub != null ) {
				Playlist.RepeatMode mode = loadRepeatMode();
				int which = R.id.repeat_mode_off;
				switch ( mode ) {
					case ONE_TRACK:
						which = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						which = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem optionToCheck = repeatSub.findItem( which );
				if ( optionToCheck != null ) {
					optionToCheck.setChecked( true );
				}
			}
		}
		return super.onPrepareOptionsMenu( menu );
	}
	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		// sawIt reports whether this handler consumed the item; when it stays false, the base
		// class handles the item.
		boolean sawIt = false;
		switch ( item.getItemId() ) {
			case R.id.goto_current_track:
				Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
				sawIt = true;
				break;
			case R.id.refresh:
				// Saves the list position first so the refreshed list can scroll back to it.
				savePlaybackState();
				expandPlaylist();
				sawIt = true;
				break;
			// Repeat choices are consumed only when a playlist is loaded; without one they pass to
			// the base class.
			case R.id.repeat_mode_off:
				if ( playlist != null ) {
					setRepeatMode( Playlist.RepeatMode.OFF, null );
					sawIt = true;
				}
				break;
			case R.id.repeat_mode_single:
				if ( playlist != null ) {
					setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
					sawIt = true;
				}
				break;
			case R.id.repeat_mode_all:
				if ( playlist != null ) {
					setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
					sawIt = true;
				}
				break;
			// Shuffle choices take effect but leave sawIt false, so the base class receives the
			// item too.
			case R.id.shuffle_mode_on:
				setPlaylistMode( Playlist.PlaylistMode.SHUFFLE, null );
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode( Playlist.PlaylistMode.SEQUENTIAL, null );
				break;
			case R.id.share:
				// Example: a current service track whose now-playing text is "Song" and whose url
				// u is shareable gives listening_to("Song"), a space, then u. A now-playing text
				// equal to no_track is skipped. Without a service track, the local current item
				// goes through buildShareText. An empty result falls back to listening_to with the
				// share app's name.
				String content = "";
				if ( audioService != null && audioService.hasCurrentTrack() ) {
					String title = audioService.getNowPlayingText();
					if ( title != null && title.length() > 0 && !title.equals( getString( R.string.no_track ) ) ) {
						content = getString( R.string.listening_to, title );
					}
					AudioItem i = audioService.getCurrentItem();
					if ( i != null && i.hasShareableUrl() ) {
						if ( content.length() > 0 ) {
							content += " ";
						}
						content += i.url;
					}
				} else {
					if ( playlist != null ) {
						if ( playlist.getCurrentIndex() != -1 ) {
							AudioItem i = playlist.getCurrentItem();
							content = buildShareText( i );
						}
					}
				}
				if ( content.length() == 0 ) {
					content = getString( R.string.listening_to, AppInfo.getShareAppName( this, shareAppId ) );
				}
				Intent shareIntent = new Intent( Intent.ACTION_SEND );
				shareIntent.setType( "text/plain" );
				shareIntent.putExtra( Intent.EXTRA_TEXT, content );
				startActivity( shareIntent );
				sawIt = true;
				break;
			case R.id.stop:
				if ( audioService != null ) {
					Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
					startService( intent );
				}
				sawIt = true;
				break;
		}
		return sawIt || super.onOptionsItemSelected( item );
	}
	private boolean isPlayingPlaylist() {
		// True only when the service is bound, a playlist is loaded, and the service's playlist is
		// the same one.
		return ( audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() ) );
	}
	@Override
	public final void onCreateItemContextMenu( ContextMenu menu, int position ) {
		// Adds nothing for a missing playlist or an invalid row. A null item still gets the sound
		// and share entries under a generic header, but no info, cache or playback entries.
		if ( playlist == null || !playlist.isValidIndex( position ) ) {
			return;
		}
		AudioItem item = playlist.getItem( position );
		if ( item == null ) {
			menu.setHeaderTitle( R.string.audio_context_menu_title );
		} else {
			menu.setHeaderTitle( item.title );
			menu.add( CONTEXT_MENU_CATEGORY_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info );
		}
		// The ringtone entry also requires a telephony radio.
		if ( allowRingtone && isPhoneCapable() ) {
			menu.add( CONTEXT_MENU_CATEGORY_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone );
		}
		if ( allowNotificationSound ) {
			menu.add( CONTEXT_MENU_CATEGORY_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound );
		}
		if ( allowAlarmSound ) {
			menu.add( CONTEXT_MENU_CATEGORY_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound );
		}
		if ( allowShare ) {
			menu.add( CONTEXT_MENU_CATEGORY_SHARE, position, Menu.NONE, R.string.audio_context_menu_share );
		}
		if ( item == null ) {
			return;
		}
		// Cache actions apply to remote tracks that aren't live streams; player actions to the
		// row that is the current track of the playlist the service plays.
		boolean current = isPlayingPlaylist() && playlist.isCurrentIndex( position );
		// Without a cache connection the status is NONE and cached is false, so neither a cancel
		// entry nor a delete-cached entry appears.
		CacheItem.Status cacheStatus = cacheService != null ? cacheService.getItem( item.url ).status : CacheItem.Status.NONE;
		boolean downloading = cacheStatus == CacheItem.Status.QUEUED || cacheStatus == CacheItem.Status.DOWNLOADING;
		boolean cached = cacheService != null && cacheService.hasFile( item.url );
		if ( item.isCacheable() && !item.contentType.isLiveStream() && !cached && !downloading ) {
			menu.add( CONTEXT_MENU_CATEGORY_ACTION_DOWNLOAD_AND_PLAY, position, Menu.NONE, R.string.audio_context_menu_download_and_play );
			menu.add( CONTEXT_MENU_CATEGORY_ACTION_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_download );
		}
		if ( downloading ) {
			menu.add( CONTEXT_MENU_CATEGORY_ACTION_CANCEL_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_cancel_download );
		}
		// current is true only with a bound service, so isPlaying and isStopped are called only
		// then. Example: on the current row while playing, Pause and Stop appear but not Play. On
		// any other row, Play is the only one of the three.
		if ( !current || !audioService.isPlaying() ) {
			menu.add( CONTEXT_MENU_CATEGORY_ACTION_PLAY, position, Menu.NONE, R.string.audio_context_menu_play );
		}
		if ( current && audioService.isPlaying() ) {
			menu.add( CONTEXT_MENU_CATEGORY_ACTION_PAUSE, position, Menu.NONE, R.string.audio_context_menu_pause );
		}
		if ( current && !audioService.isStopped() ) {
			menu.add( CONTEXT_MENU_CATEGORY_ACTION_STOP, position, Menu.NONE, R.string.audio_context_menu_stop );
		}
		// Delete progress needs a bound service and either the current row or a cache connection,
		// matching the two branches of its handler.
		if ( audioService != null && ( current || cacheService != null ) ) {
			menu.add( CONTEXT_MENU_CATEGORY_ACTION_DELETE_PROGRESS, position, Menu.NONE, R.string.audio_context_menu_delete_progress );
		}
		if ( cached ) {
			menu.add( CONTEXT_MENU_CATEGORY_ACTION_DELETE_CACHED, position, Menu.NONE, R.string.audio_context_menu_delete_cached );
		}
	}
	@Override
	public boolean onContextItemSelected( MenuItem item ) {
		int index = item.getItemId();
		// Item id -1 is not a row position, so the item goes to the base class.
		if ( index == -1 ) {
			return super.onContextItemSelected( item );
		}
		int groupId = item.getGroupId();
		// Only records the item and opens the wait dialog; onPrepareDialog starts the lookup.
		if ( groupId == CONTEXT_MENU_CATEGORY_TRACK_INFO ) {
			if ( playlist != null ) {
				AudioItem audioItem = playlist.getItem( index );
				if ( audioItem != null ) {
					audioItem.contentType.isLiveStream();
					pendingItem = audioItem;
					showDialog( TRACK_INFO_WAIT_DIALOG_ID );
				}
			}
			return true;
		}
		Intent intent = null;
		AudioItem audioItem = null;
		switch ( groupId ) {
			// Ringtone, notification and alarm share one flow. If the app cannot write system
			// settings, a dialog sends the user to the settings screen and onActivityResult
			// resumes the flow. Otherwise the storage permission step runs next, and
			// setRingtoneFor ends it.
			case CONTEXT_MENU_CATEGORY_RINGTONE:
				if ( allowRingtone ) {
					if ( canWriteSettings() ) {
						ensureStoragePermission( PERMISSION_REQUEST_FOR_RINGTONE_WRITE, index );
					} else {
						ensureWriteSettingsPermission( PERMISSION_REQUEST_FOR_RINGTONE_WRITE, index );
					}
				}
				break;
			case CONTEXT_MENU_CATEGORY_NOTIFICATION:
				if ( allowNotificationSound ) {
					if ( canWriteSettings() ) {
						ensureStoragePermission( PERMISSION_REQUEST_FOR_NOTIFICATION_WRITE, index );
					} else {
						ensureWriteSettingsPermission( PERMISSION_REQUEST_FOR_NOTIFICATION_WRITE, index );
					}
				}
				break;
			case CONTEXT_MENU_CATEGORY_ALARM:
				if ( allowAlarmSound ) {
					if ( canWriteSettings() ) {
						ensureStoragePermission( PERMISSION_REQUEST_FOR_ALARM_WRITE, index );
					} else {
						ensureWriteSettingsPermission( PERMISSION_REQUEST_FOR_ALARM_WRITE, index );
					}
				}
				break;
			// Shares the long-pressed row's text, or the app-name fallback when buildShareText
			// returns an empty string.
			case CONTEXT_MENU_CATEGORY_SHARE:
				if ( allowShare ) {
					if ( playlist != null ) {
						audioItem = playlist.getItem( index );
						if ( audioItem != null ) {
							String content = buildShareText( audioItem );
							if ( content.length() == 0 ) {
								content = getString( R.string.listening_to, AppInfo.getShareAppName( this, shareAppId ) );
							}
							intent = new Intent( Intent.ACTION_SEND );
							intent.setType( "text/plain" );
							intent.putExtra( Intent.EXTRA_TEXT, content );
						} else {
							Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
						}
					} else {
						Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
					}
					if ( intent != null ) {
						startActivity( intent );
					}
				}
				break;
			// Queues the download together with a PendingIntent that later plays this row. The
			// play intent carries the row, the playlist id, the manager's action prefix and the
			// title when non-empty. It also carries a second PendingIntent wrapping the manager's
			// load intent for the playlist file. Each PendingIntent gets its own code from
			// RequestCodes.next().
			case CONTEXT_MENU_CATEGORY_ACTION_DOWNLOAD_AND_PLAY:
				if ( playlist != null ) {
					audioItem = playlist.getItem( index );
					if ( audioItem != null && audioItem.isCacheable() && !audioItem.contentType.isLiveStream() ) {
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent( "com.mivorio.dev844351.app983815.audio.action.PLAY", null, this, AudioService.class );
						playIntent.putExtra( "com.mivorio.dev844351.app983815.extra.TRACK_INDEX", index );
						playIntent.putExtra( "com.mivorio.dev844351.app983815.extra.PLAYER_TYPE", 0 );
						if ( currentPlaylist != null ) {
							playIntent.putExtra( "com.mivorio.dev844351.app983815.extra.PLAYLIST_ID", currentPlaylist.id );
						}
						playIntent.putExtra( "com.mivorio.dev844351.app983815.extra.PLAYLIST_MANAGER_PREFIX", Audio542430_PlaylistManager.getActionPrefix() );
						if ( title != null && !title.isEmpty() ) {
							playIntent.putExtra( "com.mivorio.dev844351.app983815.extra.TITLE", title );
						}
						Intent loadIntent = Audio542430_PlaylistManager.createLoadIntent( this, "Audio542430_playlist.json" );
						playIntent.putExtra( "com.mivorio.dev844351.app983815.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService( this, RequestCodes.next(), loadIntent, 0 ) );
						PendingIntent playPendingIntent = PendingIntent.getService( this, requestCode, playIntent, 0 );
						if ( playPendingIntent != null ) {
							if ( cacheService != null ) {
								cacheService.startDownload( audioItem.url, false, true, playPendingIntent );
							} else {
								Intent cacheIntent = new Intent( "com.mivorio.dev844351.app983815.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
								cacheIntent.putExtra( "com.mivorio.dev844351.app983815.extra.FROM_URI", audioItem.url );
								cacheIntent.putExtra( "com.mivorio.dev844351.app983815.extra.AUTOPLAY", true );
								cacheIntent.putExtra( "com.mivorio.dev844351.app983815.extra.AUTOPLAY_INTENT", playPendingIntent );
								startService( cacheIntent );
							}
						} else {
							Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
						}
					}
				}
				break;
			// Plain download; the intent form sends AUTOPLAY false.
			case CONTEXT_MENU_CATEGORY_ACTION_DOWNLOAD:
				if ( playlist != null ) {
					audioItem = playlist.getItem( index );
					if ( audioItem != null && audioItem.isCacheable() && !audioItem.contentType.isLiveStream() ) {
						if ( cacheService != null ) {
							cacheService.download( audioItem.url );
						} else {
							Intent cacheIntent = new Intent( "com.mivorio.dev844351.app983815.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
							cacheIntent.putExtra( "com.mivorio.dev844351.app983815.extra.FROM_URI", audioItem.url );
							cacheIntent.putExtra( "com.mivorio.dev844351.app983815.extra.AUTOPLAY", false );
							startService( cacheIntent );
						}
					}
				}
				break;
			case CONTEXT_MENU_CATEGORY_ACTION_CANCEL_DOWNLOAD:
				// Cancel acts only through a live cache connection; there is no intent form for it
				// here.
				if ( playlist != null && cacheService != null ) {
					audioItem = playlist.getItem( index );
					if ( audioItem != null ) {
						cacheService.cancelDownload( audioItem.url );
					}
				}
				break;
			case CONTEXT_MENU_CATEGORY_ACTION_PLAY:
				playTrack( index );
				break;
			case CONTEXT_MENU_CATEGORY_ACTION_PLAY_WHEN_READY:
				playTrack( index );
				break;
			case CONTEXT_MENU_CATEGORY_ACTION_PAUSE:
				// Pause and stop check again that the row is current in the service's playlist,
				// since playback may have moved on after the menu was built. Both clear the start
				// position first.
				if ( audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( index ) ) {
					audioService.startPosition = 0;
					audioService.setRestorePosition( false );
					Intent pauseIntent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
					startService( pauseIntent );
				}
				break;
			case CONTEXT_MENU_CATEGORY_ACTION_STOP:
				if ( audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( index ) ) {
					audioService.startPosition = 0;
					audioService.setRestorePosition( false );
					Intent stopIntent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
					startService( stopIntent );
				}
				break;
			case CONTEXT_MENU_CATEGORY_ACTION_DELETE_PROGRESS:
				// For the current row, the player seeks to 0 and, with a cache connection, the
				// stored progress is zeroed. For other rows only the stored progress changes,
				// keyed by getTrackKey. The list is redrawn only if something changed.
				if ( audioService != null && playlist != null ) {
					boolean changed = false;
					if ( playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( index ) ) {
						audioService.startPosition = 0;
						audioService.setRestorePosition( false );
						audioService.seekTo( 0 );
						if ( cacheService != null ) {
							cacheService.setProgress( playlist.getTrackKey( index ), 0 );
						}
						changed = true;
					} else if ( cacheService != null ) {
						cacheService.setProgress( playlist.getTrackKey( index ), 0 );
						changed = true;
					}
					if ( changed ) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if ( adapter != null ) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case CONTEXT_MENU_CATEGORY_ACTION_DELETE_CACHED:
				// Deletes through the connection, or through a DELETE intent when the cache is not
				// connected.
				if ( playlist != null ) {
					audioItem = playlist.getItem( index );
					if ( audioItem != null ) {
						if ( cacheService != null ) {
							cacheService.deleteCached( audioItem.url );
						} else {
							Intent deleteCmdIntent = new Intent( "com.mivorio.dev844351.app983815.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
							deleteCmdIntent.putExtra( "com.mivorio.dev844351.app983815.extra.FROM_URI", audioItem.url );
							startService( deleteCmdIntent );
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected( item );
		}
		return true;
	}
	private void ensureStoragePermission( int type, int index ) {
		// Remembers the request first, because the rationale dialog and the system prompt answer
		// later. If permission is already granted, the sound is set at once and the pending pair
		// cleared. Otherwise the answer arrives in onRequestPermissionsResult under the request
		// code.
		pendingRequestCode = type;
		pendingRequestArg = index;
		int hasWritePermission = ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE );
		if ( hasWritePermission != PackageManager.PERMISSION_GRANTED ) {
			// When this returns true, an explanation dialog comes first, and the system is asked
			// only after OK.
			if ( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) ) {
				DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick( DialogInterface dialog, int button ) {
						switch ( button ) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions( Audio542430.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode );
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingRequestArg = -1;
								break;
							default:
								pendingRequestCode = -1;
								pendingRequestArg = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel( DialogInterface dialog ) {
						pendingRequestCode = -1;
						pendingRequestArg = -1;
					}
				};
				showPermissionDialog( getString( R.string.file_save_permission_request ), buttonListener, cancelListener );
			} else {
				ActivityCompat.requestPermissions( this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, type );
			}
		} else {
			switch ( type ) {
				case PERMISSION_REQUEST_FOR_RINGTONE_WRITE:
					setRingtoneFor( index, RINGTONE_TYPE_RINGTONE );
					break;
				case PERMISSION_REQUEST_FOR_NOTIFICATION_WRITE:
					setRingtoneFor( index, RINGTONE_TYPE_NOTIFICATION );
					break;
				case PERMISSION_REQUEST_FOR_ALARM_WRITE:
					setRingtoneFor( index, RINGTONE_TYPE_ALARM );
					break;
			}
			pendingRequestCode = -1;
			pendingRequestArg = -1;
		}
	}
	private void showPermissionDialog( String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener ) {
		// One listener serves both buttons and tells them apart by the button constant. The cancel
		// listener covers back presses and outside taps, which click no button.
		final AlertDialog.Builder builder = new AlertDialog.Builder( this )
				.setMessage( message )
				.setPositiveButton( android.R.string.ok, buttonListener )
				.setNegativeButton( android.R.string.cancel, buttonListener )
				.setOnCancelListener( cancelListener );
		builder.create().show();
	}
	@Override
	public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults ) {
		// The row comes from pendingRequestArg. If that was cleared to -1 and storage is mounted,
		// setRingtoneFor finds no valid row and shows the could-not-get-item toast. The pending
		// pair is cleared after any request code, including codes passed to the base class.
		switch ( requestCode ) {
			case PERMISSION_REQUEST_FOR_RINGTONE_WRITE:
				if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) {
					setRingtoneFor( pendingRequestArg, RINGTONE_TYPE_RINGTONE );
				}
				break;
			case PERMISSION_REQUEST_FOR_NOTIFICATION_WRITE:
				if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) {
					setRingtoneFor( pendingRequestArg, RINGTONE_TYPE_NOTIFICATION );
				}
				break;
			case PERMISSION_REQUEST_FOR_ALARM_WRITE:
				if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) {
					setRingtoneFor( pendingRequestArg, RINGTONE_TYPE_ALARM );
				}
				break;
			default:
				super.onRequestPermissionsResult( requestCode, permissions, grantResults );
				break;
		}
		pendingRequestCode = -1;
		pendingRequestArg = -1;
	}
	private void ensureWriteSettingsPermission( final int type, final int index ) {
		// Always shows the explanation first. OK opens the system screen for this package's
		// write-settings access with code 50, and the return is handled in onActivityResult.
		pendingRequestCode = type;
		pendingRequestArg = index;
		DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick( DialogInterface dialog, int button ) {
				switch ( button ) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
						intent.setData( Uri.parse( "package:com.mivorio.dev844351.app983815" ) );
						startActivityForResult( intent, REQUEST_FOR_MODIFY_WRITE_SETTINGS );
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingRequestArg = -1;
						break;
					default:
						pendingRequestCode = -1;
						pendingRequestArg = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel( DialogInterface dialog ) {
				pendingRequestCode = -1;
				pendingRequestArg = -1;
			}
		};
		showPermissionDialog( getString( R.string.write_settings_permission_request ), buttonListener, cancelListener );
	}
	private boolean canWriteSettings() {
		// Below Build.VERSION_CODES.M there is no runtime check, so the result is always true
		// there.
		boolean hasPermission = true;
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
			hasPermission = Settings.System.canWrite( this );
		}
		return hasPermission;
	}
	void showTrackInfo( final AudioItem item, final DownloadResult result ) {
		// Called with a live stream lookup's result, or with DownloadResult.empty() when the
		// lookup is skipped. The pending fields are cleared here, and the dialog work is posted to
		// the handler so it runs on the UI thread.
		pendingTask = null;
		pendingItem = null;
		if ( handler != null ) {
			handler.post( new Runnable() {
				@Override
				public void run() {
					removeDialog( TRACK_INFO_WAIT_DIALOG_ID );
					// The check compares by reference with what DownloadResult.empty() returns.
					// Both null and that value show only the item title, with no stream block.
					if ( result == null || result == DownloadResult.empty() ) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						// Example: item title "Radio" and current song "Tune" give "Radio", two
						// line separators, then "Tune". The stream block has five lines: status
						// (online when status is non-zero), current and unique listeners, peak,
						// max, and bitrate with no trailing separator.
						String newLine = System.getProperty( "line.separator" );
						if ( result.getCurrentSong().length() > 0 ) {
							trackInfoTitle = item.title + newLine + newLine + result.getCurrentSong();
						} else {
							trackInfoTitle = item.title;
						}
						String status = getString( result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline ) + newLine;
						String listeners = getString( R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners ) + newLine;
						String peak = getString( R.string.metadata_peak_listeners, result.peakListeners ) + newLine;
						String max = getString( R.string.metadata_max_listeners, result.maxListeners ) + newLine;
						String bitrate = getString( R.string.metadata_bitrate, result.bitrate );
						trackInfoShoutcast = status + listeners + peak + max + bitrate;
					}
					// Stream results carry no artist, album or year, so those sections are emptied
					// and hidden.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog( TRACK_INFO_DIALOG_ID );
				}
			} );
		}
	}
	/**
	 * True only for a non-null URL other than lastFailedUrl. When it is false, onPrepareDialog
	 * skips the network lookup and shows the empty result.
	 */
	private boolean isNewTrackInfo( String url ) {
		return url != null && !url.equals( lastFailedUrl );
	}
	@Override
	protected Dialog onCreateDialog( int id ) {
		// Managed dialogs are created once per id and reused until removeDialog, with
		// onPrepareDialog filling them before every show. The info view is kept in trackInfoView
		// for that step and for saving the scroll offset.
		Dialog dialog = null;
		switch ( id ) {
			case TRACK_INFO_DIALOG_ID:
				LayoutInflater inflater = LayoutInflater.from( this );
				trackInfoView = inflater.inflate( R.layout.audio_track_info, null );
				AlertDialog.Builder builder = new AlertDialog.Builder( this ).setTitle( R.string.audio_context_menu_track_info )
						.setView( trackInfoView )
						.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick( DialogInterface dialog, int which ) {
								showingTrackInfo = false;
							}
						} )
						.setOnCancelListener( new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel( DialogInterface dialog ) {
								showingTrackInfo = false;
							}
						} );
				dialog = builder.create();
				break;
			case TRACK_INFO_WAIT_DIALOG_ID:
				// Cancelling the wait dialog cancels the lookup and removes the dialog, so the
				// next showDialog builds a fresh one. With no task running, cancelling only
				// dismisses it.
				ProgressDialog progressDialog = new ProgressDialog( this );
				dialog = progressDialog;
				progressDialog.setMessage( getString( R.string.getting_track_info ) );
				progressDialog.setIndeterminate( true );
				progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel( DialogInterface dialog ) {
						if ( pendingTask != null ) {
							pendingTask.cancel( true );
							pendingTask = null;
							pendingItem = null;
							removeDialog( TRACK_INFO_WAIT_DIALOG_ID );
						}
					}
				} );
				break;
			default:
				dialog = super.onCreateDialog( id );
				break;
		}
		return dialog;
	}
	@Override
	protected void onPrepareDialog( int id, Dialog dialog ) {
		// Runs before each show. For the info dialog it does nothing unless showingTrackInfo is
		// set and the view exists.
		super.onPrepareDialog( id, dialog );
		if ( id == TRACK_INFO_DIALOG_ID ) {
			if ( !showingTrackInfo || trackInfoView == null ) {
				return;
			}
			// Each section below follows one rule: the heading, rule line and text are visible
			// with the value only when it is non-empty; otherwise all three are GONE. An empty
			// title shows the track_has_no_title string instead.
			TextView trackTextView = trackInfoView.findViewById( R.id.title_text );
			if ( trackTextView != null ) {
				if ( trackInfoTitle != null && trackInfoTitle.length() > 0 ) {
					trackTextView.setText( trackInfoTitle );
				} else {
					trackTextView.setText( getString( R.string.track_has_no_title ) );
				}
			}
			View artistHeadingView = trackInfoView.findViewById( R.id.artist_heading );
			View artistLineView = trackInfoView.findViewById( R.id.artist_line );
			TextView artistTextView = trackInfoView.findViewById( R.id.artist_text );
			if ( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
				if ( artistHeadingView != null ) {
					artistHeadingView.setVisibility( View.VISIBLE );
				}
				if ( artistLineView != null ) {
					artistLineView.setVisibility( View.VISIBLE );
				}
				if ( artistTextView != null ) {
					artistTextView.setText( trackInfoArtist );
					artistTextView.setVisibility( View.VISIBLE );
				}
			} else {
				if ( artistHeadingView != null ) {
					artistHeadingView.setVisibility( View.GONE );
				}
				if ( artistLineView != null ) {
					artistLineView.setVisibility( View.GONE );
				}
				if ( artistTextView != null ) {
					artistTextView.setVisibility( View.GONE );
				}
			}
			View albumHeadingView = trackInfoView.findViewById( R.id.album_heading );
			View albumLineView = trackInfoView.findViewById( R.id.album_line );
			TextView albumTextView = trackInfoView.findViewById( R.id.album_text );
			if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
				if ( albumHeadingView != null ) {
					albumHeadingView.setVisibility( View.VISIBLE );
				}
				if ( albumLineView != null ) {
					albumLineView.setVisibility( View.VISIBLE );
				}
				if ( albumTextView != null ) {
					albumTextView.setText( trackInfoAlbum );
					albumTextView.setVisibility( View.VISIBLE );
				}
			} else {
				if ( albumHeadingView != null ) {
					albumHeadingView.setVisibility( View.GONE );
				}
				if ( albumLineView != null ) {
					albumLineView.setVisibility( View.GONE );
				}
				if ( albumTextView != null ) {
					albumTextView.setVisibility( View.GONE );
				}
			}
			View yearHeadingView = trackInfoView.findViewById( R.id.year_heading );
			View yearLineView = trackInfoView.findViewById( R.id.year_line );
			TextView yearTextView = trackInfoView.findViewById( R.id.year_text );
			if ( trackInfoYear != null && trackInfoYear.length() > 0 ) {
				if ( yearHeadingView != null ) {
					yearHeadingView.setVisibility( View.VISIBLE );
				}
				if ( yearLineView != null ) {
					yearLineView.setVisibility( View.VISIBLE );
				}
				if ( yearTextView != null ) {
					yearTextView.setText( trackInfoYear );
					yearTextView.setVisibility( View.VISIBLE );
				}
			} else {
				if ( yearHeadingView != null ) {
					yearHeadingView.setVisibility( View.GONE );
				}
				if ( yearLineView != null ) {
					yearLineView.setVisibility( View.GONE );
				}
				if ( yearTextView != null ) {
					yearTextView.setVisibility( View.GONE );
				}
			}
			View shoutcastHeadingView = trackInfoView.findViewById( R.id.shoutcast_heading );
			View shoutcastLineView = trackInfoView.findViewById( R.id.shoutcast_line );
			TextView shoutcastTextView = trackInfoView.findViewById( R.id.shoutcast_text );
			if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
				if ( shoutcastHeadingView != null ) {
					shoutcastHeadingView.setVisibility( View.VISIBLE );
				}
				if ( shoutcastLineView != null ) {
					shoutcastLineView.setVisibility( View.VISIBLE );
				}
				if ( shoutcastTextView != null ) {
					shoutcastTextView.setText( trackInfoShoutcast );
					shoutcastTextView.setVisibility( View.VISIBLE );
				}
			} else {
				if ( shoutcastHeadingView != null ) {
					shoutcastHeadingView.setVisibility( View.GONE );
				}
				if ( shoutcastLineView != null ) {
					shoutcastLineView.setVisibility( View.GONE );
				}
				if ( shoutcastTextView != null ) {
					shoutcastTextView.setVisibility( View.GONE );
				}
			}
			View descriptionHeadingView = trackInfoView.findViewById( R.id.description_heading );
			View descriptionLineView = trackInfoView.findViewById( R.id.description_line );
			TextView descriptionTextView = trackInfoView.findViewById( R.id.description_text );
			if ( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
				if ( descriptionHeadingView != null ) {
					descriptionHeadingView.setVisibility( View.VISIBLE );
				}
				if ( descriptionLineView != null ) {
					descriptionLineView.setVisibility( View.VISIBLE );
				}
				if ( descriptionTextView != null ) {
					descriptionTextView.setText( trackInfoDescription );
					descriptionTextView.setVisibility( View.VISIBLE );
					// The scroll is posted so it runs after the dialog lays out its content. It is
					// restored only when a description exists.
					final ScrollView scrollView = trackInfoView.findViewById( R.id.scrollview );
					if ( scrollView != null ) {
						scrollView.post( new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo( 0, trackInfoScrollY );
							}
						} );
					}
				}
			} else {
				if ( descriptionHeadingView != null ) {
					descriptionHeadingView.setVisibility( View.GONE );
				}
				if ( descriptionLineView != null ) {
					descriptionLineView.setVisibility( View.GONE );
				}
				if ( descriptionTextView != null ) {
					descriptionTextView.setVisibility( View.GONE );
				}
			}
		} else if ( id == TRACK_INFO_WAIT_DIALOG_ID ) {
			// Preparing the wait dialog starts the lookup for pendingItem. The result closes this
			// dialog and opens the info dialog.
			if ( pendingItem != null ) {
				final AudioItem item = pendingItem;
				// Live streams use Downloader, except when the URL equals lastFailedUrl.
				// Assets and other files use tag readers that reply through the shared listener.
				if ( item.contentType.isLiveStream() ) {
					if ( isNewTrackInfo( item.url ) ) {
						Downloader task = new Downloader( new Audio542430_TrackLoadCallback( this, item ) );
						pendingTask = task;
						task.execute( new String[]{ item.url } );
					} else {
						showTrackInfo( item, DownloadResult.empty() );
					}
				} else {
					TrackInfoListener listener = new TrackInfoListener() {
						@Override
						public void onTrackInfo( TrackDetails details ) {
							// The listener may be called off the UI thread, so it copies the
							// details and posts the dialog change to the handler. An empty title
							// falls back to the item title, and empty album, artist and year
							// become "" so their sections hide.
							final String titleString = details.title;
							final String albumString = details.album;
							final String artistString = details.artist;
							final String yearString = details.year;
							pendingTask = null;
							pendingItem = null;
							if ( handler != null ) {
								handler.post( new Runnable() {
									@Override
									public void run() {
										removeDialog( TRACK_INFO_WAIT_DIALOG_ID );
										if ( titleString != null && titleString.length() > 0 ) {
											trackInfoTitle = titleString;
										} else {
											trackInfoTitle = item.title;
										}
										if ( albumString != null && albumString.length() > 0 ) {
											trackInfoAlbum = albumString;
										} else {
											trackInfoAlbum = "";
										}
										if ( artistString != null && artistString.length() > 0 ) {
											trackInfoArtist = artistString;
										} else {
											trackInfoArtist = "";
										}
										if ( yearString != null && yearString.length() > 0 ) {
											trackInfoYear = yearString;
										} else {
											trackInfoYear = "";
										}
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog( TRACK_INFO_DIALOG_ID );
									}
								} );
							}
						}
					};
					// Example: asset folder "audio" and url "a.mp3" open "audio/a.mp3"; with no
					// folder, the url is used as is. If openFd throws IOException, the pending
					// state is cleared and the wait dialog closes without an info dialog.
					if ( item.isAsset() ) {
						AssetInfoTask task = new AssetInfoTask( listener );
						pendingTask = task;
						try {
							String filePath = "";
							String suppliedPath = item.url;
							String assetFolder = playlist.assetFolder;
							if ( assetFolder != null && !"".equals( assetFolder ) ) {
								filePath = assetFolder + "/" + suppliedPath;
							} else {
								filePath = suppliedPath;
							}
							AssetFileDescriptor afd = getAssets().openFd( filePath );
							task.execute( new AssetFileDescriptor[]{ afd } );
						} catch ( IOException ioe ) {
							ioe.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if ( handler != null ) {
								handler.post( new Runnable() {
									@Override
									public void run() {
										removeDialog( TRACK_INFO_WAIT_DIALOG_ID );
									}
								} );
							}
						}
					} else {
						// Any other non-stream track is read by FileInfoTask from its url.
						FileInfoTask task = new FileInfoTask( listener );
						pendingTask = task;
						task.execute( new String[]{ item.url } );
					}
				}
			} else {
				// There is nothing to look up, so the wait dialog is removed through the handler,
				// which runs the removal after the current show returns.
				if ( handler != null ) {
					handler.post( new Runnable() {
						@Override
						public void run() {
							removeDialog( TRACK_INFO_WAIT_DIALOG_ID );
						}
					} );
				}
			}
		}
	}
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
		// On return from the write-settings screen: if access is now granted and a request is
		// still pending, the storage step runs; otherwise the pending pair is dropped.
		if ( requestCode == REQUEST_FOR_MODIFY_WRITE_SETTINGS ) {
			if ( canWriteSettings() ) {
				if ( pendingRequestCode != -1 && pendingRequestArg != -1 ) {
					ensureStoragePermission( pendingRequestCode, pendingRequestArg );
				}
			} else {
				pendingRequestCode = -1;
				pendingRequestArg = -1;
			}
		}
		super.onActivityResult( requestCode, resultCode, data );
	}
	@Override
	public void onClick( View v ) {
		if ( v == null ) {
			return;
		}
		int id = v.getId();
		// Play hands the local playlist to the service and starts at the local current index, or
		// at 0 when there is no playlist.
		if ( id == R.id.play ) {
			if ( audioService != null ) {
				audioService.setPlaylist( playlist );
				audioService.startPosition = 0;
				Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
				intent.putExtra( "com.mivorio.dev844351.app983815.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0 );
				intent.putExtra( "com.mivorio.dev844351.app983815.extra.PLAYER_TYPE", 0 );
				startService( intent );
			}
		} else if ( id == R.id.pause ) {
			if ( audioService != null ) {
				Intent intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
				startService( intent );
			}
		} else if ( id == R.id.stop ) {
			if ( audioService != null ) {
				Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
				startService( intent );
			}
		} else if ( id == R.id.prev ) {
			// Prev and next go to the service only when it plays this playlist. Otherwise they
			// only move the local index and redraw the rows.
			if ( isPlayingPlaylist() ) {
				Intent intent = new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() );
				startService( intent );
			} else {
				if ( playlist != null ) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null ) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
				}
			}
		} else if ( id == R.id.next ) {
			if ( isPlayingPlaylist() ) {
				Intent intent = new Intent( audioService.getNextAction(), null, this, audioService.getClass() );
				startService( intent );
			} else {
				if ( playlist != null ) {
					playlist.next( Playlist.AdvanceReason.MANUAL );
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null ) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
				}
			}
		} else if ( id == R.id.indicator_shuffle ) {
			if ( loadPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL ) {
				setPlaylistMode( Playlist.PlaylistMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
			} else {
				setPlaylistMode( Playlist.PlaylistMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
			}
		} else if ( id == R.id.indicator_repeat ) {
			Playlist.RepeatMode mode = loadRepeatMode();
			String message;
			switch ( mode ) {
				case OFF:
					message = getString( R.string.repeating_current_song );
					setRepeatMode( Playlist.RepeatMode.ONE_TRACK, message );
					break;
				case ONE_TRACK:
					message = getString( R.string.repeating_all_songs );
					setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, message );
					break;
				case ALL_TRACKS:
					message = getString( R.string.repeat_is_off );
					setRepeatMode( Playlist.RepeatMode.OFF, message );
					break;
				default:
					break;
			}
		}
	}
	void showRefreshItem() {
		// If the menu item exists, its action view becomes the progress layout now; otherwise the
		// request is remembered for onCreateOptionsMenu. hideRefreshItem clears both.
		if ( refreshItem != null ) {
			MenuItemCompat.setActionView( refreshItem, R.layout.refresh_progress );
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}
	private void hideRefreshItem() {
		if ( refreshItem != null ) {
			MenuItemCompat.setActionView( refreshItem, null );
		}
		startProgressWhenReady = false;
	}
	private void updateControls() {
		// Looks the seek bar up on each call, since onStop drops it, and returns when there is no
		// bar.
		seekBar = findViewById( R.id.seekbar );
		if ( seekBar == null ) {
			return;
		}
		// Live state is shown only when the service plays this playlist; anything else resets the
		// bar to 0:00 and no_track.
		if ( audioService != null && isPlayingPlaylist() ) {
			seekBar.setEnabled( true );
			boolean hasTrack = audioService.hasCurrentTrack();
			if ( hasTrack ) {
				// The seek bar uses the service's position and duration values directly, so
				// progress and max share one scale and TimeFormat formats both.
				int max = audioService.getDuration();
				seekBar.setMax( max );
				// The title is re-read from the service when the view was dropped, when no status
				// was set yet, or when it still shows no_track. Otherwise the text set by
				// broadcasts is kept.
				if ( trackTitleView == null || statusText == null || statusText.equals( getString( R.string.no_track ) ) ) {
					String title = audioService.getNowPlayingText();
					setTrackTitle( title );
				}
				int position = audioService.getCurrentPosition();
				// A position of -1 means the service reports none, shown as 0:00.
				if ( position != -1 ) {
					seekBar.setProgress( position );
					String elapsed = TimeFormat.format( position );
					setCurrentTime( elapsed );
				} else {
					seekBar.setProgress( 0 );
					setCurrentTime( "0:00" );
				}
				int duration = audioService.getDuration();
				if ( duration != -1 ) {
					String s = TimeFormat.format( duration );
					setTotalTime( s );
				} else {
					setTotalTime( "0:00" );
				}
				// Starts the once-a-second refresh; progressRunnable reposts itself while playback
				// continues.
				if ( audioService.isPlaying() ) {
					seekBar.postDelayed( progressRunnable, 1000 );
				}
			} else {
				seekBar.setProgress( 0 );
			}
			// A new listener replaces the old one on each call. User drags seek the player only
			// while it plays this playlist, and the time label follows the thumb either way.
			seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser ) {
					if ( fromUser ) {
						if ( audioService != null ) {
							if ( isPlayingPlaylist() ) {
								audioService.seekTo( progress );
							}
							String time = TimeFormat.format( progress );
							setCurrentTime( time );
						}
					}
				}
				@Override
				public void onStartTrackingTouch( SeekBar seekBar ) {
				}
				@Override
				public void onStopTrackingTouch( SeekBar seekBar ) {
				}
			} );
			updatePlayPauseButtons( audioService.isPlaying() );
		} else {
			seekBar.setEnabled( false );
			seekBar.setProgress( 0 );
			updatePlayPauseButtons( false );
			setCurrentTime( "0:00" );
			setTotalTime( "0:00" );
			setTrackTitle( getString( R.string.no_track ) );
			stopBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if ( adapter != null ) {
				adapter.notifyDataSetChanged();
			}
		}
	}
	private void loadPlaylistFile( long maxAgeMillis ) {
		// Passes maxAgeMillis to the manager with the file name. The manager answers
		// PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver expand instead.
		Intent loadIntent = new Intent( "com.mivorio.dev844351.app983815.Audio542430.PlaylistManager.action.LOAD", null, this, Audio542430_PlaylistManager.class );
		loadIntent.putExtra( "com.mivorio.dev844351.app983815.PlaylistManager.extra.FILENAME", "Audio542430_playlist.json" );
		loadIntent.putExtra( "com.mivorio.dev844351.app983815.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis );
		startService( loadIntent );
	}
	private void savePlaylistFile() {
		Intent saveIntent = new Intent( "com.mivorio.dev844351.app983815.Audio542430.PlaylistManager.action.SAVE", null, this, Audio542430_PlaylistManager.class );
		saveIntent.putExtra( "com.mivorio.dev844351.app983815.PlaylistManager.extra.FILENAME", "Audio542430_playlist.json" );
		// The playlist must be handed over through the static setCurrentPlaylist before the SAVE
		// intent is sent; the PLAYLIST_SAVED reply is not acted on.
		Audio542430_PlaylistManager.setCurrentPlaylist( playlist );
		startService( saveIntent );
	}
	// Hands the newly loaded playlist to the service, keeping the service's current track selected
	private void syncServicePlaylist( Playlist newPlaylist ) {
		// Callers have already set playlist to newPlaylist, so matches compares the service's list
		// with the new one.
		if ( audioService != null && newPlaylist != null ) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if ( servicePlaylist != null ) {
				Playlist.ensureInitialized();
				// A service playlist that does not match and is not the same playlist is left
				// alone: the method returns without handing over. For the same playlist, the
				// current track carries over. The service's index, say 4, is kept while its item 4
				// is still the one playing. Otherwise the playing item is searched in the new list
				// by item, then by url. An invalid result leaves the new index unchanged.
				if ( !servicePlaylist.matches( playlist ) ) {
					if ( !servicePlaylist.isSamePlaylist( newPlaylist ) ) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if ( index == -1 || !AudioItem.areSame( servicePlaylist.getItem( index ), audioService.getCurrentItem() ) ) {
						AudioItem current = audioService.getCurrentItem();
						if ( current != null ) {
							index = newPlaylist.indexOf( current );
							if ( index == -1 ) {
								index = newPlaylist.indexOfUrl( current.url );
							}
						} else {
							index = -1;
						}
					}
					if ( newPlaylist.isValidIndex( index ) ) {
						newPlaylist.setCurrentIndex( index );
					}
				}
				// The new playlist takes the service's player state, then the service switches to
				// it; a service without a playlist just receives it.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist( newPlaylist );
			audioService.startPosition = 0;
		}
	}
	private void updatePlayPauseButtons( boolean isPlaying ) {
		// Shows exactly one of play and pause; playback of some other playlist counts as not
		// playing here.
		isPlaying = isPlaying && isPlayingPlaylist();
		if ( playButton == null ) {
			playButton = findViewById( R.id.play );
		}
		if ( playButton != null ) {
			if ( isPlaying ) {
				playButton.setVisibility( View.GONE );
			} else {
				playButton.setVisibility( View.VISIBLE );
			}
		}
		if ( pauseButton == null ) {
			pauseButton = findViewById( R.id.pause );
		}
		if ( pauseButton != null ) {
			if ( isPlaying ) {
				pauseButton.setVisibility( View.VISIBLE );
			} else {
				pauseButton.setVisibility( View.GONE );
			}
		}
	}
	private void updateShuffleIcon( Playlist.PlaylistMode mode ) {
		// When on, the button keeps its drawable and takes primaryColor. Off and any other mode
		// reset the drawable and take secondaryColor.
		ImageButton shuffleView = findViewById( R.id.indicator_shuffle );
		if ( shuffleView != null ) {
			switch ( mode ) {
				case SEQUENTIAL:
					shuffleView.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
					shuffleView.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
					break;
				case SHUFFLE:
					shuffleView.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
					break;
				default:
					shuffleView.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
					shuffleView.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
					break;
			}
		}
	}
	private void updateRepeatIcon( Playlist.RepeatMode mode ) {
		// ONE_TRACK uses the repeat-one drawable. ALL_TRACKS and OFF share the plain drawable and
		// differ in tint: primaryColor for on, secondaryColor for off.
		final ImageView repeatView = findViewById( R.id.indicator_repeat );
		if ( repeatView != null ) {
			switch ( mode ) {
				case OFF:
					repeatView.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					repeatView.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
					break;
				case ONE_TRACK:
					repeatView.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
					repeatView.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
					break;
				case ALL_TRACKS:
					repeatView.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					repeatView.setColorFilter( ThemeUtils.getColor( this, R.attr.colorPrimary ) );
					repeatView.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
					break;
				default:
					repeatView.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					repeatView.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
					break;
			}
		}
	}
	private void showToast( String message ) {
		// Reuses one Toast, created on first use, and sets its text each time; null or empty text
		// shows nothing.
		if ( message != null && message.length() > 0 ) {
			if ( toast == null ) {
				toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
			}
			if ( toast != null ) {
				toast.setText( message );
				toast.show();
			}
		}
	}
	private void setTotalTime( String totalTime ) {
		// The time views are looked up lazily and cached; onStop clears only the title view and
		// the seek bar.
		if ( totalTimeView == null ) {
			totalTimeView = findViewById( R.id.time_total );
		}
		if ( totalTimeView != null ) {
			totalTimeView.setText( totalTime );
		}
	}
	private void setCurrentTime( String currentTime ) {
		if ( currentTimeView == null ) {
			currentTimeView = findViewById( R.id.time_current );
		}
		if ( currentTimeView != null ) {
			currentTimeView.setText( currentTime );
		}
	}
	private void setTrackTitle( String title ) {
		// statusText is updated even when the view cannot be found.
		statusText = title;
		if ( trackTitleView == null ) {
			trackTitleView = findViewById( R.id.track_title );
		}
		if ( trackTitleView != null ) {
			trackTitleView.setText( title );
		}
	}
	void stopBlink() {
		// Acts only once the elapsed view has been looked up. It stops the blinker and forces the
		// view visible, so a blink cannot leave it hidden.
		if ( blinkHandler != null ) {
			if ( currentTimeView != null ) {
				blinkHandler.stop();
				currentTimeView.setVisibility( View.VISIBLE );
			}
		}
	}
	private boolean isPhoneCapable() {
		// Without a TelephonyManager, the device is treated as able to ring; only PHONE_TYPE_NONE
		// counts as incapable.
		TelephonyManager tm = ( TelephonyManager ) getSystemService( Context.TELEPHONY_SERVICE );
		boolean phoneCapable = true;
		if ( tm != null ) {
			if ( tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE ) {
				phoneCapable = false;
			}
		}
		return phoneCapable;
	}
	private void setRingtoneFor( int index, int ringtoneType ) {
		// Checks, in order: external storage mounted, a playlist, a valid row, not a live stream,
		// and a phone radio for ringtones. Each failure shows its own toast. On success, the item,
		// asset folder and type go to SetRingtoneService.
		if ( Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) ) {
			if ( playlist != null ) {
				AudioItem item = null;
				if ( playlist.isValidIndex( index ) ) {
					item = playlist.getItem( index );
				}
				if ( item != null ) {
					if ( item.contentType.isLiveStream() ) {
						Toast.makeText( this, getString( R.string.unable_to_set_live_stream, getRingtoneTypeName( ringtoneType ) ), Toast.LENGTH_LONG ).show();
						return;
					} else {
						if ( !isPhoneCapable() && ringtoneType == RINGTONE_TYPE_RINGTONE ) {
							Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
							return;
						}
					}
					Intent setRingtoneIntent = new Intent( this, SetRingtoneService.class );
					setRingtoneIntent.putExtra( "com.mivorio.dev844351.app983815.SetRingtoneService.AUDIO_ITEM", item );
					setRingtoneIntent.putExtra( "com.mivorio.dev844351.app983815.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder );
					setRingtoneIntent.putExtra( "com.mivorio.dev844351.app983815.SetRingtoneService.RINGTONE_TYPE", ringtoneType );
					startService( setRingtoneIntent );
				} else {
					Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
				}
			} else {
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			}
		} else {
			Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, getRingtoneTypeName( ringtoneType ) ), Toast.LENGTH_LONG ).show();
		}
	}
	private String getRingtoneTypeName( int type ) {
		String name = null;
		// Throws for any value other than the three ringtone types, so callers must pass one of
		// them.
		switch ( type ) {
			case RINGTONE_TYPE_RINGTONE:
				name = getString( R.string.ringtone );
				break;
			case RINGTONE_TYPE_NOTIFICATION:
				name = getString( R.string.notification_sound );
				break;
			case RINGTONE_TYPE_ALARM:
				name = getString( R.string.alarm_sound );
				break;
			default:
				throw new IllegalArgumentException( "Invalid type: " + type );
		}
		return name;
	}
	/**
	 * Example: title "Intro", album "Live", artist "Band" and no year give "Intro (Live, Band)",
	 * then a space and the url if it is shareable. Without a title only the url is used. A
	 * non-empty result goes through listening_to; an empty one stays empty.
	 */
	private String buildShareText( AudioItem item ) {
		String content = "";
		if ( item != null ) {
			String title = item.title;
			if ( title != null && title.length() > 0 ) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if ( hasAlbum || hasArtist || hasYear ) {
					title += " (";
					if ( hasAlbum ) {
						title += album;
						if ( hasArtist ) {
							title += ", " + artist;
						}
						if ( hasYear ) {
							title += ", " + year;
						}
					} else if ( hasArtist ) {
						title += artist;
						if ( hasYear ) {
							title += ", " + year;
						}
					} else if ( hasYear ) {
						title += year;
					}
					title += ")";
				}
				// The title is never empty at this point, so a shareable url is always preceded by
				// a space.
				boolean shareFirst = true;
				if ( title.length() > 0 ) {
					shareFirst = false;
				}
				if ( item.hasShareableUrl() ) {
					if ( shareFirst ) {
						shareFirst = false;
					} else {
						title += " ";
					}
					title += item.url;
				}
				content = title;
			} else {
				// With no title, only a non-empty url is used; otherwise the result stays empty.
				String uri = item.url;
				if ( uri != null && uri.length() > 0 ) {
					content = item.url;
				}
			}
		}
		if ( content.length() > 0 ) {
			content = getString( R.string.listening_to, content );
		}
		return content;
	}
	/**
	 * Refreshes the bar once a second while the service plays. It stops rescheduling when playback
	 * stops, when the service is gone, or when onStop has dropped the seek bar. A -1 position is
	 * written to the bar as is and shown as 0:00.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if ( audioService != null ) {
				if ( seekBar != null ) {
					int pos = audioService.getCurrentPosition();
					if ( pos != -1 ) {
						seekBar.setProgress( pos );
						String time = TimeFormat.format( pos );
						setCurrentTime( time );
					} else {
						seekBar.setProgress( pos );
						setCurrentTime( "0:00" );
					}
					if ( audioService.isPlaying() ) {
						seekBar.postDelayed( progressRunnable, 1000 );
					}
				}
			}
		}
	};
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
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
	/**
	 * The body is empty, so the base class's onUserLeaveHint does not run.
	 */
	@Override
	protected void onUserLeaveHint() {
	}
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent ) {
		}
	}
	/**
	 * Reconciles cache entries with files on disk and with the player's state for every row of the
	 * playlist, in the background. It reads the activity's fields through the reference set by
	 * startCacheSync. It checks isCancelled on each row so onStop can stop it, and returns whether
	 * any entry changed so onPostExecute can redraw.
	 */
	final class CacheSyncTask extends AsyncTask< Void, Object, Boolean > {
		Audio542430 activity;
		@Override
		protected final Boolean doInBackground( Void[] params ) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if ( currentPlaylist != null && activity.cacheService != null ) {
				boolean cachingEnabled = CachePrefs.isCachingEnabled();
				boolean autoDownloadEnabled = CachePrefs.isAutoDownloadEnabled();
				// With a bound service, rows also get playback statuses.
				if ( activity.audioService != null ) {
					boolean playingPlaylist = activity.playlist.isSamePlaylist( activity.audioService.getPlaylist() );
					AudioItem currentTrack = null;
					// When the service plays another playlist, AudioItem.empty() serves as the
					// current track.
					if ( playingPlaylist ) {
						currentTrack = activity.audioService.getCurrentItem();
					} else {
						currentTrack = AudioItem.empty();
					}
					int size = activity.playlist.size();
					for ( int i = 0; i < size && !isCancelled(); i++ ) {
						AudioItem item = activity.playlist.getItem( i );
						if ( item != null ) {
							String url = item.url;
							boolean isCurrentTrack = item.isSameAs( currentTrack );
							if ( activity.cacheService.hasEntry( url ) ) {
								CacheItem ci = activity.cacheService.getItem( url );
								// A downloaded entry whose file cannot be found is marked not
								// kept. So is any downloaded entry while caching is off. Example:
								// with caching disabled, every downloaded entry fails the check.
								if ( ci.downloaded ) {
									boolean fileExists = false;
									if ( cachingEnabled
											&& activity.cacheService != null
											&& ci.fileName != null
											&& ci.fileName.length() > 0
											&& new File( activity.cacheService.getFilePath( ci.fileName ) ).exists() ) {
										fileExists = true;
									}
									if ( !fileExists ) {
										activity.cacheService.setKept( url, false );
										changed = true;
									}
								} else {
									// An entry with DOWNLOADED status but no downloaded flag is
									// marked kept when its file exists, and is otherwise reset to
									// NONE.
									if ( ci.status == CacheItem.Status.DOWNLOADED ) {
										boolean isDownloaded = false;
										if ( cachingEnabled
												&& activity.cacheService != null
												&& ci.fileName != null
												&& ci.fileName.length() > 0
												&& new File( activity.cacheService.getFilePath( ci.fileName ) ).exists() ) {
											isDownloaded = true;
										}
										if ( isDownloaded ) {
											activity.cacheService.setKept( url, true );
										} else {
											activity.cacheService.setStatus( url, CacheItem.Status.NONE );
										}
										changed = true;
									}
								}
								// The status is read from the CacheItem fetched before the updates
								// above. With auto download on, QUEUED rows that are cacheable and
								// not live start downloading. PLAYING or STREAMING on any row
								// other than the one now playing becomes STOPPED.
								CacheItem.Status status = ci.status;
								if ( autoDownloadEnabled && status == CacheItem.Status.QUEUED ) {
									if ( item.isCacheable() && !item.contentType.isLiveStream() ) {
										activity.cacheService.download( item.url );
									}
								} else if ( status == CacheItem.Status.PLAYING
										|| status == CacheItem.Status.STREAMING ) {
									boolean isNowPlaying = false;
									if ( playingPlaylist && isCurrentTrack ) {
										isNowPlaying = true;
									}
									if ( !isNowPlaying ) {
										activity.cacheService.setStatus( url, CacheItem.Status.STOPPED );
										changed = true;
									}
								}
							}
							// The playing row of this playlist then gets STREAMING or PLAYING
							// while playing, or PAUSED when paused; a stopped player leaves it
							// unchanged.
							if ( playingPlaylist && isCurrentTrack ) {
								if ( activity.audioService.isPlaying() ) {
									if ( activity.audioService.isStreaming() ) {
										activity.cacheService.setStatus( url, CacheItem.Status.STREAMING );
									} else {
										activity.cacheService.setStatus( url, CacheItem.Status.PLAYING );
									}
									changed = true;
								} else if ( activity.audioService.isPaused() ) {
									activity.cacheService.setStatus( url, CacheItem.Status.PAUSED );
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a service, only the file checks run. The continue statements skip
					// entries that need no update, so changed turns true only for entries written
					// to.
					int size = activity.playlist.size();
					for ( int i = 0; i < size && !isCancelled(); i++ ) {
						AudioItem item = activity.playlist.getItem( i );
						if ( item != null ) {
							String url = item.url;
							if ( activity.cacheService.hasEntry( url ) ) {
								CacheItem ci = activity.cacheService.getItem( url );
								if ( ci.downloaded ) {
									boolean fileExists = false;
									if ( cachingEnabled
											&& activity.cacheService != null
											&& ci.fileName != null
											&& ci.fileName.length() > 0
											&& new File( activity.cacheService.getFilePath( ci.fileName ) ).exists() ) {
										fileExists = true;
									}
									if ( !fileExists ) {
										activity.cacheService.setKept( url, false );
									} else {
										continue;
									}
								} else {
									if ( ci.status == CacheItem.Status.DOWNLOADED ) {
										boolean isDownloaded = false;
										if ( cachingEnabled
												&& activity.cacheService != null
												&& ci.fileName != null
												&& ci.fileName.length() > 0
												&& new File( activity.cacheService.getFilePath( ci.fileName ) ).exists() ) {
											isDownloaded = true;
										}
										if ( isDownloaded ) {
											activity.cacheService.setKept( url, true );
										} else {
											activity.cacheService.setStatus( url, CacheItem.Status.NONE );
										}
									} else {
										continue;
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return new Boolean( changed );
		}
		@Override
		protected final void onPostExecute( Boolean changed ) {
			// Redraws only when the task was not cancelled, something changed, and the list still
			// exists.
			if ( !isCancelled() && changed && activity.recyclerView != null ) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if ( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		@Override
		protected final void onCancelled() {
		}
	}
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected( ComponentName className, IBinder service ) {
			// The binder exposes the service through serviceReference. After updateControls, the
			// blinker starts if the service is paused on this playlist.
			audioService = ( AudioService ) ( ( ServiceBinder ) service ).serviceReference.get();
			serviceBound = true;
			updateControls();
			if ( audioService != null ) {
				if ( isPlayingPlaylist() ) {
					AudioService.State state = audioService.getState();
					if ( state == AudioService.State.Paused ) {
						if ( blinkHandler != null ) {
							blinkHandler.start();
						}
					}
				}
			}
			// When the service already holds the same playlist, the activity adopts that instance,
			// so both share one object and its current index. A service with no playlist or an
			// empty one gets this one instead. After that, a pending autoplay track starts as in
			// refreshList, never over a track that is playing, or a resume runs.
			if ( playlist != null && audioService != null ) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				if ( audioServicePlaylist != null && audioServicePlaylist.size() != 0 ) {
					if ( playlist.isSamePlaylist( audioServicePlaylist ) ) {
						playlist = audioServicePlaylist;
						audioService.startPosition = 0;
						audioService.setRestorePosition( false );
						PlaylistAdapter adapter = ( PlaylistAdapter ) recyclerView.getAdapter();
						if ( adapter != null ) {
							adapter.setPlaylist( audioServicePlaylist );
						}
					}
				} else {
					audioService.setPlaylist( playlist );
					audioService.startPosition = 0;
					audioService.setRestorePosition( false );
				}
				if ( autoPlayTrack >= 0 ) {
					if ( audioService.isStopped() || ( audioService.isPaused() && !playlist.isSamePlaylist( audioService.getPlaylist() ) ) ) {
						playTrack( autoPlayTrack );
					}
					autoPlayTrack = -1;
					resumePending = false;
				} else if ( resumePending ) {
					playTrack( 0 );
					resumePending = false;
				}
			}
			// The icons are repainted from the stored modes after every connection.
			updateShuffleIcon( loadPlaylistMode() );
			updateRepeatIcon( loadRepeatMode() );
		}
		@Override
		public void onServiceDisconnected( ComponentName componentname ) {
			// Only the flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};
	/**
	 * Runs the cache sync on the playlist in place, when the cache service is connected: at the
	 * connection, and again once a loaded or expanded playlist replaces the one it found.
	 */
	private void startCacheSync() {
		// Each call starts a new task and overwrites the field, so onStop cancels only the latest
		// one.
		if ( cacheService != null ) {
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio542430.this;
			cacheSyncTask.execute();
		}
	}
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected( ComponentName className, IBinder service ) {
			cacheService = ( AudioCacheService ) ( ( ServiceBinder ) service ).serviceReference.get();
			cacheBound = true;
			// Example: the shared cache file is "audio_cache.dat", and the merged older file is
			// TAG + "_cache.dat", which is "Audio542430_cache.dat". The sync then runs against the
			// list, and reports no change when there is no playlist yet.
			String name = "audio_cache.dat";
			cacheService.setCurrentFile( name );
			String oldCacheName = TAG + "_cache.dat";
			cacheService.loadAndMerge( oldCacheName );
			startCacheSync();
		}
		@Override
		public void onServiceDisconnected( ComponentName componentname ) {
			cacheBound = false;
			// cacheService keeps its last reference after a disconnect.
			cacheStatusSource = null;
		}
	};
	/**
	 * Updates the play bar from service broadcasts, ignoring all of them while no service is bound
	 * or the service plays another playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent ) {
			String action = intent.getAction();
			if ( !isPlayingPlaylist() ) {
				return;
			}
			if ( "com.mivorio.dev844351.app983815.broadcast.STATE_CHANGED".equals( action ) ) {
				String stateName = intent.getStringExtra( "com.mivorio.dev844351.app983815.extra.STATE" );
				// valueOf parses the STATE extra by constant name.
				AudioService.State state = AudioService.State.valueOf( stateName );
				switch ( state ) {
					// Playing refreshes the whole bar, which restarts the progress loop. Paused
					// starts the blink. Stopped zeroes the bar and blanks the title unless it
					// shows no_track. Preparing shows the new title with the pause button. The
					// rows are redrawn for every state.
					case Playing:
						updateControls();
						updatePlayPauseButtons( true );
						stopBlink();
						break;
					case Paused:
						updatePlayPauseButtons( false );
						if ( blinkHandler != null ) {
							blinkHandler.start();
						}
						break;
					case Stopped:
						if ( seekBar == null ) {
							seekBar = findViewById( R.id.seekbar );
						}
						if ( seekBar != null ) {
							seekBar.setProgress( 0 );
						}
						setCurrentTime( "0:00" );
						updatePlayPauseButtons( false );
						stopBlink();
						if ( statusText != null && !statusText.equals( getString( R.string.no_track ) ) ) {
							setTrackTitle( "" );
						}
						break;
					case Preparing:
						if ( audioService != null ) {
							String title = audioService.getNowPlayingText();
							setTrackTitle( title );
						}
						updatePlayPauseButtons( true );
						stopBlink();
						if ( seekBar != null ) {
							seekBar.setProgress( 0 );
						}
						setCurrentTime( "0:00" );
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
			} else if ( "com.mivorio.dev844351.app983815.broadcast.POSITION_CHANGED".equals( action ) ) {
				if ( seekBar != null ) {
					int position = intent.getIntExtra( "com.mivorio.dev844351.app983815.extra.SEEK_POSITION", 0 );
					seekBar.setProgress( position );
					String time = TimeFormat.format( position );
					setCurrentTime( time );
				}
			} else if ( "com.mivorio.dev844351.app983815.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) ) {
				// An empty text means no_track. A non-empty text while stopped becomes blank,
				// unless the title already shows no_track.
				String text = intent.getStringExtra( "com.mivorio.dev844351.app983815.extra.NOW_PLAYING_TEXT" );
				if ( text == null || text.length() == 0 ) {
					text = getString( R.string.no_track );
				} else {
					if ( audioService != null ) {
						AudioService.State state = audioService.getState();
						if ( state == AudioService.State.Stopped ) {
							if ( statusText != null && !statusText.equals( getString( R.string.no_track ) ) ) {
								text = "";
							}
						}
					}
				}
				setTrackTitle( text );
			} else if ( !"com.mivorio.dev844351.app983815.broadcast.TRACK_CHANGED".equals( action )
					&& "com.mivorio.dev844351.app983815.broadcast.ERROR".equals( action ) ) {
				String error = intent.getStringExtra( "com.mivorio.dev844351.app983815.extra.ERROR_MESSAGE" );
				if ( error != null ) {
					setTrackTitle( error );
				}
			}
		}
	}
	/**
	 * Receives the manager's replies about loading, expanding and errors for this screen's
	 * playlist file.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent ) {
			String action = intent.getAction();
			if ( "com.mivorio.dev844351.app983815.Audio542430.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) ) {
				// Decided before the swap. Example: no service gives false; a service with no
				// playlist gives true. Otherwise it is true only when the service's list is the
				// same as the old local one, and then the service is handed the new one below.
				boolean playingPlaylist = Audio542430.this.audioService == null ? false : Audio542430.this.audioService.getPlaylist() == null ? true : Audio542430.this.audioService.getPlaylist().isSamePlaylist( Audio542430.this.playlist );
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.PlaylistMode playlistMode = loadPlaylistMode();
				Playlist loadedPlaylist = Audio542430_PlaylistManager.getCurrentPlaylist();
				if ( loadedPlaylist != null ) {
					// The new playlist takes its modes from preferences, so the stored shuffle and
					// repeat win over the file. It is then synced into the service, shown,
					// cache-synced, and written back through savePlaylistFile.
					Audio542430.this.playlist = loadedPlaylist;
					Audio542430.this.playlist.repeatMode = repeatMode;
					Audio542430.this.playlist.playlistMode = playlistMode;
					syncServicePlaylist( Audio542430.this.playlist );
					refreshList();
					startCacheSync();
					updateShuffleIcon( loadPlaylistMode() );
					updateRepeatIcon( loadRepeatMode() );
					savePlaylistFile();
					if ( playingPlaylist ) {
						audioService.setPlaylist( playlist );
						audioService.startPosition = 0;
					}
					updateControls();
					if ( audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.State.Paused ) {
						if ( blinkHandler != null ) {
							blinkHandler.start();
						}
					}
				}
			} else if ( "com.mivorio.dev844351.app983815.Audio542430.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) ) {
				// No usable saved file was found, so the list is expanded from the resource arrays
				// instead.
				expandPlaylist();
			} else if ( "com.mivorio.dev844351.app983815.Audio542430.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) ) {
				// Same adoption as for a loaded playlist, but without saving, since the expand
				// request already asked the manager to save. The spinner is hidden even when no
				// playlist came back.
				boolean playingPlaylist = Audio542430.this.audioService == null ? false : Audio542430.this.audioService.getPlaylist() == null ? true : Audio542430.this.audioService.getPlaylist().isSamePlaylist( Audio542430.this.playlist );
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.PlaylistMode playlistMode = loadPlaylistMode();
				Playlist expandedPlaylist = Audio542430_PlaylistManager.getCurrentPlaylist();
				if ( expandedPlaylist != null ) {
					Audio542430.this.playlist = expandedPlaylist;
					Audio542430.this.playlist.repeatMode = repeatMode;
					Audio542430.this.playlist.playlistMode = playlistMode;
					syncServicePlaylist( Audio542430.this.playlist );
					refreshList();
					startCacheSync();
					updateShuffleIcon( loadPlaylistMode() );
					updateRepeatIcon( loadRepeatMode() );
					if ( playingPlaylist ) {
						audioService.setPlaylist( playlist );
						audioService.startPosition = 0;
					}
				}
				hideRefreshItem();
			} else if ( !"com.mivorio.dev844351.app983815.Audio542430.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action )
					&& "com.mivorio.dev844351.app983815.Audio542430.PlaylistManager.broadcast.ERROR".equals( action ) ) {
				// Only ERROR_EXPANDING needs action here, which ends the spinner; load and save
				// errors change nothing on screen.
				String statusName = intent.getStringExtra( "com.mivorio.dev844351.app983815.PlaylistManager.extra.STATUS" );
				if ( statusName != null ) {
					PlaylistStatus status = PlaylistStatus.valueOf( statusName );
					switch ( status ) {
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshItem();
							break;
						default:
							break;
					}
				}
			}
		}
	}
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent ) {
			String action = intent.getAction();
			if ( !"com.mivorio.dev844351.app983815.SetRingtoneService.RINGTONE_SET".equals( action ) ) {
				"com.mivorio.dev844351.app983815.SetRingtoneService.ERROR".equals( action );
			}
		}
	}
}
