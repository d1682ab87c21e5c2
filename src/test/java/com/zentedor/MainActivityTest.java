/*
 * Checks MainActivity against MediaApi: the button labels and the audio button's icon, which
 * follows whether AudioService is listed as running. It also checks the query each tap sends, what
 * each reply opens or starts, and the outcome with no network or with an error reply. setUp sets
 * the device id "dev-main" and server_id "0", so every query expected here begins with
 * server_id=0. tearDown stops any AudioService that a tap started.
 */
package com.zentedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.zentedor.exoplayer.PlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stubs.MediaApi;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    MediaApi api;

    @Before
    public void setUp() throws Exception {
        api = Host.prepare("dev-main");
    }

    @After
    public void tearDown() {
        Host.stopAudio();
    }

    static MainActivity open() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static void assertIcon(MainActivity main, int icon) {
        Button audio = main.findViewById(R.id.btn_listen_audio);
        // The icon is the first compound drawable of the button, identified by the resource it was
        // created from.
        assertEquals(icon, shadowOf(audio.getCompoundDrawables()[0]).getCreatedFromResId());
    }

    @Test
    public void mainScreenShowsThreeLabelledButtonsAndTheAudioState() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        RelativeLayout layout = controller.get().findViewById(R.id.relativeLayout);
        assertEquals("Watch high quality", ((Button) layout.findViewById(R.id.btn_watch_high)).getText().toString());
        assertEquals("Watch low quality", ((Button) layout.findViewById(R.id.btn_watch_low)).getText().toString());
        assertEquals("Listen audio", ((Button) layout.findViewById(R.id.btn_listen_audio)).getText().toString());
        assertIcon(controller.get(), R.drawable.ic_play);

        Host.running(true);
        // Listing the service as running and then pausing and resuming expects the icon to switch
        // to pause, so the icon is chosen again on resume.
        controller.pause().resume();
        assertIcon(controller.get(), R.drawable.ic_pause);
        // A newly opened activity also shows pause while the service is listed.
        assertIcon(open(), R.drawable.ic_pause);
    }

    /**
     * The shared watch checks: the query names this type, PlayerActivity opens with the feed
     * address as its data and the quality as its action, and MainActivity finishes.
     */
    MainActivity watch(int button, String type, String feed) throws Exception {
        MainActivity main = open();
        Intent started = Host.tap(main, button);
        assertEquals("server_id=0&device_id=dev-main&type=" + type, api.lastQuery);
        assertEquals(PlayerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(feed, started.getDataString());
        assertEquals(type, started.getAction());
        assertTrue(main.isFinishing());
        return main;
    }

    @Test
    public void watchHighStopsTheAudioAndOpensThePlayerOnTheHighFeed() throws Exception {
        // With AudioService listed as running before the tap, the play icon afterwards shows that
        // the tap stopped it.
        Host.running(true);
        MainActivity main = watch(R.id.btn_watch_high, "high", "http://127.0.0.1:8000/live/high/index.m3u8");
        assertIcon(main, R.drawable.ic_play);
    }

    @Test
    public void watchLowOpensThePlayerOnTheLowFeed() throws Exception {
        watch(R.id.btn_watch_low, "low", "http://127.0.0.1:8000/live/low/index.m3u8");
    }

    @Test
    public void beforeJellyBeanVideoViewActivityOpensOnTheWebUrl() throws Exception {
        MainActivity main = open();
        // SDK_INT is a static field, so it is lowered only for the click and set to
        // VANILLA_ICE_CREAM again before any assertion can fail.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1);
        // A plain click is used instead of Host.tap, so the started activity is only read below
        // and never built.
        main.findViewById(R.id.btn_watch_high).performClick();
        Host.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing(), 10000);
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        Intent started = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(VideoViewActivity.class.getName(), started.getComponent().getClassName());
        // On this path the web_url address travels in the "url" extra, not in the intent data.
        assertEquals("http://127.0.0.1:8000/live/index.html", started.getStringExtra("url"));
        assertEquals("high", started.getStringExtra("type"));
    }

    @Test
    public void listenAudioTogglesTheService() throws Exception {
        MainActivity main = open();
        Intent started = Host.tap(main, R.id.btn_listen_audio);
        assertEquals("server_id=0&device_id=dev-main&type=audio", api.lastQuery);
        assertEquals(AudioService.class.getName(), started.getComponent().getClassName());
        assertEquals("http://127.0.0.1:8000/live/audio.mp3", started.getStringExtra("url"));
        assertEquals("audio", started.getStringExtra("type"));
        assertIcon(main, R.drawable.ic_pause);

        // The second tap starts nothing, and Host.tap has already destroyed the service that the
        // tap stopped.
        assertNull(Host.tap(main, R.id.btn_listen_audio));
        assertNull(Host.audio);
        assertIcon(main, R.drawable.ic_play);
    }

    @Test
    public void withoutANetworkASnackbarShowsAndNothingIsAsked() throws Exception {
        shadowOf((ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
        // The MediaApi instance is shared across tests, so the previous query is cleared; a null
        // afterwards means nothing was sent.
        api.lastQuery = null;
        MainActivity main = open();
        assertNull(Host.tap(main, R.id.btn_watch_high));
        assertEquals("No internet connection!", Host.snackbar(main));
        assertNull(api.lastQuery);
    }

    @Test
    public void anErrorReplyHidesTheDialogAndOpensNothing() throws Exception {
        // An empty device id makes MediaApi answer with an error body under HTTP 200, so the
        // dialog must close and MainActivity must stay open.
        Host.deviceId("");
        MainActivity main = open();
        assertNull(Host.tap(main, R.id.btn_watch_high));
        assertEquals("server_id=0&device_id=&type=high", api.lastQuery);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(main.isFinishing());
    }
}
