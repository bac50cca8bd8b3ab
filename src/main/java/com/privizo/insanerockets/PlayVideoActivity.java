/*
 * A full-screen activity that plays the video whose path arrives in the "howdy" string extra of
 * its starting intent, shows media controls over it and finishes when playback ends. All setup
 * runs in onStart, so the path and listeners are set again each time the activity becomes visible.
 */
package com.privizo.insanerockets;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

public class PlayVideoActivity extends Activity {

    private PlayVideoActivity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept so the anonymous listeners and onStart have the activity as a context for the
        // MediaController.
        this.activity = this;
        setContentView(R.layout.activity_play_video);
        View mControlsView = findViewById(R.id.fullscreen_content_controls);
        View mContentView = findViewById(R.id.fullscreen_content);
        VideoView vid = (VideoView) findViewById(R.id.videoView2);

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
        final VideoView videoView = (VideoView) findViewById(R.id.videoView2);
        final String url = this.getIntent().getStringExtra("howdy");
        videoView.setVideoPath(url);

        final MediaController controller = new MediaController(this.activity);
        controller.setAnchorView(videoView);        // the anchor view being the videoview object
        videoView.setMediaController(controller);        //sets the media controller to the videoview

        // Playback can only start once the player is prepared; the scaling mode fills the view and
        // crops the edges instead of leaving bars.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                int duration = videoView.getDuration();
                mp.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
                videoView.requestFocus();
                videoView.start();
                controller.show();
                mp.start();
            }
        });

        // Finishing on completion returns the user to the previous screen without a tap.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                PlayVideoActivity.this.finish();
            }
        });

    }
    catch (Exception e) {
        // Any exception during setup is only printed, leaving the activity open without playback.
        e.printStackTrace();
    }
    } // end of onStart
}
