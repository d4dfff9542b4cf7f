/*
 * Each save request runs in order on the worker thread. It reads the map that AudioCacheService
 * shares and writes it through AudioCacheMap.save, which holds the lock shared by all cache files.
 * The static enterForeground is also used by AudioCacheUpdater, so both services show the same
 * kind of ongoing notification, each under its own id.
 */
package com.mivorio.dev844351.app983815;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.putCacheMap) to that file in
 * the app's private files directory, and answers SAVED or ERROR with the same FILENAME. It is
 * started with startForegroundService, so each start enters the foreground first. It needs no
 * running AudioCacheService.
 */
public class AudioCacheSaver extends IntentService {

    public static final String BROADCAST_SAVED = "com.mivorio.dev844351.app983815.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev844351.app983815.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start, before the request is queued, since a service started with
        // startForegroundService must call startForeground soon after. Reusing the same id updates
        // one notification rather than adding more.
        enterForeground(this, R.id.audio_cache_saver_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The Saver and the Updater are started with startForegroundService, so each start enters the
     * foreground. The channel is created by AudioCacheService, which starts them.
     */
    static void enterForeground(Service service, int notificationId) {
        // The channel id "audio_cache" must be the one AudioCacheService creates, or the
        // notification has no valid channel on Android versions that use channels.
        Notification notification = new NotificationCompat.Builder(service.getApplicationContext(), "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .setOngoing(true)
                .build();
        service.startForeground(notificationId, notification);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // With no map registered under the name, the reply is ERROR and no file is touched.
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String action = BROADCAST_ERROR;
        if (map != null) {
            try {
                // save writes a .tmp file beside the target and renames it over the target, so a
                // failed save leaves the previous file.
                map.save(getFileStreamPath(fileName));
                action = BROADCAST_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
