/*
 * Drives the Audio542443 screen through Robolectric against a local media server that the host
 * starts for each test. Each test builds the activity and waits, through the host's polling
 * helper, until the list settles. It then acts through views, options-menu items or context-menu
 * picks, and checks the AudioService, the AudioCacheService, toasts, dialogs or started intents.
 * The open helper writes a five-row playlist file before it builds the screen, so the screen loads
 * that file and does not expand its arrays. reopen replaces the activity wherever a test needs a
 * new one, and setUp and tearDown make each test start with mounted storage and end with the
 * activity destroyed.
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
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import stubs.MediaServer;

/**
 * Audio542443's jobs. Its arrays hold an asset, the podcast feed and the live stream, so it opens by
 * expanding the feed; most tests open it on a playlist saved before (the asset, the feed's two
 * tones, the live stream and an asset no longer shipped), as later launches find it.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio542443Test {

    /**
     * URL of the second saved row; the cache, the metadata lookup and the share text all key on
     * this exact string, so it must match the entry passed to the expander in open.
     */
    private static final String TONE = "http://127.0.0.1:8765/audio/tone1.wav";
    /**
     * URL of the fourth saved row, whose type is stream.
     */
    private static final String LIVE = "http://127.0.0.1:8765/live";
    /**
     * Started by the host in setUp and kept so that a test can stop it before opening the screen.
     */
    private MediaServer server;
    private ScreenHost host;
    /**
     * Null until a test builds the activity; tearDown and reopen check it so that they only tear
     * down an activity that exists.
     */
    private ActivityController<Audio542443> controller;
    /**
     * Replaced at every reopen and recreate, so the helpers read views from it afresh instead of
     * holding on to old ones.
     */
    private Audio542443 screen;

    @Before
    public void setUp() throws IOException {
        // Mounted by default; the storage test switches the state to removed partway through its
        // own run.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every MediaPlayer source reports a 2000 ms duration with no prepare delay, so a tapped
        // row plays at once and the seek to 1500 in the rewind test lies inside the track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        host = new ScreenHost();
        // The feed and live stream URLs in the playlists are served by this server.
        server = host.serveMedia();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // The activity goes through its whole lifecycle before the host closes, so no screen
            // outlives the server.
            controller.pause().stop().destroy();
        }
        host.close();
    }

    private void open() throws IOException {
        final Playlist.PlaylistExpander saved = new Playlist.PlaylistExpander("Audio542443/playlist_983815_844351_542443", null);
        // Four parallel arrays give location, title, description and type; index i of each array
        // makes row i. All four must keep the same length, which is five here to match the wait in
        // reopen.
        saved.expand(new String[] {"bell.wav", TONE, "http://127.0.0.1:8765/audio/tone2.wav", LIVE, "gone.wav"},
                new String[] {"Bell", "Tone one", "Tone two", "Live stream", "Gone"},
                new String[] {"A bell", "The first", "The second", "On the air", "Removed"},
                new String[] {"asset", "file", "file", "stream", "asset"});
        // Written under the file name the screen reads at launch, so the screen loads these five
        // rows as they are; bell.wav is in the screen's asset folder and gone.wav is not.
        new Playlist.PlaylistLoader(saved.build()).save(host.app, "Audio542443_playlist.json");
        reopen();
    }

    private void reopen() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // setup runs create, start, postCreate, resume and visible, so the options menu and the
        // list exist when it returns.
        controller = Robolectric.buildActivity(Audio542443.class).setup();
        screen = controller.get();
        // Five rows show that the saved file was loaded; the test polls because the rows may
        // appear only after setup returns.
        host.until(() -> rows(screen) == 5);
    }

    private AudioService audio() {
        // Looked up on every call, so checks made after a reopen see whatever instance the host
        // reports at that point.
        return host.service(AudioService.class);
    }

    private String title() {
        // Reads the now-playing title from the current screen, so it follows reopen and recreate.
        return ((TextView) screen.findViewById(R.id.track_title)).getText().toString();
    }

    @Test
    public void opensByExpandingTheFeedAndSavingIt() {
        // No playlist file exists yet, so the screen expands its own arrays and the feed entry
        // turns into the feed's items.
        controller = Robolectric.buildActivity(Audio542443.class).setup();
        screen = controller.get();
        // Four rows are the asset, the feed's two items and the stream; the wait also needs the
        // saved file, because saving may finish after the rows show.
        host.until(() -> rows(screen) == 4 && screen.getFileStreamPath("Audio542443_playlist.json").exists());
        assertEquals("Bell", rowTitle(screen, 0));
        // The feed's second item fills row 2, with the title the server gives it.
        assertEquals(MediaServer.TITLES[1], rowTitle(screen, 2));
        assertEquals("Live stream", rowTitle(screen, 3));
    }

    @Test
    public void opensFromTheSavedPlaylist() throws IOException {
        // With the server stopped no feed can be read, so all five rows must come from the saved
        // file.
        server.stop();
        open();
        // The fifth row still loads although its asset is not shipped.
        assertEquals("Gone", rowTitle(screen, 4));
        // The service holds the playlist the screen loaded, including its asset folder.
        assertEquals("Audio542443", audio().getPlaylist().assetFolder);
    }

    @Test
    public void playsARowAndTheControlsFollowTheService() throws IOException {
        open();
        row(screen, 0).performClick();
        // The test waits for both the service state and the pause control, because the controls
        // change only after the service does.
        host.until(() -> audio().isPlaying() && visible(screen, R.id.pause));
        assertFalse(visible(screen, R.id.play));
        assertEquals("Bell", title());
        screen.findViewById(R.id.pause).performClick();
        host.until(() -> audio().isPaused() && visible(screen, R.id.play));
        screen.findViewById(R.id.play).performClick();
        host.until(() -> audio().isPlaying());
        // Next moves to row 1 and prev moves back to row 0; each step waits on the title, since
        // the change reaches the screen later.
        screen.findViewById(R.id.next).performClick();
        host.until(() -> audio().isPlaying() && "Tone one".equals(title()));
        screen.findViewById(R.id.prev).performClick();
        host.until(() -> audio().isPlaying() && "Bell".equals(title()));
    }

    @Test
    public void stopShowsNoTrackAndPlay() throws IOException {
        open();
        row(screen, 1).performClick();
        host.until(() -> audio().isPlaying());
        // Stop is an options-menu item here, not a button on the screen.
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.until(() -> audio().isStopped() && visible(screen, R.id.play));
        // With no track, the title falls back to the no_track string and the clock reads 0:00.
        assertEquals(screen.getString(R.string.no_track), title());
        assertEquals("0:00", ((TextView) screen.findViewById(R.id.time_current)).getText().toString());
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() throws IOException {
        open();
        // No row has been played yet, so there is no current track and only the toast shows.
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shuffleAndRepeatAreStoredAndReachTheService() throws IOException {
        open();
        // The modes are stored in a preference file named after AudioActivity, not after this
        // screen's class.
        final android.content.SharedPreferences prefs = screen.getSharedPreferences("com.mivorio.dev844351.app983815.AudioActivity", Context.MODE_PRIVATE);
        // A single tap turns shuffle on; the toast confirms it and the service gets the mode at
        // once.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaylistMode.SHUFFLE, audio().getPlaylistMode());
        // Two taps bring repeat to all tracks; the step in between is not checked.
        screen.findViewById(R.id.indicator_repeat).performClick();
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getRepeatMode());
        // The menu sets repeat straight to off, and it is stored under REPEAT_MODE as the enum's
        // name.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        assertEquals("OFF", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.OFF, audio().getRepeatMode());
    }

    @Test
    public void sharesThePlayingTrackAndARow() throws IOException {
        open();
        row(screen, 1).performClick();
        host.until(() -> audio().isPlaying());
        // With a track playing, share uses the current track, so the text is its title, a space
        // and its URL.
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals(screen.getString(R.string.listening_to, "Tone one " + TONE), shared.getStringExtra(Intent.EXTRA_TEXT));
        // Picking item 4 in row 0's context menu starts a second share, and for this asset the
        // text holds only the title.
        assertTrue(select(screen, 0, 4));
        shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(screen.getString(R.string.listening_to, "Bell"), shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * The info dialog for the row, in a screen opened for it: Robolectric prepares a managed dialog
     * only when it first creates it, where Android prepares it at every show.
     */
    private View trackInfo(int position) {
        reopen();
        // Returns the root view of the info dialog for the given row.
        return host.showTrackInfo(screen, position);
    }

    @Test
    public void trackInfoForAnAssetAFileAndTheLiveStreamAndAMissingAsset() throws IOException {
        open();
        View info = trackInfo(0);
        assertEquals("Bell", text(info, R.id.title_text));
        assertEquals("A bell", text(info, R.id.description_text));
        // Refresh stays an item that can be picked, not the spinner.
        assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).getActionView());
        // The artist is registered for the tone's URL before its dialog is built, and the
        // retriever returns it for that source only.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(TONE), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stand-in");
        info = trackInfo(1);
        assertEquals("Stand-in", text(info, R.id.artist_text));
        // A file row gets no stream status text.
        assertNull(text(info, R.id.shoutcast_text));
        info = trackInfo(3);
        // A stream's title is the row title, a blank line, then the now-playing title read from
        // the server.
        assertTrue(text(info, R.id.title_text).startsWith("Live stream" + System.lineSeparator() + System.lineSeparator() + "Tone"));
        assertTrue(text(info, R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
        // The asset cannot be opened: the fallback shows the row's own title and description.
        info = trackInfo(4);
        assertEquals("Gone", text(info, R.id.title_text));
        assertEquals("Removed", text(info, R.id.description_text));
        // Checked again after the fallback, so a failed lookup does not leave refresh showing as a
        // spinner.
        assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).getActionView());
    }

    @Test
    public void trackInfoWaitRestoredWithoutItsTrackShowsAToast() throws IOException {
        open();
        // Turned before the missing asset's fallback ran: no track is saved with the wait dialog.
        assertTrue(screen.onContextItemSelected(ScreenHost.item(ScreenHost.contextMenu(row(screen, 4)), 6)));
        // recreate saves and restores instance state and gives a new activity, so screen must be
        // read again from the controller.
        screen = controller.recreate().get();
        // Android restores and prepares the wait dialog that was showing; Robolectric does not.
        screen.showDialog(3);
        // The toast comes only after the looper runs, so the test polls for it.
        host.until(() -> screen.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The system's "modify system settings" switch for this app, which Settings.System.canWrite reads. */
    private void writeSettings(int mode) {
        // Sets the app op for this uid and package: MODE_ERRORED makes canWrite false and
        // MODE_ALLOWED makes it true.
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), mode);
    }

    @Test
    public void setsARingtoneThroughTheWriteSettingsAndStorageSteps() throws IOException {
        // Write settings are denied first, so the screen has to send the user to the system
        // settings page.
        writeSettings(AppOpsManager.MODE_ERRORED);
        open();
        // Item 1 on row 0 opens a confirmation dialog, and its positive button starts the flow.
        assertTrue(select(screen, 0, 1));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // The settings intent may be started only after queued work runs, so the test polls for
        // it.
        host.until(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
        final Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The op is allowed before the result is delivered, so the screen's next step finds write
        // settings granted.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        // Storage permission is requested next, with request code 1.
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric does not call the permission callback itself, so the test grants the
        // permission and then delivers the result by hand.
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        // Copying the sound and setting the ringtone finish later, so the test polls until a
        // default ringtone URI exists.
        host.until(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE) != null);
        // The bell from this screen's asset folder, byte for byte.
        final Uri uri = RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE);
        try (InputStream in = screen.getAssets().open("Audio542443/bell.wav"); InputStream copy = screen.getContentResolver().openInputStream(uri)) {
            assertTrue(Arrays.equals(readAll(in), readAll(copy)));
        }
    }

    /**
     * Reads the whole stream into memory, and is used here only on small test files.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[4096];
        // read returns -1 at the end; each chunk is written with its count n, so a short final
        // read adds no stale buffer bytes.
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    @Test
    public void refusesTheLiveStreamAndASoundWithoutStorage() throws IOException {
        // Storage is granted so that the failures below come from the row type and the storage
        // state.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        // Item 3 on the stream row is refused, because a live stream cannot be set, and the toast
        // names the sound kind.
        assertTrue(select(screen, 3, 3));
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
        // With storage removed, item 2 on the asset fails with the no-storage toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertTrue(select(screen, 0, 2));
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadsCancelsAndDeletesARowsFile() throws IOException {
        open();
        // The cache service keeps a status and a file path for each URL.
        final AudioCacheService cache = host.service(AudioCacheService.class);
        // The stream row does not offer item 12.
        assertFalse(offers(screen, 3, 12));
        host.downloadThenCancel(screen, 1);
        // A cancelled download leaves a CANCELLED entry, and item 12 can still be picked to run it
        // again.
        host.until(() -> cache.getItem(TONE).status == CacheItem.Status.CANCELLED);
        assertTrue(select(screen, 1, 12));
        host.until(() -> cache.hasFile(TONE));
        final File file = new File(cache.getFilePath(TONE));
        assertTrue(file.isFile());
        // Once the file exists, item 12 is withdrawn and item 19 is used to delete the file.
        assertFalse(offers(screen, 1, 12));
        assertTrue(select(screen, 1, 19));
        host.until(() -> !file.exists());
    }

    @Test
    public void downloadAndPlayThenRewindTheCurrentRow() throws IOException {
        open();
        // Item 11 on the tone row ends in playback of the tone's URL.
        assertTrue(select(screen, 1, 11));
        host.until(() -> audio().isPlaying());
        assertEquals(TONE, audio().getCurrentItem().url);
        // While that row plays, its menu offers item 16.
        assertTrue(offers(screen, 1, 16));
        // 1500 falls within the 2000 ms duration set in setUp, and item 18 then brings the
        // position back below it.
        audio().seekTo(1500);
        assertTrue(select(screen, 1, 18));
        assertTrue(audio().getCurrentPosition() < 1500);
        // Item 17 stops playback.
        assertTrue(select(screen, 1, 17));
        host.until(() -> audio().isStopped());
    }

    @Test
    public void backOnTheScreenTheCacheSyncStopsARowLeftPlaying() throws IOException {
        open();
        final AudioCacheService cache = host.service(AudioCacheService.class);
        // Marks the tone as playing while nothing is actually playing.
        cache.setStatus(TONE, CacheItem.Status.PLAYING);
        // Restart and resume bring the screen back to the front, where the sync resets the stale
        // status to STOPPED.
        controller.pause().stop().restart().resume();
        host.until(() -> cache.getItem(TONE).status == CacheItem.Status.STOPPED);
    }

    @Test
    public void onOpenTheCacheSyncForgetsAFileDeletedOutsideTheApp() throws IOException {
        open();
        final AudioCacheService cache = host.service(AudioCacheService.class);
        assertTrue(select(screen, 1, 12));
        host.until(() -> cache.hasFile(TONE));
        // The file is removed without the cache knowing.
        assertTrue(new File(cache.getFilePath(TONE)).delete());
        reopen();
        // The new screen's sync drops the missing file, so item 12 returns and item 19 is no
        // longer offered.
        host.until(() -> offers(screen, 1, 12));
        assertFalse(offers(screen, 1, 19));
    }

    @Test
    public void refreshExpandsTheFeedAgain() throws IOException {
        open();
        // Refresh ignores the five saved rows and expands the arrays again, which puts the feed's
        // first item in row 1.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        host.until(() -> rows(screen) == 4);
        assertEquals(MediaServer.TITLES[0], rowTitle(screen, 1));
    }
}
