/*
 * Each request is handled in order on the worker thread: after checking the action and the three
 * extras, it picks a map, changes one record and writes the whole map back to the same file. When
 * the registered map is used it is changed in place, so its statusListener hears DOWNLOADED on
 * this worker thread. The foreground notification comes from AudioCacheSaver.enterForeground under
 * this service's own id.
 */
package com.mivorio.dev844351.app983815;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev844351.app983815.CacheItem.Status;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one. SET_DOWNLOADED names the
 * file (AUDIO_CACHE_FILENAME), the URI (KEY) and the downloaded file (PATH). The map registered
 * under the file name is used if there is one, else the file is read, else a new map is started;
 * the record becomes kept and DOWNLOADED and the file is written. The reply, SAVED or ERROR, carries
 * all the request's extras, so KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT come back to the sender.
 */
public class AudioCacheUpdater extends IntentService {

    public static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev844351.app983815.AudioCacheUpdater.action.SET_DOWNLOADED";
    public static final String BROADCAST_SAVED = "com.mivorio.dev844351.app983815.AudioCacheUpdater.broadcast.SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev844351.app983815.AudioCacheUpdater.broadcast.ERROR";
    public static final String EXTRA_KEY = "com.mivorio.dev844351.app983815.extra.KEY";
    public static final String EXTRA_PATH = "com.mivorio.dev844351.app983815.extra.PATH";
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev844351.app983815.extra.AUDIO_CACHE_FILENAME";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Same start-time rule as AudioCacheSaver: each start enters the foreground before its
        // request is queued.
        AudioCacheSaver.enterForeground(this, R.id.audio_cache_updater_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String action = BROADCAST_ERROR;
        // Another action, or any missing or empty extra, skips all work and answers ERROR.
        if (ACTION_SET_DOWNLOADED.equals(intent.getAction()) && fileName != null && fileName.length() > 0 &&
                key != null && key.length() > 0 && path != null && path.length() > 0) {
            try {
                File file = getFileStreamPath(fileName);
                AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
                if (map == null) {
                    // A map read from the file or made new is used only for this request; it has
                    // no listeners, so setKept and setStatus report to no one.
                    map = file.exists() ? AudioCacheMap.load(file) : new AudioCacheMap(null);
                }
                // setKept(key, true) never deletes, since a file goes only when a kept record
                // becomes unkept; the status is set last, so a listener sees the path and kept
                // flag already in place.
                map.setPath(key, path);
                map.setKept(key, true);
                map.setStatus(key, Status.DOWNLOADED);
                map.save(file);
                action = BROADCAST_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request is copied into the reply, including ones this service never
        // reads.
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
