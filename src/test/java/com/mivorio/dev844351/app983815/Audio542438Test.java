/*
 * Drives the Audio542438 screen, whose three-row playlist of the beep asset, a served tone and a
 * live stream is built at once with no feed to expand. Setup makes every track report 2000 ms and
 * waits only until the AudioService holds a playlist. The tests cover playback controls, stored
 * shuffle and repeat modes, sharing, track info, the steps before SetRingtoneService starts,
 * refusals, cache downloads and the row checks behind pause, stop and rewind. Context-menu groups
 * are addressed by number, for example 1 for a ringtone, 11 download and play, and 16 pause.
 */
package com.mivorio.dev844351.app983815;

import static com.mivorio.dev844351.app983815.ScreenHost.offers;
import static com.mivorio.dev844351.app983815.ScreenHost.row;
import static com.mivorio.dev844351.app983815.ScreenHost.select;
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
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Audio542438's jobs, on its plain playlist: an asset, a file and a live stream. */
@RunWith(RobolectricTestRunner.class)
public class Audio542438Test {

    /**
     * Row 1's URL; row 0 is the asset beep.wav and row 2 is this live stream.
     */
    private static final String TONE = "http://127.0.0.1:8765/audio/tone2.wav";
    private static final String LIVE = "http://127.0.0.1:8765/live";
    private ScreenHost host;
    private ActivityController<Audio542438> controller;
    private Audio542438 screen;

