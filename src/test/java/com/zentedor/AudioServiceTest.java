/*
 * Drives AudioService through Host and checks its status reports against the player's state, its
 * pausing and resuming, its listening report to MediaApi, and what it releases when destroyed.
 * Each test starts the service with an intent like MainActivity's. A registered client collects
 * the arg1 of every reply in Host.statuses, and control messages carry an int. setUp resets the
 * device id and server_id before each test, and tearDown destroys any service still running.
 */
package com.zentedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.List;

import stubs.MediaApi;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Tests that want this address to prepare give it a MediaInfo first.
     */
    static final String STREAM = "http://127.0.0.1:8000/live/audio.mp3";
    MediaApi api;

    @Before
    public void setUp() throws Exception {
        // This device id is the one the lastQuery assertions expect.
        api = Host.prepare("dev-audio");
    }

    @After
    public void tearDown() {
        // Safe to repeat after a test has already stopped the service, since stopAudio skips a
        // null controller.
        Host.stopAudio();
    }

    /** Starts AudioService as MainActivity does, on an address the player knows (with info) or not. */
    static AudioService start(String url, ShadowMediaPlayer.MediaInfo info) throws Exception {
        // With info null, Robolectric's player is told nothing of the address, which the first
        // test uses for the error path.
        if (info != null) ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Host.app(), Uri.parse(url)), info);
        // startAudio registers the client before the start command, so Host.statuses holds every
        // report from the first one on.
        return Host.startAudio(new Intent(Host.app(), AudioService.class).putExtra("url", url).putExtra("type", Util.AUDIO));
    }

    static void control(int value) throws Exception {
        // The value travels in arg1, and send idles the main looper, so any reply is in
        // Host.statuses when this returns.
        Host.send(Message.obtain(null, AudioService.MSG_SET_INT_VALUE, value, 0));
    }

    @Test
    public void playsOnceReadyAndReportsErrorsToClients() throws Exception {
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo();
        // The error fires 500 ms into playback, so it is only reached once the looper has run past
        // that point.
        info.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        start(STREAM, info);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(10), Host.statuses);
        assertTrue(Host.player.isPlaying());
        // One second passes the 500 ms error offset, so -1 is expected after the earlier 10.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(List.of(10, -1), Host.statuses);

        Host.stopAudio();
        // startAudio gives each start a fresh status list, so only this run's reports are
        // compared.
        start("http://127.0.0.1:8000/unknown.mp3", null);
        control(10);
        assertEquals(List.of(-1), Host.statuses);
    }

    @Test
    public void pauseAndResumeActOnlyOncePrepared() throws Exception {
        // Preparation takes 100 ms here, so the player is still preparing until the looper
        // advances that far.
        start(STREAM, new ShadowMediaPlayer.MediaInfo(1000, 100));
        control(10);
        // A resume sent while still preparing is expected to report 0 and not to start playback.
        assertEquals(List.of(0), Host.statuses);
        assertFalse(Host.player.isPlaying());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        control(5);
        assertFalse(Host.player.isPlaying());
        control(10);
        assertTrue(Host.player.isPlaying());
        // The second 10 arrives while idleFor completes preparation; the 5 and the last 10 answer
        // the two control messages.
        assertEquals(List.of(0, 10, 5, 10), Host.statuses);

        Message unregister = Message.obtain(null, AudioService.MSG_UNREGISTER_CLIENT);
        // The only registered client is the Messenger that startAudio added, so unregistering it
        // should silence later replies.
        unregister.replyTo = Host.audio.get().mClients.get(0);
        Host.send(unregister);
        control(5);
        // The size stays at 4 because control(5) reached no client.
        assertEquals(4, Host.statuses.size());
    }

    @Test
    public void reportsTheListeningAndKeepsTheSessionIdForTheNextReport() throws Exception {
        AudioService service = start(STREAM, new ShadowMediaPlayer.MediaInfo());
        // The first report is made asynchronously, so this runs the looper for up to 5 s until a
        // session id replaces "0".
        Host.waitFor(() -> !"0".equals(Util.server_id), 5000);
        assertEquals("server_id=0&device_id=dev-audio&type=audio", api.lastQuery);
        String session = Util.server_id;
        assertFalse("0".equals(session));

        // Runs the timer's task at once instead of waiting a full period; the next query must
        // carry the id the first report got.
        service.timerTask.run();
        String next = "server_id=" + session + "&device_id=dev-audio&type=audio";
        Host.waitFor(() -> next.equals(api.lastQuery), 5000);
        assertEquals(next, api.lastQuery);
    }

    @Test
    public void destroyReleasesEverythingAndForgetsTheSession() throws Exception {
        AudioService service = start(STREAM, new ShadowMediaPlayer.MediaInfo());
        assertTrue(service.wifiLock.isHeld());
        // A nonzero id is set so the check below shows that destroy resets it to "0".
        Util.server_id = "7";
        Host.stopAudio();
        assertFalse(service.wifiLock.isHeld());
        assertNull(service.timer);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(Host.player).getState());
        assertEquals("0", Util.server_id);

        // stopped while the stream is still preparing, where a device's stop throws
        service = start(STREAM, new ShadowMediaPlayer.MediaInfo(1000, 100));
        // ASSERT makes any call that is invalid while preparing fail the test instead of being
        // emulated.
        shadowOf(Host.player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        Host.stopAudio();
        assertFalse(service.wifiLock.isHeld());
        assertNull(service.timer);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(Host.player).getState());
    }
}
