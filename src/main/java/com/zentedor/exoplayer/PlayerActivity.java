package com.zentedor.exoplayer;

import android.net.Uri;

import com.zentedor.VideoViewActivity;

/**
 * Plays the live stream full screen from the intent's data; the action carries the quality, "high"
 * or "low".
 */
public class PlayerActivity extends VideoViewActivity {
    @Override
    protected Uri streamUri() {
        return getIntent().getData();
    }
}
