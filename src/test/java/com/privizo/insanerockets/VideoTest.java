/*
 * Checks two video paths through the page. A playvideo URL starts PlayVideoActivity on a file in
 * the docs folder, and a name leading outside the folder starts nothing. Recording starts the
 * shadow MediaRecorder on docs/launchvideo.mp4; stopping releases it and keeps the file only when
 * launchValid is 1, and a free-space reserve larger than the disk stops recording from starting.
 */
package com.privizo.insanerockets;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.nio.file.Files;

/** Playing a video and recording the launch video. */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {

    private final PlayPage page = new PlayPage();

    @Test
    public void playvideoOpensThePlayerOnTheFile() throws Exception {
        InsaneRockets app = page.start();
        // The call returns true both here and for the refused name, so the page never loads the
        // action URL; a refusal only shows as no started activity.
        assertTrue(page.client.shouldOverrideUrlLoading(app.webView,
                "https://www.flightdeck.example/local/action/playvideo_1?name=launchvideo.mp4"));
        Intent play = shadowOf(app).getNextStartedActivity();
        // The activity is built from the intent the app started, so the path checked is the one
        // the app passed.
        PlayVideoActivity player = Robolectric.buildActivity(PlayVideoActivity.class, play).setup().get();
        VideoView video = player.findViewById(R.id.videoView2);
        assertEquals(app.docsPath + "launchvideo.mp4", shadowOf(video).getVideoPath());

        assertTrue(page.client.shouldOverrideUrlLoading(app.webView,
                "https://www.flightdeck.example/local/action/playvideo_1?name=../../x.mp4"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void recordsTheLaunchVideoAndKeepsItOnlyForAValidLaunch() throws Exception {
        InsaneRockets app = page.start();
        File video = new File(app.docsPath + "launchvideo.mp4");

        page.act("videoRecordStart?MBFreeSpaceReserve=1");
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(app.recorder).getState());
        assertEquals(video.getPath(), shadowOf(app.recorder).getOutputPath());
        Files.write(video.toPath(), new byte[]{0, 0, 0, 24});      // what the camera recorded
        page.act("videoRecordStop?launchValid=0");
        // Stopping releases the recorder, and launchValid=0 deletes the recorded file.
        assertNull(app.recorder);
        assertFalse(video.exists());

        // Without MBFreeSpaceReserve the recording still starts.
        page.act("videoRecordStart");
        Files.write(video.toPath(), new byte[]{0, 0, 0, 24});
        page.act("videoRecordStop?launchValid=1");
        assertTrue(video.exists());

        // The reserve is in MB and far exceeds the free space, so no recorder is created.
        page.act("videoRecordStart?MBFreeSpaceReserve=1000000000");
        assertNull(app.recorder);
    }
}
