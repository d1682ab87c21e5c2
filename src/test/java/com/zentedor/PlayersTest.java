/*
 * Both players must show the stream. VideoViewActivity reads the address from the "url" extra, and
 * PlayerActivity, which overrides only streamUri, reads it from the intent data. Each must set it
 * on the video view, start playback and keep FLAG_FULLSCREEN in its window attributes.
 */
package com.zentedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.WindowManager;
import android.widget.VideoView;

import com.zentedor.exoplayer.PlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class PlayersTest {
    static final String STREAM = "http://127.0.0.1:8000/live/high/index.m3u8";

    static void assertPlaysFullScreen(Activity activity) {
        ShadowVideoView video = shadowOf((VideoView) activity.findViewById(R.id.video_view));
        assertEquals(STREAM, video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        // The flags hold many bits, so only the full-screen bit is masked out and tested.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    }

    @Test
    public void playerActivityPlaysItsData() {
        // The action carries the quality, as MainActivity sends it.
        Intent intent = new Intent(Host.app(), PlayerActivity.class).setData(Uri.parse(STREAM)).setAction("high");
        assertPlaysFullScreen(Robolectric.buildActivity(PlayerActivity.class, intent).setup().get());
    }

    @Test
    public void videoViewActivityPlaysItsUrlExtra() {
        Intent intent = new Intent(Host.app(), VideoViewActivity.class).putExtra("url", STREAM).putExtra("type", "high");
        assertPlaysFullScreen(Robolectric.buildActivity(VideoViewActivity.class, intent).setup().get());
    }
}
