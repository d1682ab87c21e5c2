package com.zentedor;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.VideoView;

/**
 * Plays the live stream full screen. Here the address is the extra "url"; the extra "type" carries
 * the quality.
 */
public class VideoViewActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        VideoView videoView = findViewById(R.id.video_view);
        videoView.setVideoURI(streamUri());
        videoView.start();
    }

    protected Uri streamUri() {
        return Uri.parse(getIntent().getStringExtra("url"));
    }
}
