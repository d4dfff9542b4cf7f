/*
 * Drives the Audio542430 screen under Robolectric against the MediaServer stub; its playlist holds
 * an asset chime, a served tone, a live stream and a feed that expands into two items. Each test
 * opens a fresh activity through setup() and waits with host.until for five rows. It then
 * exercises playback controls, stored shuffle and repeat modes, sharing, track info, setting a
 * system sound, cache downloads and refresh. Row context-menu groups are addressed by number
 * through select and offers, for example 2 for a notification sound, 11 download and play, 12
 * download, 18 rewind and 19 delete.
 */
package com.mivorio.dev844351.app983815;

import static com.mivorio.dev844351.app983815.ScreenHost.offers;
import static com.mivorio.dev844351.app983815.ScreenHost.row;
import static com.mivorio.dev844351.app983815.ScreenHost.rowTitle;
import static com.mivorio.dev844351.app983815.ScreenHost.rows;
import static com.mivorio.dev844351.app983815.ScreenHost.select;
import static com.mivorio.dev844351.app983815.ScreenHost.text;
import static com.mivorio.dev844351.app983815.ScreenHost.visible;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import stubs.MediaServer;

@RunWith(RobolectricTestRunner.class)
public class Audio542430Test {

    /**
     * Row 1 plays this served tone and row 2 this live stream; the tests match the service's
     * current URL against them.
     */
    private static final String TONE = "http://127.0.0.1:8765/audio/tone1.wav";
    private static final String LIVE = "http://127.0.0.1:8765/live";
    private ScreenHost host;
    private ActivityController<Audio542430> controller;
    private Audio542430 screen;

    @Before
    public void open() throws Exception {
        // Mounted storage lets the screen run the sound-setting steps, which write to a public
        // folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new ScreenHost();
        host.serveMedia();
        // All three served URLs go to ScreenHost.media with 2000 before the activity is built, so
        // they are in place before any row plays or is read.
        for (String url : new String[] { TONE, LIVE, "http://127.0.0.1:8765/audio/tone2.wav" }) {
            ScreenHost.media(url, 2000);
        }
        controller = Robolectric.buildActivity(Audio542430.class).setup();
        screen = controller.get();
        // chime, tone, live, and the feed's two items in place of the feed
        host.until(() -> rows(screen) == 5);
    }

    @After
    public void close() {
        // Tests that reopen the screen reassign controller, so this tears down whichever activity
        // is current.
        controller.pause().stop().destroy();
        host.close();
    }

    private AudioService audio() {
        return host.service(AudioService.class);
    }

    @Test
    public void opensByExpandingTheFeedAndSavingThenFromTheSavedFile() {
        assertEquals("Chime", rowTitle(screen, 0));
        assertEquals(MediaServer.TITLES[0], rowTitle(screen, 3));
        // Waits until the expanded feed is written to the app's files directory before destroying
        // the activity, so the second open has a saved file to load.
        host.until(() -> screen.getFileStreamPath("Audio542430_playlist.json").exists());
        controller.pause().stop().destroy();

        // Recording starts before the new activity is built so the load broadcast cannot be
        // missed; the wait below needs both that broadcast and five rows.
        final List<Intent> loaded = TestSupport.record(host.app, "com.mivorio.dev844351.app983815.Audio542430.PlaylistManager.broadcast.PLAYLIST_LOADED");
        controller = Robolectric.buildActivity(Audio542430.class).setup();
        screen = controller.get();
        host.until(() -> !loaded.isEmpty() && rows(screen) == 5);
        // Row 4 carrying the feed's second title shows that the saved file kept the expanded items
        // in order.
        assertEquals(MediaServer.TITLES[1], rowTitle(screen, 4));
    }

