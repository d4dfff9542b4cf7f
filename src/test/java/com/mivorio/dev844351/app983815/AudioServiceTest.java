/*
 * Robolectric tests of AudioService, created with a START intent and bound as the screens do, with
 * the service instance taken from its binder. ShadowMediaPlayer is told the three tone URLs, each
 * 1000 ms long, so no server has to answer them. Playback commands go in as start intents through
 * the controller, and time moves by running the main looper, which lets tracks play to their end.
 * The STATE_CHANGED, text, position, track and error broadcasts are recorded and read back to
 * check each step.
 */
package com.mivorio.dev844351.app983815;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** AudioService started and bound as the screens do, playing media the MediaPlayer shadow knows. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String BROADCAST = "com.mivorio.dev844351.app983815.broadcast.";
    private static final String EXTRA = "com.mivorio.dev844351.app983815.extra.";
    /**
     * Length in ms of every registered tone; waiting DURATION + 100 always runs past the end of a
     * track.
     */
    private static final int DURATION = 1000;

    private final Application context = RuntimeEnvironment.getApplication();
    private List<Intent> received;
    private ServiceController<AudioService> controller;
    private AudioService service;

    /**
     * Only the MediaPlayer shadow opens these addresses, and it knows them from setUp alone.
     */
    private static String url(int i) {
        return "http://127.0.0.1:8765/audio/tone" + i + ".wav";
    }

    @Before
    public void setUp() {
        for (int i = 0; i < 3; i++) {
            // The 0 is the shadow's preparation delay, so a prepare finishes as soon as the main
            // looper runs.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url(i)), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        }
        received = TestSupport.record(context, BROADCAST + "STATE_CHANGED", BROADCAST + "NOW_PLAYING_TEXT_CHANGED",
                BROADCAST + "POSITION_CHANGED", BROADCAST + "TRACK_CHANGED", BROADCAST + "ERROR");
        // PLAYER_TYPE 0 here is the value states() expects on every STATE_CHANGED broadcast.
        final Intent bind = new Intent("com.mivorio.dev844351.app983815.audio.action.START", null, context, AudioService.class)
                .putExtra(EXTRA + "PLAYER_TYPE", 0);
        controller = Robolectric.buildService(AudioService.class, bind).create();
        final IBinder binder = controller.get().onBind(bind);
        // The binder holds a reference to the service, which gives the tests direct access to it.
        service = (AudioService) ((ServiceBinder) binder).serviceReference.get();
    }

    private static Playlist playlist() {
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio542430/playlist", "playlist");
        // Three tracks, titled Zero, One and Two; the last array gives each track's type.
        return expander.expand(new String[] {url(0), url(1), url(2)}, new String[] {"Zero", "One", "Two"},
                new String[] {"", "", ""}, new String[] {"file", "file", "stream"}).build();
    }

    private void command(String action, int index) {
        final Intent intent = new Intent(action, null, context, AudioService.class);
        // -2 means no TRACK_INDEX extra at all, for commands that act on the current track.
        if (index != -2) {
            intent.putExtra(EXTRA + "TRACK_INDEX", index);
        }
        // Every command uses start id 1; the service is the same instance each time.
        controller.withIntent(intent).startCommand(0, 1);
    }

    private void idle(long millis) {
        // Moves the main looper's clock on, which also moves the shadow player's position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The STATE_CHANGED states so far, and forgets every broadcast recorded. */
    private List<String> states() {
        final List<String> states = new ArrayList<>();
        // Runs pending messages first, so broadcasts already posted are counted before the list is
        // cleared.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent : received) {
            if ((BROADCAST + "STATE_CHANGED").equals(intent.getAction())) {
                states.add(intent.getStringExtra(EXTRA + "STATE"));
                assertEquals(0, intent.getIntExtra(EXTRA + "PLAYER_TYPE", -1));
            }
        }
        // Clears every recorded broadcast, not only the states, so lastText and later checks see
        // only what comes after.
        received.clear();
        return states;
    }

    /**
     * The text of the last NOW_PLAYING_TEXT_CHANGED still recorded, or null if there was none.
     */
    private String lastText() {
        String text = null;
        for (Intent intent : received) {
            if ((BROADCAST + "NOW_PLAYING_TEXT_CHANGED").equals(intent.getAction())) {
                text = intent.getStringExtra(EXTRA + "NOW_PLAYING_TEXT");
            }
        }
        return text;
    }

    @Test
    public void playsPausesResumesAndStops() {
        assertTrue(service.isStopped());
        assertEquals(context.getString(R.string.no_track), service.getNowPlayingText());
        final Playlist p = playlist();
        service.setPlaylist(p);
        service.startPosition = 0;
        // Without a restored position, playback starts at startPosition, so the position below
        // counts from 0.
        service.setRestorePosition(false);
        command(service.getPlayAction(), 1);
        assertEquals("One", service.getNowPlayingText());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("One", lastText());
        assertEquals(List.of("Preparing", "Playing"), states());
        assertTrue(service.isPlaying());
        assertTrue(service.isStreaming());
        assertTrue(service.hasCurrentTrack());
        assertEquals(url(1), service.getCurrentItem().url);
        assertEquals(1, p.getCurrentIndex());
        assertEquals(DURATION, service.getDuration());
        assertEquals(AudioService.State.Playing, p.playerState);

        // 300 ms of play, so the paused position must lie between 250 and 350.
        idle(300);
        command(service.getPauseAction(), -2);
        assertEquals(List.of("Paused"), states());
        assertTrue(service.isPaused());
        final int position = service.getCurrentPosition();
        assertTrue("position " + position, position >= 250 && position <= 350);

        // Play on the paused track resumes it where it was.
        command(service.getPlayAction(), 1);
        assertEquals(List.of("Playing"), states());
        assertTrue(service.getCurrentPosition() >= position);

        // The seek is reported in POSITION_CHANGED as SEEK_POSITION 100.
        service.seekTo(100);
        shadowOf(Looper.getMainLooper()).idle();
        boolean moved = false;
        for (Intent intent : received) {
            moved |= (BROADCAST + "POSITION_CHANGED").equals(intent.getAction())
                    && intent.getIntExtra(EXTRA + "SEEK_POSITION", -1) == 100;
        }
        assertTrue(moved);

        // An empty text, which the screens show as no_track, also once stopped.
        command(service.getStopAction(), -2);
        assertEquals("", lastText());
        assertEquals(List.of("Stopped"), states());
        assertNull(service.getCurrentItem());
        assertFalse(service.hasCurrentTrack());
        // -1 for duration and position once no track is loaded.
        assertEquals(-1, service.getDuration());
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void theEndOfATrackMovesOnByRepeatMode() {
        final Playlist p = playlist();
        service.setPlaylist(p);
        command(service.getPlayAction(), 0);
        // Index 0 starts with Preparing then Playing; later ends of track report the same pair.
        assertEquals(List.of("Preparing", "Playing"), states());

        // OFF: the next track follows.
        idle(DURATION + 100);
        assertEquals(List.of("Preparing", "Playing"), states());
        assertEquals(1, p.getCurrentIndex());

        // ONE_TRACK: the same track again.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, p.repeatMode);
        idle(DURATION + 100);
        assertEquals(List.of("Preparing", "Playing"), states());
        assertEquals(1, p.getCurrentIndex());

        // NEXT moves even in ONE_TRACK; ALL_TRACKS wraps after the last.
        command(service.getNextAction(), -2);
        assertEquals(2, p.getCurrentIndex());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        states();
        // Track 2 is the last, so ALL_TRACKS wraps to index 0.
        idle(DURATION + 100);
        assertEquals(List.of("Preparing", "Playing"), states());
        assertEquals(0, p.getCurrentIndex());
        assertEquals("Zero", service.getNowPlayingText());

        // PREVIOUS from index 0 goes back to 2.
        command(service.getPreviousAction(), -2);
        assertEquals(2, p.getCurrentIndex());

        // OFF after the last track: playback stops.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        states();
        // OFF at the end of the last track stops instead of wrapping.
        idle(DURATION + 100);
        assertEquals(List.of("Stopped"), states());
        assertTrue(service.isStopped());
        assertEquals("", service.getNowPlayingText());
    }

    @Test
    public void aPickInShuffleModePlaysEveryOtherTrackOnceAfterIt() {
        final Playlist p = playlist();
        p.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        // A shuffled order that starts with track 2, not with the track picked.
        p.setCurrentIndex(2);
        p.shuffle();
        service.setPlaylist(p);
        command(service.getPlayAction(), 0);
        // Three track lengths: the picked track and the two others, after which playback stops.
        for (int i = 0; i < 3; i++) {
            idle(DURATION + 100);
        }
        assertTrue(service.isStopped());
        final List<Integer> played = new ArrayList<>();
        for (Intent intent : received) {
            if ((BROADCAST + "TRACK_CHANGED").equals(intent.getAction())) {
                played.add(intent.getIntExtra(EXTRA + "TRACK_INDEX", -1));
            }
        }
        assertEquals(Integer.valueOf(0), played.get(0));
        // Sorted, the three played indexes must be 0, 1 and 2: each track once, none twice.
        played.sort(null);
        assertEquals(List.of(0, 1, 2), played);
    }

    @Test
    public void mediaThatCannotBeOpenedIsAnError() {
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("x/y", "y");
        // This URL was never registered with the shadow, so opening it fails.
        final Playlist p = expander.expand(new String[] {"http://127.0.0.1:8765/unknown.wav"}, new String[] {"Unknown"},
                new String[] {""}, new String[] {"file"}).build();
        service.setPlaylist(p);
        command(service.getPlayAction(), 0);
        shadowOf(Looper.getMainLooper()).idle();
        String error = null;
        for (Intent intent : received) {
            if ((BROADCAST + "ERROR").equals(intent.getAction())) {
                error = intent.getStringExtra(EXTRA + "ERROR_MESSAGE");
            }
        }
        // The error text comes from R.string.error_playing_track with the track's title.
        assertEquals(context.getString(R.string.error_playing_track, "Unknown"), error);
        assertTrue(service.isStopped());
    }

    @Test
    public void aPlayForAnotherPlaylistLoadsItThroughItsManagerFirst() throws Exception {
        final Playlist saved = playlist();
        // The playlist is saved under this name, which the manager loads.
        new Playlist.PlaylistLoader(saved).save(context, "Audio542430_playlist.json");
        final Intent load = Audio542430_PlaylistManager.createLoadIntent(context, "Audio542430_playlist.json");
        // The PLAYLIST_ID belongs to a playlist the service does not have, so it sends the load
        // PendingIntent instead of playing.
        final Intent play = new Intent("com.mivorio.dev844351.app983815.audio.action.PLAY", null, context, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 2)
                .putExtra(EXTRA + "PLAYER_TYPE", 0)
                .putExtra(EXTRA + "PLAYLIST_ID", saved.id)
                .putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Audio542430_PlaylistManager.getActionPrefix())
                .putExtra(EXTRA + "TITLE", "Two")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(context, 7, load, PendingIntent.FLAG_IMMUTABLE));
        controller.withIntent(play).startCommand(0, 2);
        // Nothing plays until the playlist is loaded.
        assertTrue(service.isStopped());

        // The host delivers the PendingIntent: the manager's LOAD.
        final Intent sent = shadowOf(context).getNextStartedService();
        assertNotNull(sent);
        assertEquals(Audio542430_PlaylistManager.getActionPrefix() + "action.LOAD", sent.getAction());
        // Recorded before the manager runs, so the PLAYLIST_LOADED broadcast is not missed.
        final List<Intent> loaded = TestSupport.record(context,
                Audio542430_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
        Robolectric.buildService(Audio542430_PlaylistManager.class, sent).create().startCommand(0, 1);
        TestSupport.await(loaded, Audio542430_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
        // Lets the service take the loaded playlist and start the track from the play intent.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(service.isPlaying());
        assertEquals(saved.id, service.getPlaylist().id);
        // The index from the play intent applies to the loaded playlist: track 2, url(2).
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertEquals(url(2), service.getCurrentItem().url);
        assertEquals(DURATION, service.getDuration());
    }
}
