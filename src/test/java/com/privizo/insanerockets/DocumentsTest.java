/*
 * Drives the app's document actions through PlayPage.act, which hands each action to the app's
 * WebView client as a page request and returns the reply body. The tests then check the reply
 * text, the files under docsPath, the Downloads insert recorded by Robolectric's content resolver,
 * and the share intent the app starts. Each test calls page.start() first, because act needs the
 * client that start sets. Actions that return no data answer a single space, both when they
 * succeed and when they refuse.
 */
package com.privizo.insanerockets;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

/** The page's documents in docsPath. */
@RunWith(RobolectricTestRunner.class)
public class DocumentsTest {

    private final PlayPage page = new PlayPage();

    @Test
    public void savesListsReadsRenamesMovesAndDeletes() throws Exception {
        InsaneRockets app = page.start();
        ShadowContentResolver resolver = shadowOf(app.getApplicationContext().getContentResolver());
        // Fixing the id counter lets the Downloads insert made by the rename land on the id-1 URI
        // registered next, whose stream captures the written bytes.
        resolver.setNextDatabaseIdForInserts(0);
        ByteArrayOutputStream downloads = new ByteArrayOutputStream();
        resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1), downloads);

        // The content arrives URL-encoded in two parts that the save joins: 'time,alt\n0,0\n' is
        // 13 bytes and '1,12.5\n' is 7, so the list and filesize both report 20.
        page.act("filepart?content=time%2Calt%0A0%2C0%0A");
        page.act("filepart?content=1%2C12.5%0A");
        page.act("filesave?name=flight.csv");
        assertEquals("name,size\n\"flight.csv\",20\n", page.act("doclist.csv"));
        assertEquals("20", page.act("filesize?name=flight.csv"));
        assertEquals("time,alt\n0,0\n1,12.5\n", page.act("file?name=flight.csv"));
        // offset and size select a byte range: skipping the 9 bytes of 'time,alt\n' and taking 4
        // gives '0,0\n'.
        assertEquals("0,0\n", page.act("file?name=flight.csv&offset=9&size=4"));

        assertEquals(" ", page.act("rename?org=flight.csv&new=launch1.csv"));
        assertEquals("name,size\n\"launch1.csv\",20\n", page.act("doclist.csv"));
        // The insert carries the new name, and the stream receives the full 20 bytes.
        assertEquals("launch1.csv", resolver.getInsertStatements().get(0).getContentValues()
                .getAsString(MediaStore.Downloads.DISPLAY_NAME));
        assertEquals("time,alt\n0,0\n1,12.5\n", downloads.toString());

        page.act("filepart?content=note");
        // Like filesave, moveDoc leaves the buffered filepart content readable under the given
        // name.
        assertEquals(" ", page.act("moveDoc?name=note.txt"));
        assertEquals("note", page.act("file?name=note.txt"));
        assertEquals(" ", page.act("deleteDoc?name=note.txt"));
        // The delete is checked on disk, not only through doclist.
        assertFalse(new File(app.docsPath + "note.txt").exists());
    }

    @Test
    public void mailSharesTheSavedFileThroughTheChooser() throws Exception {
        InsaneRockets app = page.start();
        page.act("filepart?content=1%2C2");
        page.act("mail?name=log.csv");
        Intent chooser = shadowOf(app).getNextStartedActivity();
        // The started activity is the chooser registered in start(); the ACTION_SEND intent it
        // wraps travels in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri file = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("1,2", new String(Files.readAllBytes(new File(file.getPath()).toPath())));
        // The stream URI is a plain file path inside docsPath, under the mailed name.
        assertEquals(app.docsPath + "log.csv", file.getPath());
    }

    @Test
    public void namesOutsideTheFolderAreRefused() throws Exception {
        InsaneRockets app = page.start();
        // This file lies one folder above docsPath, so it can only be named with '../'.
        File outside = new File(new File(app.docsPath).getParentFile(), "secret.csv");
        Files.write(outside.toPath(), "secret".getBytes());

        assertEquals(" ", page.act("file?name=../secret.csv"));
        assertEquals(" ", page.act("filesize?name=../secret.csv"));
        assertEquals(" ", page.act("rename?org=../secret.csv&new=stolen.csv"));
        // Delete, save and rename are judged by their effect: the outside file keeps its content
        // and no renamed copy appears.
        page.act("deleteDoc?name=../secret.csv");
        page.act("filepart?content=x");
        page.act("filesave?name=../secret.csv");
        assertEquals("secret", new String(Files.readAllBytes(outside.toPath())));
        assertFalse(new File(app.docsPath + "stolen.csv").exists());
    }

    @Test
    public void actionsOfOtherHostsAreNotRun() throws Exception {
        page.start();
        page.act("filepart?content=keep");
        page.act("filesave?name=keep.csv");
        // Unlike act, which always uses the app's own action host, this request goes to another
        // host; the document still being listed shows the delete did not run.
        page.get("https://elsewhere.example/local/action/deleteDoc?name=keep.csv");
        assertEquals("name,size\n\"keep.csv\",4\n", page.act("doclist.csv"));
    }
}