    @Test
    public void playsARowAndTheControlsFollowTheService() {
        // Row 1 is the served tone; clicking a row starts playback, and the screen's buttons
        // switch once the service reports playing.
        row(screen, 1).performClick();
        host.until(() -> audio().isPlaying());
        assertTrue(visible(screen, R.id.pause));
        assertFalse(visible(screen, R.id.play));
        assertEquals("Test tone", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());

        screen.findViewById(R.id.pause).performClick();
        host.until(() -> audio().isPaused() && visible(screen, R.id.play));

        // Next from row 1 reaches row 2's live stream and Prev returns to the tone, and each one
        // resumes play although the track was paused.
        screen.findViewById(R.id.next).performClick();
        host.until(() -> audio().isPlaying() && LIVE.equals(audio().getCurrentItem().url));
        screen.findViewById(R.id.prev).performClick();
        host.until(() -> audio().isPlaying() && TONE.equals(audio().getCurrentItem().url));

        final SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // fromUser is true, as for a drag, so the screen passes 1500 to the service as a seek;
        // group 18 on the same row then rewinds to 0.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        host.until(() -> audio().getCurrentPosition() == 1500);
        assertTrue(select(screen, 1, 18));
        host.until(() -> audio().getCurrentPosition() == 0);

        // After Stop there is no current track, so going to it only shows the no_current_track
        // toast.
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.until(() -> audio().isStopped() && visible(screen, R.id.play));

        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shuffleAndRepeatFromTheButtonsAndTheMenuAreStoredAndShown() {
        // The repeat and shuffle modes live in a preferences file shared under the AudioActivity
        // name, stored as the enum names.
        final android.content.SharedPreferences prefs = screen.getSharedPreferences("com.mivorio.dev844351.app983815.AudioActivity", Context.MODE_PRIVATE);
        // From fresh preferences, one click gives ONE_TRACK with its toast and the repeat-one
        // icon; the menu then jumps straight to ALL_TRACKS, and the service follows.
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(((android.widget.ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getRepeatMode());

        // The shuffle button turns SHUFFLE on from SEQUENTIAL, and the menu's off item sets it
        // back.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
    }

    @Test
    public void sharesFromTheMenuAndFromARow() {
        // With nothing playing, the menu shares the app's name in the listening_to text; a row's
        // share, group 4, puts the row's title and URL together into the same text.
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals(screen.getString(R.string.listening_to, screen.getString(R.string.app_name)), shared.getStringExtra(Intent.EXTRA_TEXT));

        assertTrue(select(screen, 1, 4));
        shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(screen.getString(R.string.listening_to, "Test tone " + TONE), shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** As ScreenHost.trackInfo, but closed with the dialog's button, which ends showingTrackInfo. */
    private View trackInfo(int position) {
        // Opens the row's info dialog and waits for the screen to report it as showing before
        // pressing the button.
        final View info = host.showTrackInfo(screen, position);
        host.until(() -> screen.showingTrackInfo);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        host.until(() -> !screen.showingTrackInfo);
        // Robolectric's showDialog prepares a managed dialog only when it creates it; Android
        // prepares it on every show.
        screen.removeDialog(2);
        return info;
    }

    @Test
    public void trackInfoForAnAssetAFileAndALiveStream() {
        // Row 0 is the asset: its title and description come from the playlist, and no artist is
        // read.
        View info = trackInfo(0);
        assertEquals("Chime", text(info, R.id.title_text));
        assertNull(text(info, R.id.artist_text));
        assertEquals("A short chime that ships with the app", text(info, R.id.description_text));

        // The retriever shadow answers the tone's URL with an artist tag, which the file lookup
        // reads; only the live stream fills shoutcast_text.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(TONE), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stand-in");
        info = trackInfo(1);
        assertEquals("Stand-in", text(info, R.id.artist_text));
        assertNull(text(info, R.id.shoutcast_text));

        info = trackInfo(2);
        // Row 2 is live, so the stream status line appears and no year tag is read.
        assertTrue(text(info, R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
        assertNull(text(info, R.id.year_text));
    }

    @Test
    public void setsANotificationSoundThroughTheWriteSettingsAndStorageSteps() throws Exception {
        final AppOpsManager appOps = screen.getSystemService(AppOpsManager.class);
        // MODE_ERRORED means the app may not write settings, so confirming the dialog leads to the
        // system settings screen, started for a result.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
        assertTrue(select(screen, 0, 2));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the dialog's button before checking which activity was started.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        final Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        // Allowing the op and returning RESULT_OK moves on to the storage permission request,
        // whose grant is then delivered by hand.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });

        // The service's run ends by setting the notification default, so its appearance means the
        // copy has finished.
        host.until(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION) != null);
        final android.net.Uri uri = RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION);
        // The asset is read in full, and the stored copy must match it byte for byte and end at
        // the same point, with read returning -1.
        final byte[] chime = new byte[8044];
        try (java.io.InputStream in = screen.getAssets().open("Audio542430/chime.wav"); java.io.DataInputStream copy = new java.io.DataInputStream(screen.getContentResolver().openInputStream(uri))) {
            new java.io.DataInputStream(in).readFully(chime);
            final byte[] copied = new byte[chime.length];
            copy.readFully(copied);
            assertTrue(java.util.Arrays.equals(chime, copied));
            assertEquals(-1, copy.read());
        }
    }

    @Test
    public void refusesALiveStreamAndARingtoneWithoutTelephony() {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Group 3 on the live row is refused with the alarm-sound wording of
        // unable_to_set_live_stream.
        assertTrue(select(screen, 2, 3));
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());

        // Row 0 offers group 1, the ringtone, only while the device reports a phone type;
        // PHONE_TYPE_NONE removes it.
        assertTrue(offers(screen, 0, 1));
        shadowOf(screen.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(offers(screen, 0, 1));
    }

    @Test
    public void downloadsCancelsAndDeletesARowsFile() {
        final AudioCacheService cache = host.service(AudioCacheService.class);
        // There is no file yet, so delete is not offered; a download started and then cancelled
        // through the host leaves the cache item CANCELLED rather than a file.
        assertFalse(offers(screen, 1, 19));
        host.downloadThenCancel(screen, 1);
        host.until(() -> cache.getItem(TONE).status == CacheItem.Status.CANCELLED);

        assertTrue(select(screen, 1, 12));
        host.until(() -> cache.hasFile(TONE));
        final java.io.File file = new java.io.File(cache.getFilePath(TONE));
        assertTrue(file.isFile());
        // Once the file exists the row no longer offers a download, and group 19 then deletes the
        // file from disk.
        assertFalse(offers(screen, 1, 12));

        assertTrue(select(screen, 1, 19));
        host.until(() -> !file.exists());
    }

    @Test
    public void downloadAndPlayPlaysTheRowsDownloadedFile() {
        final List<DataSource> opened = new ArrayList<>();
        // Records every data source the player opens and gives each a 2000 ms length, so the last
        // entry shows what play used.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            opened.add(source);
            return new ShadowMediaPlayer.MediaInfo(2000, 0);
        });
        final AudioCacheService cache = host.service(AudioCacheService.class);
        assertTrue(select(screen, 1, 11));
        host.until(() -> audio().isPlaying() && cache.hasFile(TONE));
        assertEquals(TONE, audio().getCurrentItem().url);
        // Play opened the cached file's path rather than the URL, so the service is not streaming.
        assertEquals(DataSource.toDataSource(cache.getFilePath(TONE)), opened.get(opened.size() - 1));
        assertFalse(audio().isStreaming());
    }

    @Test
    public void onOpenTheCacheSyncForgetsAFileDeletedOutsideTheApp() {
        final AudioCacheService cache = host.service(AudioCacheService.class);
        assertTrue(select(screen, 1, 12));
        host.until(() -> cache.hasFile(TONE));
        controller.pause().stop().destroy();
        // The file is removed while no activity runs, so only the sync on the next open can
        // notice.
        assertTrue(new java.io.File(cache.getFilePath(TONE)).delete());

        // The saved playlist is loaded after the cache service connects.
        controller = Robolectric.buildActivity(Audio542430.class).setup();
        screen = controller.get();
        host.until(() -> rows(screen) == 5 && offers(screen, 1, 12));
        assertFalse(offers(screen, 1, 19));
    }

    @Test
    public void refreshExpandsTheFeedAgainAndThePlayingRowStaysCurrent() {
        row(screen, 1).performClick();
        host.until(() -> audio().isPlaying());
        final List<Intent> expanded = TestSupport.record(host.app, "com.mivorio.dev844351.app983815.Audio542430.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // Refresh starts the playlist manager's EXPAND action; the wait needs its
        // PLAYLIST_EXPANDED broadcast and the five rows back.
        final Intent expand = shadowOf(host.app).peekNextStartedService();
        assertEquals("com.mivorio.dev844351.app983815.Audio542430.PlaylistManager.action.EXPAND", expand.getAction());
        host.until(() -> !expanded.isEmpty() && rows(screen) == 5);
        // The playing tone stays at index 1 after the rows are rebuilt, so Next still goes to the
        // live stream at index 2.
        assertEquals(1, audio().getPlaylist().getCurrentIndex());
        screen.findViewById(R.id.next).performClick();
        host.until(() -> audio().isPlaying() && LIVE.equals(audio().getCurrentItem().url));
    }
}
