/*
 * Handles one request per intent on the IntentService worker thread. onHandleIntent reads the
 * track, folder and sound type, then picks the public directory and MediaStore flags. openAudio
 * supplies the bytes and copy writes them out, and only then does the new entry become the system
 * default. On Q and later the MediaStore row is inserted first and written through its content
 * URI; earlier versions write a file into the public directory and then register its path.
 */
package com.mivorio.dev844351.app983815;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms folder through the
 * MediaStore, as that kind of sound, and makes it the default of its type. The audio comes from the
 * app's assets, from the cached copy when there is one, or from the track's URL. The outcome is
 * broadcast as RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    public static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev844351.app983815.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev844351.app983815.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev844351.app983815.SetRingtoneService.RINGTONE_TYPE";
    public static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev844351.app983815.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "com.mivorio.dev844351.app983815.SetRingtoneService.ERROR";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev844351.app983815.extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        final String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type extra means TYPE_RINGTONE, and any value other than NOTIFICATION or ALARM
        // also selects the Ringtones folder below.
        final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Starts as the success action and the catch switches it to BROADCAST_ERROR, so one
        // broadcast carries either outcome.
        final Intent broadcast = new Intent(BROADCAST_RINGTONE_SET);
        // Declared outside the try so that the catch can delete a row inserted before the failure.
        Uri uri = null;
        try {
            if (item == null || item.url == null || item.url.length() == 0) {
                throw new IOException("No track to set");
            }
            final String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            // The file name is the URL's last path segment: tone2.wav for a served URL, or
            // beep.wav for an asset URL that is only a name.
            final String name = Uri.parse(item.url).getLastPathSegment();
            final String mimeType = URLConnection.guessContentTypeFromName(name);
            final ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
            // When guessContentTypeFromName does not know the extension it returns null, and the
            // wildcard audio type is stored instead.
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            final ContentResolver resolver = getContentResolver();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store owns the public folders: it makes the file, and the audio is
                // written through it.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    throw new IOException("The media store did not take " + name);
                }
                copy(openAudio(item, folder), resolver.openOutputStream(uri));
            } else {
                final File dir = Environment.getExternalStoragePublicDirectory(directory);
                // Fails only when the folder is absent and mkdirs cannot create it; a folder that
                // already exists passes through.
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("Unable to create " + dir);
                }
                final File file = new File(dir, name);
                copy(openAudio(item, folder), new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                // getContentUriForPath picks the MediaStore volume that holds the file's path.
                uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                if (uri == null) {
                    throw new IOException("The media store did not take " + file);
                }
            }
            // Runs only after the audio is fully written on both paths, so the default never
            // points at a partial file.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            broadcast.setData(uri);
        } catch (IOException | RuntimeException e) {
            // A failed request leaves no sound behind in the media store.
            if (uri != null) {
                getContentResolver().delete(uri, null, null);
            }
            broadcast.setAction(BROADCAST_ERROR);
            broadcast.putExtra(EXTRA_ERROR_MESSAGE, e.getMessage());
        }
        // Because the intent carries this category, a receiver's IntentFilter must list
        // CATEGORY_DEFAULT to match it.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Copies in 8 KB chunks until read returns -1 and closes both streams in finally, so callers
     * hand over ownership of both.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            final byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    private InputStream openAudio(AudioItem item, String folder) throws IOException {
        // An asset URL is a path relative to the assets root, prefixed by the folder when one is
        // given; for example, folder Audio542438 and url beep.wav open Audio542438/beep.wav.
        if (item.isAsset()) {
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
        }
        final AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
        // The cached copy is used only when the cache map knows the URL and the file still exists
        // on disk; otherwise the URL itself is opened.
        if (cacheMap != null && cacheMap.hasFile(item.url) && new File(cacheMap.getFilePath(item.url)).isFile()) {
            return new FileInputStream(cacheMap.getFilePath(item.url));
        }
        return new URL(item.url).openStream();
    }
}