    @Before
    public void open() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new ScreenHost();
        host.serveMedia();
        // The device knows every track's length, the asset's too.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        controller = Robolectric.buildActivity(Audio542438.class).setup();
        screen = controller.get();
        // With nothing to expand, a playlist on the service is enough to start testing.
        host.until(() -> host.service(AudioService.class).getPlaylist() != null);
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
        host.close();
    }

    private AudioService audio() {
        return host.service(AudioService.class);
    }

    /**
     * Reads a TextView on the screen itself, unlike ScreenHost.text, which reads one inside a
     * given view.
     */
    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithItsPlainPlaylistBuiltAtOnce() {
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Beep", ((TextView) row(screen, 0).findViewById(R.id.row_title)).getText().toString());
        assertEquals("The stand-in server's live stream", ((TextView) row(screen, 2).findViewById(R.id.row_description)).getText().toString());
        // Before anything plays, the title view shows no_track.
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
        // Nothing to expand: no manager is asked and the menu has no refresh item.
        assertNull(shadowOf(host.app).peekNextStartedService());
        assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
        // Asset rows resolve against this folder, the same one later handed to SetRingtoneService.
        assertEquals("Audio542438", audio().getPlaylist().assetFolder);
    }

    @Test
    public void playsARowAndTheControlsFollowTheService() {
        row(screen, 0).performClick();
        host.until(() -> audio().isPlaying() && visible(screen, R.id.pause));
        assertFalse(visible(screen, R.id.play));
        assertEquals("Beep", text(R.id.track_title));

        screen.findViewById(R.id.pause).performClick();
        host.until(() -> audio().isPaused() && visible(screen, R.id.play));
        screen.findViewById(R.id.next).performClick();
        host.until(() -> audio().isPlaying() && TONE.equals(audio().getCurrentItem().url));
        assertEquals("Second tone", text(R.id.track_title));
        screen.findViewById(R.id.prev).performClick();
        // Prev from the tone returns to the asset, whose URL is the bare name beep.wav rather than
        // a full path.
        host.until(() -> audio().isPlaying() && "beep.wav".equals(audio().getCurrentItem().url));

        shadowOf(screen).clickMenuItem(R.id.stop);
        host.until(() -> audio().isStopped() && visible(screen, R.id.play));
        // Stopping clears the title back to no_track as well as showing Play.
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));

        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shuffleAndRepeatAreStoredAndReachTheService() {
        final android.content.SharedPreferences prefs = screen.getSharedPreferences("com.mivorio.dev844351.app983815.AudioActivity", Context.MODE_PRIVATE);
        // Two clicks from fresh preferences pass ONE_TRACK and land on ALL_TRACKS, which the toast
        // and the service both reflect.
        screen.findViewById(R.id.indicator_repeat).performClick();
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        assertEquals("OFF", prefs.getString("REPEAT_MODE", null));

        // The menu's shuffle-on item changes the service's own playlist mode, and the button then
        // toggles it off again.
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.PlaylistMode.SHUFFLE, audio().getPlaylist().playlistMode);
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
    }

    @Test
    public void sharesThePlayingTrackFromTheMenuAndARowWithItsUrl() {
        // Row 1 plays, so the menu shares the playing track: its title inside listening_to, then a
        // space and the URL.
        row(screen, 1).performClick();
        host.until(() -> audio().isPlaying());
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals(screen.getString(R.string.listening_to, "Second tone") + " " + TONE, shared.getStringExtra(Intent.EXTRA_TEXT));

        // The asset row's share, group 4, carries only its title, with no URL appended.
        assertTrue(select(screen, 0, 4));
        shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(screen.getString(R.string.listening_to, "Beep"), shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoForAnAssetAFileAndALiveStream() {
        // ScreenHost.trackInfo shows the row's dialog and returns its view; the asset has no album
        // tag.
        View info = host.trackInfo(screen, 0);
        assertEquals("Beep", ScreenHost.text(info, R.id.title_text));
        assertNull(ScreenHost.text(info, R.id.album_text));
        assertEquals("A short beep that ships with the app", ScreenHost.text(info, R.id.description_text));

        // Only a year tag is added for the tone, so the year shows while the title still reads
        // Second tone.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(TONE), MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        info = host.trackInfo(screen, 1);
        assertEquals("2024", ScreenHost.text(info, R.id.year_text));
        assertEquals("Second tone", ScreenHost.text(info, R.id.title_text));

        // Downloader answers through TrackLoadCallback with the stream's status and song.
        info = host.trackInfo(screen, 2);
        assertTrue(ScreenHost.text(info, R.id.title_text).startsWith("Live stream"));
        assertTrue(ScreenHost.text(info, R.id.title_text).endsWith(" Hz"));
        assertTrue(ScreenHost.text(info, R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
        // lastFailedUrl staying null shows that the live lookup did not fail.
        assertNull(screen.lastFailedUrl);
    }

    @Test
    public void setsARingtoneThroughTheWriteSettingsAndStorageSteps() {
        // This device has not yet let the app write system settings.
        shadowOf(screen.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_DEFAULT);
        assertTrue(select(screen, 0, 1));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        final Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        // With the op at MODE_DEFAULT, granting WRITE_SETTINGS is what lets the returned result
        // move on to the storage request.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_SETTINGS);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });

        // Checks the request itself: the asset url and folder, which openAudio joins into
        // Audio542438/beep.wav, and TYPE_RINGTONE.
        final Intent set = shadowOf(host.app).peekNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals("beep.wav", ((AudioItem) set.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM)).url);
        assertEquals("Audio542438", set.getStringExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER));
        assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, -1));
        // The service then runs and sets the default ringtone.
        host.until(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE) != null);
    }

    @Test
    public void refusesALiveStreamNoStorageAndARingtoneWithoutTelephony() {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Group 2 on the live row is refused with the notification-sound wording.
        assertTrue(select(screen, 2, 2));
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());

        // With storage unmounted, group 3 on the asset is refused with the alarm wording, and no
        // service is started.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertTrue(select(screen, 0, 3));
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.app).peekNextStartedService());

        // Without a phone type, the ringtone item, group 1, is not offered.
        shadowOf(screen.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(offers(screen, 0, 1));
    }

    @Test
    public void downloadsCancelsAndDeletesARowsFile() {
        final AudioCacheService cache = host.service(AudioCacheService.class);
        // Download is offered only for the served tone, not for the asset row 0 or the live row 2,
        // and delete needs an existing file.
        assertFalse(offers(screen, 0, 12));
        assertFalse(offers(screen, 2, 12));
        assertFalse(offers(screen, 1, 19));
        host.downloadThenCancel(screen, 1);
        host.until(() -> cache.getItem(TONE).status == CacheItem.Status.CANCELLED);

        assertTrue(select(screen, 1, 12));
        host.until(() -> cache.hasFile(TONE));
        final java.io.File file = new java.io.File(cache.getFilePath(TONE));
        assertTrue(file.isFile());
        // Once the file is downloaded, download and play is not offered either.
        assertFalse(offers(screen, 1, 11));

        assertTrue(select(screen, 1, 19));
        host.until(() -> !file.exists());
    }

    @Test
    public void downloadAndPlayPlaysTheRowOnceItIsInAndRewindGoesToTheStart() {
        // Group 11 downloads first and plays once the file is in, so the cache already holds it
        // when play begins.
        assertTrue(select(screen, 1, 11));
        host.until(() -> audio().isPlaying());
        assertEquals(TONE, audio().getCurrentItem().url);
        assertTrue(host.service(AudioCacheService.class).hasFile(TONE));

        audio().seekTo(1500);
        assertTrue(select(screen, 1, 18));
        // Rewind returns to the start; the bound is below 1000 rather than exactly 0, since
        // playback may move on after the seek.
        assertTrue(audio().getCurrentPosition() < 1000);
    }

    @Test
    public void downloadAndPlayWhileTheServiceHoldsAnotherScreensPlaylist() {
        // Puts a playlist from another screen's asset folder on the service, as if that screen had
        // played last.
        final Playlist.PlaylistExpander other = new Playlist.PlaylistExpander("Audio542443/playlist_983815_844351_542443", null);
        audio().setPlaylist(other.expand(new String[] { "bell.wav" }, new String[] { "Bell" }, new String[] { "" }, new String[] { "asset" }).build());
        assertTrue(select(screen, 1, 11));
        host.until(() -> audio().isPlaying());
        assertEquals(TONE, audio().getCurrentItem().url);
        // Download and play replaces it with this screen's playlist, as the asset folder shows.
        assertEquals("Audio542438", audio().getPlaylist().assetFolder);
    }

    @Test
    public void pauseStopAndRewindOfAnotherRowLeaveThePlayingTrackAlone() {
        row(screen, 1).performClick();
        host.until(() -> audio().isPlaying());
        // Pause, group 16, is offered only on the playing row, and stop, group 17, is likewise not
        // offered on row 0.
        assertTrue(offers(screen, 1, 16));
        assertFalse(offers(screen, 0, 16));
        assertFalse(offers(screen, 0, 17));
        audio().seekTo(1500);

        // The handlers themselves check the row, whichever menu asked.
        for (int group : new int[] { 16, 17, 18 }) {
            // A bare context menu sends pause, stop and rewind items for row 0, skipping the
            // offers check; each handler must see that row 0 is not playing and do nothing.
            final ContextMenuBuilder menu = new ContextMenuBuilder(screen);
            screen.onContextItemSelected(menu.add(group, 0, 0, "row 0"));
            host.until(() -> true);
        }
        // The tone still plays from at least 1500, so none of the three items touched it.
        assertTrue(audio().isPlaying());
        assertTrue(audio().getCurrentPosition() >= 1500);

        // The same pause and stop on the playing row do act.
        assertTrue(select(screen, 1, 16));
        host.until(() -> audio().isPaused());
        assertTrue(select(screen, 1, 17));
        host.until(() -> audio().isStopped());
    }
}
