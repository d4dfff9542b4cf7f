/*
 * Keeps the audio cache map for the current cache file, a set of entries keyed by source URI, and
 * starts the helper services that download, save, load and update it. Clients reach it through
 * start intents handled in onStartCommand or, once bound, through direct calls. Results come back
 * as local broadcasts, and four inner receivers registered in onCreate turn them into status
 * changes on cacheMap and into this service's own broadcasts. The pending file names stop a second
 * save or load of a name already in flight, and lastChangeTime against lastSavedTime tells whether
 * the map needs saving. Downloads started here raise activeDownloads and keep the service in the
 * foreground until the last reply; maps pass between services by name through the static cacheMaps
 * registry.
 */
package com.mivorio.dev844351.app983815;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.mivorio.dev844351.app983815.CacheItem.Status;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves as a CacheStatusSource: every status change on the current map is first sent as a local
 * STATUS_CHANGE broadcast, then passed to statusListener when one is set.
 */
@SuppressWarnings("WeakerAccess")
public class AudioCacheService
        extends Service
        implements CacheStatusSource
{
    //region Constants
    public static final String SOURCE_ID = "AudioCache";
    /**
     * Every BROADCAST_ action below goes out through LocalBroadcastManager with CATEGORY_DEFAULT.
     * This one carries the source URI under EXTRA_FROM_URI and the removed file's path under the
     * TO_PATH extra.
     */
    public static final String BROADCAST_DELETED =
            "com.mivorio.dev844351.app983815." + SOURCE_ID + ".broadcast.DELETED";
    /**
     * Sent by startDownload instead of starting a download, when the entry already has a file that
     * exists on disk; it carries the URI and the existing path.
     */
    public static final String BROADCAST_ALREADY_IN_CACHE =
            "com.mivorio.dev844351.app983815." + SOURCE_ID + ".broadcast.ALREADY_IN_CACHE";
    /**
     * Carries the new status's enum name under EXTRA_STATUS and the source URI under EXTRA_FILE,
     * not under EXTRA_FROM_URI.
     */
    public static final String BROADCAST_STATUS_CHANGE =
            "com.mivorio.dev844351.app983815." + SOURCE_ID + ".broadcast.STATUS_CHANGE";
    /**
     * Relayed from the downloader's DOWNLOADING reply for entries this service tracks.
     */
    public static final String BROADCAST_DOWNLOADING =
            "com.mivorio.dev844351.app983815." + SOURCE_ID + ".broadcast.DOWNLOADING";
    /**
     * Sent after a downloader or updater reply reports a finished file; it carries the URI and the
     * target path.
     */
    public static final String BROADCAST_DOWNLOADED =
            "com.mivorio.dev844351.app983815." + SOURCE_ID + ".broadcast.DOWNLOADED";
    /**
     * Carries the cache file name under EXTRA_FILENAME after a normal load or a merge load
     * succeeds.
     */
    public static final String BROADCAST_LOADED =
            "com.mivorio.dev844351.app983815." + SOURCE_ID + ".broadcast.LOADED";
    /**
     * Sent only for the save that matches pendingSaveFile, after lastSavedTime has moved forward.
     */
    public static final String BROADCAST_SAVED =
            "com.mivorio.dev844351.app983815." + SOURCE_ID + ".broadcast.SAVED";
    /**
     * Shared by cancelled saves and cancelled loads; the payload is the cache file name in both
     * cases.
     */
    public static final String BROADCAST_CANCELLED =
            "com.mivorio.dev844351.app983815." + SOURCE_ID + ".broadcast.CANCELLED";
    /**
     * Either bare, with an empty EXTRA_FILE, or with a message under the ERROR_MESSAGE extra and
     * the URI in EXTRA_FILE.
     */
    public static final String BROADCAST_ERROR =
            "com.mivorio.dev844351.app983815." + SOURCE_ID + ".broadcast.ERROR";
    /**
     * onStartCommand does nothing for this action beyond starting the service and returning
     * START_NOT_STICKY.
     */
    public static final String ACTION_START =
            "com.mivorio.dev844351.app983815." + SOURCE_ID + ".action.START";
    /**
     * Has no handling of its own in onStartCommand; it behaves the same as ACTION_START.
     */
    public static final String ACTION_SET_ITEM =
            "com.mivorio.dev844351.app983815." + SOURCE_ID + ".action.SET_ITEM";
    /**
     * Reads an optional EXTRA_FILENAME, with currentFile as the fallback, and the
     * EXTRA_ONLY_IF_CHANGED flag.
     */
    public static final String ACTION_SAVE_CACHE =
            "com.mivorio.dev844351.app983815." + SOURCE_ID + ".action.SAVE_CACHE";
    /**
     * Reads an optional EXTRA_FILENAME and falls back to currentFile when it is missing or empty.
     */
    public static final String ACTION_LOAD_CACHE =
            "com.mivorio.dev844351.app983815." + SOURCE_ID + ".action.LOAD_CACHE";
    /**
     * Reads EXTRA_FROM_URI and optionally the OVERWRITE and AUTOPLAY flags, both false by default,
     * plus EXTRA_AUTOPLAY_INTENT.
     */
    public static final String ACTION_DOWNLOAD =
            "com.mivorio.dev844351.app983815." + SOURCE_ID + ".action.DOWNLOAD";
    /**
     * Reads EXTRA_FROM_URI and passes it to deleteCached.
     */
    public static final String ACTION_DELETE =
            "com.mivorio.dev844351.app983815." + SOURCE_ID + ".action.DELETE";
    /**
     * The source URI, which is the key of every cache entry and of queuedDownloads.
     */
    public static final String EXTRA_FROM_URI =
            "com.mivorio.dev844351.app983815.extra.FROM_URI";
    /**
     * When true, a save request is dropped unless hasUnsavedChanges reports changes.
     */
    public static final String EXTRA_ONLY_IF_CHANGED =
            "com.mivorio.dev844351.app983815.extra.ONLY_IF_CHANGED";
    /**
     * A PendingIntent that is sent once the requested file is available, if autoplay was asked
     * for.
     */
    public static final String EXTRA_AUTOPLAY_INTENT =
            "com.mivorio.dev844351.app983815.extra.AUTOPLAY_INTENT";
    /**
     * The name of a persisted cache file, used as the key in cacheMaps and in the not-found
     * preferences.
     */
    public static final String EXTRA_FILENAME =
            "com.mivorio.dev844351.app983815.extra.FILENAME";
    /**
     * Holds Status.name(), so receivers can map it back with Status.valueOf.
     */
    public static final String EXTRA_STATUS =
            "com.mivorio.dev844351.app983815.extra.STATUS";
    /**
     * In status and error broadcasts this extra holds the source URI; the bare error broadcast
     * leaves it empty.
     */
    public static final String EXTRA_FILE =
            "com.mivorio.dev844351.app983815.extra.FILE";
    //endregion

    //region Member and private variables
    LocalBroadcastManager broadcastManager;
    /**
     * A non-null receiver field means that receiver is registered; onCreate registers only null
     * ones and onDestroy unregisters and nulls them.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * A cache file name waiting to be loaded. Any reply to the pending save (saved, cancelled or
     * error) starts its load, and startLoad clears it when it loads the same name.
     */
    private String pendingFile = "";
    /**
     * Name of the cache file whose entries cacheMap holds; empty until setCurrentFile picks one.
     * It falls back for save and load requests without a name and decides whether downloader
     * replies belong to this cache.
     */
    private String currentFile = "";
    /**
     * Set from pendingSaveTime when a save succeeds; hasUnsavedChanges compares it with
     * lastChangeTime.
     */
    private long lastSavedTime;
    /**
     * Stamped on every status change of the current map and after each successful load or merge,
     * so those changes later count as unsaved.
     */
    private long lastChangeTime;
    /**
     * Name of the save in flight, or empty. startSave refuses this same name again, and saver
     * replies for other names are ignored.
     */
    private String pendingSaveFile;
    /**
     * Name of the normal load in flight, or empty. startLoad refuses it again; merge loads started
     * by loadAndMerge never set it.
     */
    private String pendingLoadFile;
    /**
     * When the pending save started; its reply counts the changes before this moment as saved.
     */
    private long pendingSaveTime;
    /**
     * URIs whose downloads this service started or saw begin. It is created lazily and reset to
     * null once emptied, so isQueued must handle null.
     */
    private Set<String> queuedDownloads;
    /**
     * Downloads started by startDownload that have not yet replied. Every decrement is clamped at
     * zero, and reaching zero saves the map and leaves the foreground.
     */
    private int activeDownloads;

    /**
     * Receives each status change after the local broadcast, when set.
     */
    private CacheStatusSource.StatusListener statusListener;

    /**
     * The builder is created once and reused, so progress updates rewrite the same foreground
     * notification instead of building a new one each time.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;


    //endregion

    //region Listeners and Static Variables
    private AudioCacheMap.DeleteListener mapDeleteListener =
            new AudioCacheMap.DeleteListener() {
                // Given to each map as its delete listener, so deletions the map performs itself
                // report here: success sends BROADCAST_DELETED, and failure sends an error
                // carrying the formatted unable-to-delete message for the path.
                @Override
                public void onDeleted(String fromUri, String path, boolean succeeded) {
                    if (succeeded) {
                        broadcastDeleted(fromUri, path);
                    } else {
                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                    }
                }
            };

    /**
     * Built in the field initializer with only the delete listener. mapStatusListener is declared
     * further down and is still null at this point, so onCreate attaches it.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapDeleteListener);

    /**
     * Attached to whichever map is current; it turns every status change into an unsaved change, a
     * local broadcast and a call to the outside listener.
     */
    private StatusListener mapStatusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String fromUri, Status newStatus) {
            // Any status change, including READY after a cached hit, makes hasUnsavedChanges true
            // until a save started after this moment succeeds.
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, newStatus.name());
            intent.putExtra(EXTRA_FILE, fromUri);
            broadcastManager.sendBroadcast(intent);

            if (statusListener != null) {
                statusListener.onStatusChanged(fromUri, newStatus);
            }
        }
    };

    /**
     * Static, so it outlives a single service instance. It maps cache file names to maps, is
     * created lazily as a ConcurrentHashMap, and is read by getCacheMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    //endregion

    //region Shared preferences stuff
    private static final String PREFS_SHARED = "AudioCacheService";
    /**
     * The preference key is this prefix plus the cache file name, for example notfound_ followed
     * by the name; loadAndMerge reads it to skip merge sources already consumed or missing.
     */
    private static final String PREFS_NOT_FOUND_PREFIX = "notfound_";

    /**
     * Records a cache file as not found, so later loadAndMerge calls skip it. A null or empty name
     * writes nothing; apply stores the flag without waiting for the disk write.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_SHARED, MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(PREFS_NOT_FOUND_PREFIX + fileName, true);
                    editor.apply();
                }
            }
        }
    }
    //endregion

    //region Service Lifecycle methods
    @Override
    public void onCreate() {
        // Sets up broadcasting, the notification channel and the current map's listener, then
        // registers each helper receiver that is not yet registered.
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. The channel id must match the one in
        // getNotificationBuilder, or the download notification has no channel there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "audio_cache";
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);
            // The channel is kept quiet: low importance, hidden on the lock screen, and no badge,
            // lights or vibration.
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }

        // A map missing or equal to the shared AudioCacheMap.EMPTY instance is replaced by a fresh
        // one, so status and path updates never land on the shared empty map.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapDeleteListener);
        }
        // Attached here because field initialization runs before mapStatusListener exists.
        cacheMap.statusListener = mapStatusListener;

        // Listens for every downloader reply kind; FileDownloaderReceiver matches each action by
        // its string.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev844351.app983815.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev844351.app983815.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev844351.app983815.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev844351.app983815.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev844351.app983815.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev844351.app983815.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev844351.app983815.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev844351.app983815.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);
            // Reset on registration so no stale name blocks the first save.
            pendingSaveFile = "";
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev844351.app983815.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev844351.app983815.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev844351.app983815.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev844351.app983815.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);
            // Reset on registration so no stale name blocks the first load.
            pendingLoadFile = "";
        }
        // Listens for the updater's replies to SET_DOWNLOADED requests made for cache files that
        // are not current.
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev844351.app983815.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev844351.app983815.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev844351.app983815.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns a ServiceBinder built around this service, so a bound client can call the public
        // methods directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, rather than onBind, when clients bind
        // again later.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Callers must set an action: it is compared with equals directly, and an action matching
        // none of the branches does nothing.
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filePath = intent.getStringExtra(EXTRA_FILENAME);
            // A request without a name saves the current file. If both are empty, startSave
            // ignores the call.
            if ((filePath == null || filePath.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filePath = currentFile;
            }
            // For example, with a change at 1000 ms and a save that began at 1200 ms already
            // confirmed, ONLY_IF_CHANGED skips the save; without the flag the save always starts.
            if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || hasUnsavedChanges()) {
                saveFile(filePath);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filePath = intent.getStringExtra(EXTRA_FILENAME);
            if ((filePath == null || filePath.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filePath = currentFile;
            }
            // startLoad ignores an empty name and a name whose load is already in flight.
            startLoad(filePath);
        } else if (action.equals(ACTION_SET_ITEM)) {
        } else if (action.equals(ACTION_DOWNLOAD)) {
            // The OVERWRITE and AUTOPLAY extras default to false when absent.
            startDownload(intent.getStringExtra(EXTRA_FROM_URI),
                    intent.getBooleanExtra("com.mivorio.dev844351.app983815.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.mivorio.dev844351.app983815.extra.AUTOPLAY", false),
                    intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        } else if (action.equals(ACTION_DELETE)) {
            // The boolean result is dropped here; outcomes reach clients only through the delete
            // or error broadcasts.
            deleteCached(intent.getStringExtra(EXTRA_FROM_URI));
        }
        // The system will not recreate the service after killing it unless a new start intent
        // arrives.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Receivers come off first and their pending names are cleared, so no helper reply can
        // reach this instance once it is being torn down.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            pendingLoadFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Starts the saver with the current map if there are unsaved changes; the saver's reply is
        // no longer heard by this instance.
        saveCurrent();
        if (cacheMap != null) {
            // Listeners are detached because the map can stay reachable in the static cacheMaps
            // after this service is gone; without this, its changes would call back into a
            // destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }
    //endregion

    //region Save and load functions
    private void saveCurrent() {
        // Saves only when something changed since the last confirmed save, for example after a
        // download finished.
        if (hasUnsavedChanges()) {
            startSave(currentFile, cacheMap);
        }
    }

    private void saveFile(String fileName) {
        // Saves unconditionally, apart from the checks in startSave.
        startSave(fileName, cacheMap);
    }

    /**
     * Refuses a null or empty name, a null map, or the name already being saved. Saving "a" twice
     * while the first is in flight starts only one saver; saving "b" meanwhile replaces
     * pendingSaveFile, so the later reply for "a" is ignored.
     */
    private void startSave(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0 && map != null && !fileName.equals(pendingSaveFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            //put into a shared hash map.
            putCacheMap(fileName, map);
            intent.putExtra(EXTRA_FILENAME, fileName);
            pendingSaveFile = fileName;
            // The start time, not the finish time, later becomes lastSavedTime, so a change made
            // during the save stays unsaved.
            pendingSaveTime = System.currentTimeMillis();
            // startForegroundService lets the saver start from the background on API 26 and later.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Starts a normal load unless the name is empty or equals the load in flight, and marks it
     * pending so its reply is matched in AudioCacheLoaderReceiver.
     */
    void startLoad(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(pendingLoadFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, fileName);
            pendingLoadFile = fileName;
            startService(intent);
            // Clearing a matching pendingFile keeps a later saver reply from loading the same file
            // a second time.
            if (fileName.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }

    //endregion

    //region Service-wide cache maps hash
    public static void putCacheMap(String fileName, AudioCacheMap map) {
        // An empty or null name is ignored; a null map removes the name's entry instead of storing
        // null, which ConcurrentHashMap does not accept.
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (map != null) {
                cacheMaps.put(fileName, map);
            } else {
                cacheMaps.remove(fileName);
            }
        }
    }

    /**
     * Returns null for an empty name, before anything was registered, or for a name with no map.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        return (fileName != null && fileName.length() > 0 && cacheMaps != null) ?
                cacheMaps.get(fileName) : null;
    }
    //endregion

    //region Cache switching functions
    public final void loadAndMerge(String mergeFrom) {
        if (mergeFrom.length() > 0) {
            boolean notFound = false;
            SharedPreferences prefs = getSharedPreferences(PREFS_SHARED, MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean(PREFS_NOT_FOUND_PREFIX + mergeFrom, false);
            }
            // A name flagged not found, or the current file itself, is skipped. No pending load
            // name is set, so repeated calls each start a loader.
            if (!notFound && !mergeFrom.equals(currentFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, mergeFrom);
                intent.putExtra("com.mivorio.dev844351.app983815.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    //Called when loading and when switching file caches
    private void switchCache(String fileName, boolean mergeAfterSwitch) {
        // With no registered map for the name, a fresh placeholder becomes current, is registered
        // under the name and a load starts. When LOADED arrives for that name, this runs again,
        // finds whatever map is registered then, and merges the placeholder into it unless it is
        // the same map.
        AudioCacheMap newCache = getCacheMap(fileName);
        if (newCache == null) {
            AudioCacheMap outgoing = cacheMap;
            cacheMap = new AudioCacheMap(mapDeleteListener);
            cacheMap.statusListener = mapStatusListener;
            // The placeholder keeps the outgoing entries until the load merges it in turn.
            if (mergeAfterSwitch && outgoing != null) {
                cacheMap.mergeFrom(outgoing);
            }
            // Registering before the load starts means the loader's reply can find a map under
            // this name even if the loader itself registers nothing.
            putCacheMap(fileName, cacheMap);
            startLoad(fileName);
        } else {
            // Listeners are attached again because a map taken from the registry may have been
            // created without them or had them cleared in onDestroy.
            newCache.deleteListener = mapDeleteListener;
            newCache.statusListener = mapStatusListener;
            // The identity check stops a map from merging into itself, which happens when the
            // loaded map is the placeholder registered earlier.
            if (mergeAfterSwitch && cacheMap != null && newCache != cacheMap) {
                newCache.mergeFrom(cacheMap);
            }
            cacheMap = newCache;
        }

        // Set after either branch. Loader replies arrive later as broadcasts, so by then
        // currentFile already equals the loaded name and the LOADED check passes.
        currentFile = fileName;
    }

    /**
     * fileName must not be null; an empty name or the current name does nothing. Switching from
     * one file to another saves the old map under its name and switches without merging. The first
     * switch from no file merges the entries gathered so far, so three entries made before any
     * file was chosen carry into the new file's map.
     */
    public final void setCurrentFile(String fileName) {
        if (fileName.length() > 0) {
            if (cacheMap != null) {
                if (fileName.equals(currentFile)) {
                    return;
                }
                if (currentFile != null && currentFile.length() > 0) {
                    putCacheMap(currentFile, cacheMap);
                    // The old map is registered before saving, since startSave also publishes it
                    // and the saver reads it by name.
                    saveFile(currentFile);
                } else {
                    switchCache(fileName, true);
                    return;
                }
            }
            // Reached from a file switch, or when cacheMap is null, as after onDestroy; no merge
            // happens in either case.
            switchCache(fileName, false);
        }
    }
    //endregion

    //region Cache item methods
    private boolean hasUnsavedChanges() {
        // Changes count as unsaved only when stamped after the start of the last confirmed save: a
        // change at 1300 ms after a save started at 1200 ms returns true.
        return lastChangeTime > lastSavedTime;
    }

    /**
     * The set is created on first use; duplicates are absorbed by the set.
     */
    private void addQueued(String fromUri) {
        if (queuedDownloads == null) {
            queuedDownloads = new ArraySet<>();
        }
        queuedDownloads.add(fromUri);
    }

    /**
     * Null-safe: false when the set was never created, was reset after emptying, or the URI is
     * null.
     */
    final boolean isQueued(String fromUri) {
        return (queuedDownloads != null && fromUri != null && queuedDownloads.contains(fromUri));
    }

    /**
     * A plain download: a cached file is reused, nothing is overwritten, and nothing plays
     * afterwards.
     */
    public final boolean download(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Built lazily on first use; the ongoing flag keeps the notification from being swiped away
     * while downloads run, and the title stays the downloading string while progress replies
     * change the text.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            String channelId = "audio_cache";
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), channelId)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true if the URI is already queued, if its file already exists (announced and
     * autoplayed at once), or if a download started. It returns false for a null map, a null or
     * empty URI, or when caching is unavailable.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        boolean result = false;
        if (isQueued(fromUri)) {
            return true;
        }
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // An entry whose file is gone from disk falls through to a fresh download rather than
            // reporting a cached hit.
            if (!overwrite && cacheMap.hasFile(fromUri)) {
                String filePath = cacheMap.getFilePath(fromUri);
                File file = new File(filePath);
                if (file.exists()) {
                    cacheMap.setStatus(fromUri, Status.READY);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_ALREADY_IN_CACHE);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FROM_URI, fromUri);
                    intent.putExtra("com.mivorio.dev844351.app983815.extra.TO_PATH", filePath);
                    broadcastManager.sendBroadcast(intent);
                    if (autoPlay && autoPlayIntent != null) {
                        try {
                            autoPlayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // The autoplay intent was cancelled; nothing to play.
                        }
                    }
                    return true;
                }
            }
            // Checked after the cached-file case, so existing files are still served while caching
            // is unavailable.
            if (!CachePrefs.isCachingAvailable()) {
                return false;
            }
            // QUEUED goes through setStatus, so mapStatusListener broadcasts it and stamps
            // lastChangeTime.
            cacheMap.setStatus(fromUri, Status.QUEUED);
            //noinspection ResultOfMethodCallIgnored
            new File(cacheMap.getDirectory()).mkdirs();
            // The path is stored on the entry before the intent reads it back through getFilePath
            // for TO_PATH.
            String downloadPath = cacheMap.getDownloadPath(fromUri);
            cacheMap.setPath(fromUri, downloadPath);
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra(EXTRA_FROM_URI, fromUri);
            intent.putExtra("com.mivorio.dev844351.app983815.extra.TO_PATH", cacheMap.getFilePath(fromUri));
            intent.putExtra("com.mivorio.dev844351.app983815.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.mivorio.dev844351.app983815.extra.AUTOPLAY", autoPlay);
            // The current cache file name travels with the request and returns in every reply;
            // receivers compare it with currentFile to tell replies for this cache from replies
            // for another.
            intent.putExtra("com.mivorio.dev844351.app983815.extra.AUDIO_CACHE_FILENAME", currentFile);
            intent.putExtra("com.mivorio.dev844351.app983815.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoPlayIntent != null) {
                intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoPlayIntent);
            }
            // The downloader always receives OVERWRITE false; the overwrite argument only decides
            // whether the cached-file check above is skipped.
            intent.putExtra("com.mivorio.dev844351.app983815.extra.OVERWRITE", false);
            ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
            // HTML is listed as unacceptable to the downloader, alongside the audio Accept header.
            unacceptableMimeTypes.add("text/html");
            intent.putStringArrayListExtra("com.mivorio.dev844351.app983815.extra.UNACCEPTABLE_MIME_TYPES",
                    unacceptableMimeTypes);
            // Only a call that starts the downloader raises activeDownloads and enters the
            // foreground. The receivers lower the count on a downloaded, cancelled or error reply,
            // and leave the foreground when it reaches zero.
            activeDownloads++;
            // Each started download calls startForeground with the same notification id, so the
            // service keeps one download notification however many downloads run.
            startForeground(R.id.audio_download_notification, getNotificationBuilder().setContentText("").build());
            startService(intent);
            // Added only after the download starts, so a repeat call for the same URI returns true
            // early without a second download.
            addQueued(fromUri);
            result = true;
        }
        return result;
    }

    /**
     * Only a QUEUED or DOWNLOADING entry is cancelled; the downloader's CANCELLED reply then
     * updates the status and the counts in FileDownloaderReceiver.
     */
    public final void cancelDownload(String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            Status status = cacheMap.getStatus(fromUri);
            if (status == Status.QUEUED || status == Status.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev844351.app983815.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra("com.mivorio.dev844351.app983815.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev844351.app983815.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    /**
     * Returns false when nothing can be deleted. Otherwise it returns true at once, even though an
     * existing file is removed asynchronously and success or failure is reported only by
     * broadcast.
     */
    public final boolean deleteCached(final String fromUri) {
        if (cacheMap == null || fromUri == null || fromUri.length() <= 0 || !CachePrefs.isCachingAvailable() ||
                !cacheMap.hasFile(fromUri)) {
            return false;
        }

        final String path = cacheMap.getFilePath(fromUri);
        // A null or empty stored path does nothing yet still returns true.
        if (path != null && path.length() > 0) {
            if (new File(path).exists()) {
                // The map is held here, since onDestroy nulls cacheMap before the delete may end.
                final AudioCacheMap map = cacheMap;
                FileDeleteTask.FileDeleteCallback callback = new FileDeleteTask.FileDeleteCallback() {
                    @Override
                    public void onResult(boolean success) {
                        // On success the entry stays in the map, no longer kept and READY, which
                        // mapStatusListener broadcasts as a status change.
                        if (success) {
                            map.setKept(fromUri, false);
                            map.setStatus(fromUri, Status.READY);
                            broadcastDeleted(fromUri, path);
                        } else {
                            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                };
                FileDeleteTask task = new FileDeleteTask(callback);
                task.execute(path);
            } else {
                // A file already missing on disk is cleared from the entry at once, with no
                // deleted broadcast.
                cacheMap.setKept(fromUri, false);
                cacheMap.setStatus(fromUri, Status.READY);
            }
        }
        return true;
    }

    public final CacheItem getItem(String fromUri) {
        // Falls back to CacheItem.empty() rather than null when there is no current map, as after
        // onDestroy.
        return (cacheMap != null) ? cacheMap.getItem(fromUri) : CacheItem.empty();
    }

    /**
     * These delegates all read or change the current map and return false or an empty string, or
     * do nothing, once cacheMap has been nulled.
     */
    public final boolean hasEntry(String fromUri) {
        return (cacheMap != null && cacheMap.hasEntry(fromUri));
    }

    public final boolean hasFile(String fromUri) {
        return (cacheMap != null && cacheMap.hasFile(fromUri));
    }

    public final void setKept(String fromUri, boolean kept) {
        if (cacheMap != null) {
            cacheMap.setKept(fromUri, kept);
        }
    }

    public final void setProgress(String fromUri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, progress);
        }
    }

    public final void setStatus(String fromUri, Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, status);
        }
    }

    public final String getFilePath(String fromUri) {
        // An empty string, not null, when there is no map.
        return (cacheMap != null) ? cacheMap.getFilePath(fromUri) : "";
    }
    //endregion

    //region Broadcast methods

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra("com.mivorio.dev844351.app983815.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra("com.mivorio.dev844351.app983815.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used when no URI or message is at hand: save errors, load errors and downloader errors
     * without a message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fromUri, String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev844351.app983815.extra.ERROR_MESSAGE", message);
        intent.putExtra(EXTRA_FILE, fromUri);
        broadcastManager.sendBroadcast(intent);
    }
    //endregion

    //region Broadcast Receivers for persisted cache maps, etc.
    @SuppressWarnings("WeakerAccess")
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String fileName = intent.getStringExtra("com.mivorio.dev844351.app983815.extra.AUDIO_CACHE_FILENAME");
            // False for a reply without a cache file name or for one started while another file
            // was current.
            boolean currentCache = fileName != null && fileName.equals(currentFile);

            // Checked with a separate if; the chain that follows handles the other reply kinds.
            if ("com.mivorio.dev844351.app983815.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentCache || cacheMap.hasEntry(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev844351.app983815.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, Status.DOWNLOADING);
                        // Queuing it here also makes the matching DOWNLOADED, CANCELLED or ERROR
                        // reply count it against activeDownloads.
                        addQueued(fromUri);
                        Intent newIntent = new Intent();
                        newIntent.setAction(BROADCAST_DOWNLOADING);
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        newIntent.putExtra(EXTRA_FROM_URI, fromUri);
                        newIntent.putExtra("com.mivorio.dev844351.app983815.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(newIntent);
                    }
                }
            }

            if ("com.mivorio.dev844351.app983815.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentCache || cacheMap.hasEntry(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev844351.app983815.extra.TO_PATH");
                        // The finished file is kept and its status set to DOWNLOADED; both go
                        // through the map, so the status change is broadcast and stamped.
                        cacheMap.setKept(fromUri, true);
                        cacheMap.setStatus(fromUri, Status.DOWNLOADED);
                        boolean wasAutoplay = intent.getBooleanExtra("com.mivorio.dev844351.app983815.extra.AUTOPLAY", false);
                        if (wasAutoplay) {
                            // Sent only when the download was requested with autoplay and the
                            // downloader returned the PendingIntent.
                            PendingIntent playIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (playIntent != null) {
                                try {
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // The autoplay intent was cancelled; nothing to play.
                                }
                            }
                        }
                        // The decision is taken before the URI leaves the queue, because isQueued
                        // would be false afterwards.
                        boolean wasMine = false;
                        if (currentCache || isQueued(fromUri)) {
                            wasMine = true;
                        }
                        if (queuedDownloads != null) {
                            queuedDownloads.remove(fromUri);
                            if (queuedDownloads.isEmpty()) {
                                queuedDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (wasMine) {
                            // activeDownloads is clamped at zero, since downloads seen only
                            // through DOWNLOADING were never counted. With two running, the first
                            // reply leaves one; the second saves the map and removes the
                            // notification.
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download started for another cache file is recorded in that file by
                    // AudioCacheUpdater, which gets the file name, the URI as KEY and the path.
                    // This runs even when the URI also had an entry in the current map.
                    if (!currentCache) {
                        String toPath = intent.getStringExtra("com.mivorio.dev844351.app983815.extra.TO_PATH");
                        if (fileName != null && !fileName.isEmpty() &&
                                fromUri != null && !fromUri.isEmpty() &&
                                toPath != null && !toPath.isEmpty()) {
                            Intent newIntent = new Intent(
                                    "com.mivorio.dev844351.app983815.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All downloader extras, including AUTOPLAY and the autoplay
                                // intent, are copied onto the updater request.
                                newIntent.putExtras(intent.getExtras());
                            }
                            newIntent.putExtra("com.mivorio.dev844351.app983815.extra.AUDIO_CACHE_FILENAME", fileName);
                            newIntent.putExtra("com.mivorio.dev844351.app983815.extra.KEY", fromUri);
                            newIntent.putExtra("com.mivorio.dev844351.app983815.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, newIntent);
                        }
                    }
                }
            } else if ("com.mivorio.dev844351.app983815.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentCache || cacheMap.hasEntry(fromUri)) {
                        long progressBytes = intent.getLongExtra("com.mivorio.dev844351.app983815.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev844351.app983815.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.mivorio.dev844351.app983815.extra.TO_PATH");
                        String fileTitle = "";
                        if (path != null) {
                            // The title is the part after the last slash, or after the last
                            // backslash if there is no slash: "/music/song.mp3" gives "song.mp3",
                            // and a path with neither is used whole.
                            int slashAt = path.lastIndexOf('/');
                            if (slashAt < 0) {
                                slashAt = path.lastIndexOf('\\');
                            }
                            fileTitle = (slashAt >= 0) ? path.substring(slashAt + 1) : path;
                        }
                        // The byte counts become the progress bar's maximum and current value, and
                        // the bar is determinate.
                        Notification notification = getNotificationBuilder()
                                .setContentText(fileTitle)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Same id as startForeground, so this replaces the foreground
                        // notification's content.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.mivorio.dev844351.app983815.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentCache || cacheMap.hasEntry(fromUri)) {
                        cacheMap.setStatus(fromUri, Status.CANCELLED);
                        // Only downloads of the current cache or still queued here lower the
                        // count, matching the DOWNLOADED branch.
                        if (currentCache || isQueued(fromUri)) {
                            if (queuedDownloads != null) {
                                queuedDownloads.remove(fromUri);
                                if (queuedDownloads.isEmpty()) {
                                    queuedDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev844351.app983815.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentCache || cacheMap.hasEntry(fromUri)) {
                        cacheMap.setStatus(fromUri, Status.ERROR);
                        String errorMessage = intent.getStringExtra("com.mivorio.dev844351.app983815.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent newIntent = new Intent();
                            newIntent.setAction(BROADCAST_ERROR);
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // As in broadcastErrorMessage: the message under ERROR_MESSAGE and the
                            // URI in EXTRA_FILE.
                            newIntent.putExtra("com.mivorio.dev844351.app983815.extra.ERROR_MESSAGE", errorMessage);
                            newIntent.putExtra(EXTRA_FILE, fromUri);
                            broadcastManager.sendBroadcast(newIntent);
                        } else {
                            broadcastError();
                        }
                        // Queue and count bookkeeping are the same as for cancelled and finished
                        // downloads.
                        if (currentCache || isQueued(fromUri)) {
                            if (queuedDownloads != null) {
                                queuedDownloads.remove(fromUri);
                                if (queuedDownloads.isEmpty()) {
                                    queuedDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Each reply counts only when its file name equals pendingSaveFile; any of the three outcomes
     * clears that name and starts a waiting pendingFile load.
     */
    @SuppressWarnings("WeakerAccess")
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev844351.app983815.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(pendingSaveFile)) {
                    // lastSavedTime is when the save started, so a change made while it was in
                    // flight still counts as unsaved.
                    lastSavedTime = pendingSaveTime;
                    Intent newIntent = new Intent();
                    newIntent.setAction(BROADCAST_SAVED);
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    newIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(newIntent);
                    pendingSaveFile = "";

                    // The waiting load starts only after the save has ended, so a file is not
                    // loaded while its save is still running.
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoad(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.mivorio.dev844351.app983815.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(pendingSaveFile)) {
                    broadcastCancelled(fileName);
                    pendingSaveFile = "";

                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoad(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.mivorio.dev844351.app983815.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(pendingSaveFile)) {
                    broadcastError();
                    pendingSaveFile = "";

                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoad(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles normal loads started by startLoad and merge loads started by loadAndMerge; the
     * MERGE_AND_DELETE flag in the reply tells them apart.
     */
    @SuppressWarnings("WeakerAccess")
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev844351.app983815.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.length() > 0) {
                    // A merge load swaps in the map registered under the loaded name, merges the
                    // current entries into it, and consumes the source file. If no map is
                    // registered under that name, nothing changes and no LOADED is sent.
                    if (intent.getBooleanExtra("com.mivorio.dev844351.app983815.extra.MERGE_AND_DELETE", false)) {
                        boolean success = false;
                        if (fileName.length() > 0 && !fileName.equals(currentFile)) {
                            AudioCacheMap newMap = AudioCacheService.getCacheMap(fileName);
                            if (newMap != null) {
                                newMap.deleteListener = mapDeleteListener;
                                newMap.statusListener = mapStatusListener;
                                if (newMap != cacheMap && cacheMap != null) {
                                    newMap.mergeFrom(cacheMap);
                                }
                                cacheMap = newMap;
                                // The merged map is registered under the current file name, taking
                                // over that file's slot; the loaded name's entry is removed below.
                                putCacheMap(currentFile, cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the delete result is not used.
                                File cacheFile = getFileStreamPath(fileName);
                                String path = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    FileDeleteTask.FileDeleteCallback callback = new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onResult(boolean success) {
                                            //ignore the result
                                        }
                                    };
                                    FileDeleteTask task = new FileDeleteTask(callback);
                                    task.execute(path);
                                }
                                // Marked not found so loadAndMerge never loads this consumed file
                                // again.
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(fileName);
                                }
                                success = true;
                            }
                        }
                        if (success) {
                            // The merged entries are stamped as changed so the next saveCurrent
                            // writes them into the current file.
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(fileName);
                        }
                    } else {
                        // A normal reply counts only while the file is still current; a reply for
                        // a file switched away from is dropped.
                        if (fileName.equals(currentFile)) {
                            // Merging the placeholder in keeps entries added while the load was
                            // running.
                            switchCache(fileName, true);
                            if (fileName.equals(pendingFile)) {
                                pendingFile = "";
                            }
                            // Stamped as changed so the merged result is saved later.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            pendingLoadFile = "";
                        }
                    }
                }
            } else if ("com.mivorio.dev844351.app983815.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(pendingLoadFile)) {
                    broadcastCancelled(fileName);
                    pendingLoadFile = "";
                }
            } else if ("com.mivorio.dev844351.app983815.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (intent.getBooleanExtra("com.mivorio.dev844351.app983815.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(pendingLoadFile)) {
                    broadcastError();
                    pendingLoadFile = "";
                }
            } else if ("com.mivorio.dev844351.app983815.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Errors from merge loads are dropped without a broadcast; only the pending normal
                // load reports one.
                if (!intent.getBooleanExtra("com.mivorio.dev844351.app983815.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(pendingLoadFile)) {
                        broadcastError();
                        pendingLoadFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the updater's replies for downloads recorded into a cache file that was not current.
     * Only URIs still queued here lower activeDownloads, with the same clamp, save and foreground
     * exit as the downloader replies.
     */
    @SuppressWarnings("WeakerAccess")
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // On SAVED the file is announced as downloaded and autoplay is sent whether or not the
            // URI was queued here.
            if ("com.mivorio.dev844351.app983815.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev844351.app983815.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev844351.app983815.extra.PATH");
                    boolean wasAutoplay = intent.getBooleanExtra("com.mivorio.dev844351.app983815.extra.AUTOPLAY", false);
                    if (wasAutoplay) {
                        PendingIntent playIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // The autoplay intent was cancelled; nothing to play.
                            }
                        }
                    }
                    if (isQueued(key)) {
                        if (queuedDownloads != null) {
                            queuedDownloads.remove(key);
                            if (queuedDownloads.isEmpty()) {
                                queuedDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.mivorio.dev844351.app983815.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled update only ends the bookkeeping for a queued URI; no broadcast is
                // sent.
                String key = intent.getStringExtra("com.mivorio.dev844351.app983815.extra.KEY");
                if (key != null && key.length() > 0 && isQueued(key)) {
                    if (queuedDownloads != null) {
                        queuedDownloads.remove(key);
                        if (queuedDownloads.isEmpty()) {
                            queuedDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrent();
                        stopForeground(true);
                    }
                }
            } else if ("com.mivorio.dev844351.app983815.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // An updater error is handled like a cancellation: the queued URI is removed and
                // counted down, with no error broadcast.
                String key = intent.getStringExtra("com.mivorio.dev844351.app983815.extra.KEY");
                if (key != null && key.length() > 0 && isQueued(key)) {
                    if (queuedDownloads != null) {
                        queuedDownloads.remove(key);
                        if (queuedDownloads.isEmpty()) {
                            queuedDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrent();
                        stopForeground(true);
                    }
                }
            }
        }
    }
    //endregion
}
