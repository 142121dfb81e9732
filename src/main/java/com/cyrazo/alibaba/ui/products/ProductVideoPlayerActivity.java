/*
 * Plays a video from a URL in a full-screen activity, starting at an optional position passed in
 * the intent; the close button finishes it. Once the player is prepared, the listener hands the
 * video size to AspectRatioVideoView, seeks to the stored position and starts playback. onPause
 * records the current position and pauses, and onDestroy stops playback.
 */
package com.cyrazo.alibaba.ui.products;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.cyrazo.alibaba.R;

public class ProductVideoPlayerActivity extends AppCompatActivity {

    public static final String EXTRA_VIDEO_URL = "extra_video_url";
    public static final String EXTRA_VIDEO_POSITION_MS = "extra_video_position_ms";

    private AspectRatioVideoView videoView;
    private int resumePositionMs = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_FULLSCREEN hides the status bar while this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_product_video_player);

        videoView = findViewById(R.id.vv_fullscreen_product_video);
        ImageButton closeButton = findViewById(R.id.btn_close_fullscreen_video);
        closeButton.setOnClickListener(v -> finish());

        String videoUrl = getIntent().getStringExtra(EXTRA_VIDEO_URL);
        // Negative positions are clamped to 0, and 0 means start from the beginning.
        resumePositionMs = Math.max(0, getIntent().getIntExtra(EXTRA_VIDEO_POSITION_MS, 0));
        // Without a URL there is nothing to play; returning here also skips registering the
        // listener and setting the URI.
        if (TextUtils.isEmpty(videoUrl)) {
            Toast.makeText(this, R.string.product_action_open_failed, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Registered before setVideoURI starts preparing, so the prepared event cannot be missed.
        videoView.setOnPreparedListener(mediaPlayer -> {
            // Triggers a remeasure so the view takes the video's aspect ratio before playback
            // starts.
            videoView.setVideoSize(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());
            if (resumePositionMs > 0) {
                videoView.seekTo(resumePositionMs);
            }
            videoView.start();
        });
        videoView.setVideoURI(Uri.parse(videoUrl));
    }

    @Override
    protected void onPause() {
        if (videoView != null) {
            // The position is stored before pausing; if the view is prepared again, the prepared
            // listener seeks back to it. Only a playing video's position is taken: before the
            // player is prepared it reads 0, which would lose the requested start position.
            if (videoView.isPlaying()) {
                resumePositionMs = videoView.getCurrentPosition();
                videoView.pause();
            }
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (videoView != null) {
            // stopPlayback releases the underlying media player so it does not outlive the
            // activity.
            videoView.stopPlayback();
        }
        super.onDestroy();
    }
}
