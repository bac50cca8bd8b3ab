/*
 * Runs the app's upload actions against a local upload server that stores files in a temporary
 * folder. start() creates the folder and server, points the app's server setting at it and then
 * starts the page, so each test must call it before anything else. One test uploads a CSV log and
 * a video in parts and checks the stored bytes; the other checks that bad names and missing files
 * send nothing, and that a failed connection reaches the page.
 */
package com.privizo.insanerockets;

import static org.junit.Assert.*;

import com.example.flightdeck.FlightDeckServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

/** Uploads to the FlightDeck server (its stand-in on this machine). */
@RunWith(RobolectricTestRunner.class)
public class UploadsTest {

    private final PlayPage page = new PlayPage();
    private File store;
    private FlightDeckServer server;

    @After
    public void stopServer() {
        // server is only set in start(), so a test that never called it would fail here.
        server.stop();
    }

    private InsaneRockets start() throws Exception {
        store = Files.createTempDirectory("flightdeck").toFile();
        server = new FlightDeckServer(store);
        // The setting must be in place before page.start(). The second test changes it after
        // start, and its next upload uses the new value.
        PlayPage.setting("server", server.start());
        return page.start();
    }

    @Test
    public void uploadsTheFlightLogAndTheVideoInParts() throws Exception {
        InsaneRockets app = start();
        // The content is URL-encoded. It decodes to "time,alt\n0,0\n1,12.5\n", which is 9 + 4 + 7
        // = 20 bytes, the count in the server's "OK 20" reply.
        page.act("filepart?content=time%2Calt%0A0%2C0%0A1%2C12.5%0A");
        page.act("filesave?name=launch1.csv");
        page.act("uploaddatafile?name=launch1.csv&m=onUpload");
        assertEquals(Collections.singletonList("onUpload(200,\"OK 20\")"), page.awaitScripts(20000));
        assertEquals("Rckt", server.posts.get(0).get("type"));
        assertEquals("/FlightDeck/request/Core/flightUpload2", server.posts.get(0).get("path"));
        assertEquals("time,alt\n0,0\n1,12.5\n", new String(Files.readAllBytes(new File(store, "launch1.csv").toPath())));

        // Each byte holds its own index, so bytes stored in the wrong place or order would fail
        // the array check.
        byte[] video = new byte[300];
        for (int i = 0; i < video.length; i++)
            video[i] = (byte) i;
        File local = new File(app.docsPath + "launchvideo.mp4");
        Files.write(local.toPath(), video);
        page.act("uploadvideofilepart?name=launchvideo.mp4&psn=0&block=200&m=onPart");
        // The first part's reply is drained so the next await sees only the second.
        page.awaitScripts(20000);
        // The second part starts at 200 with a 200-byte block, but only 100 bytes remain, hence
        // "OK 100".
        page.act("uploadvideofilepart?name=launchvideo.mp4&psn=200&block=200&m=onPart");
        assertEquals(Collections.singletonList("onPart(200,\"OK 100\")"), page.awaitScripts(20000));
        assertArrayEquals(video, Files.readAllBytes(new File(store, "launchvideo.mp4").toPath()));

        page.act("uploadVideoFileComplete?name=launchvideo.mp4");
        // Completing the upload deletes the local copy.
        assertFalse(local.exists());
    }

    @Test
    public void aFileOutsideTheFolderIsNotSentAndAFailureReachesThePage() throws Exception {
        InsaneRockets app = start();
        // The file sits in the parent of the docs folder, where "../secret.mp4" would reach it;
        // the app sends nothing for it and gives no callback.
        Files.write(new File(new File(app.docsPath).getParentFile(), "secret.mp4").toPath(), new byte[10]);
        page.act("uploadvideofilepart?name=../secret.mp4&psn=0&block=10&m=onPart");
        page.act("uploaddatafile?name=missing.csv&m=onUpload");
        assertEquals(Collections.emptyList(), page.awaitScripts(500));
        assertTrue(server.posts.isEmpty());

        PlayPage.setting("server", "http://127.0.0.1:1");
        page.act("filepart?content=x");
        page.act("filesave?name=a.csv");
        page.act("uploaddatafile?name=a.csv&m=onUpload");
        // Port 1 refuses the connection, so the callback gets status 0 and the exception text.
        assertTrue(page.awaitScripts(20000).get(0).startsWith("onUpload(0,\"java.net.ConnectException"));
    }
}
