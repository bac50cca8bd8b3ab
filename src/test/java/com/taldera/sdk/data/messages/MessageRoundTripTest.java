/*
 * Round-trips message types through serialization and TLV parsing. Each case builds a message,
 * serializes it, splits the bytes into TLV sections and feeds them with a received-message wrapper
 * into the parsing constructor, then checks that every field came back. The wrapper supplies the
 * sender and recipient GIDs, which the parsed message must report. A set of sections with no type
 * section must be refused with GTDataMissingException.
 */
package com.taldera.sdk.data.messages;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.location.Location;

import com.taldera.sdk.data.TLVSection;
import com.taldera.sdk.exceptions.GTDataMissingException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/**
 * Messages go out through serializeToBytes and come back through their parsing constructors, as
 * a receiving device hands them on.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageRoundTripTest {

    private static final long SENDER = 5551234567L;
    private static final long RECIPIENT = 5559876543L;

    /**
     * Wraps raw bytes as a message addressed to RECIPIENT, with the sender GID set on it
     * separately, so parsed messages can be checked for both.
     */
    private static GTMessageData received(byte[] bytes) {
        GTMessageData data = new GTMessageData(bytes, RECIPIENT, null, null);
        data.setSenderGID(SENDER);
        return data;
    }

    /**
     * Serializes the message and parses the result back into the TLV sections that each parsing
     * constructor takes as its first argument.
     */
    private static ArrayList<TLVSection> sections(GTMessageDataProtocol message) throws Exception {
        return TLVSection.tlvSectionsFromData(message.serializeToBytes());
    }

    @Test
    public void textOverOneSectionLengthAndACircleComeBack() throws Exception {
        // Appending the 20-character phrase until the length reaches 400 stops at exactly 400
        // characters, which is 20 copies.
        StringBuilder longText = new StringBuilder();
        while (longText.length() < 400) longText.append("Launch window open. ");
        Location centre = new Location("");
        centre.setLatitude(28.5729);
        centre.setLongitude(-80.649);
        GTCircleShapeMessageData circle = new GTCircleShapeMessageData(7L, "Pad 39A", centre, 250.5, 0xFF00FF);

        GTTextAndLocationMessageData sent = new GTTextAndLocationMessageData(longText.toString(), circle);
        byte[] bytes = sent.serializeToBytes();
        GTTextAndLocationMessageData back = new GTTextAndLocationMessageData(TLVSection.tlvSectionsFromData(bytes), received(bytes));

        assertEquals(longText.toString(), back.getText());
        // The parsed type codes are compared as strings: 22 here for text with location, 23 below
        // for location only, and 11 for file transfer units.
        assertEquals("22", back.messageType);
        assertEquals(SENDER, back.getSenderGID());
        assertEquals(RECIPIENT, back.getRecipientGID());
        GTCircleShapeMessageData circleBack = back.circleShapeMessageData;
        assertEquals(7L, circleBack.getId());
        assertEquals("Pad 39A", circleBack.getTitle());
        // A delta of 0 demands that the coordinates come back bit for bit, so any lossy encoding
        // would fail here.
        assertEquals(28.5729, circleBack.getCenter().getLatitude(), 0);
        assertEquals(-80.649, circleBack.getCenter().getLongitude(), 0);
        assertEquals(250.5, circleBack.getRadius(), 0);
        assertEquals(0xFF00FF, circleBack.getColor());

        // A circle on its own, as a location-only message.
        GTLocationOnlyMessageData only = new GTLocationOnlyMessageData(circle);
        GTLocationOnlyMessageData onlyBack = new GTLocationOnlyMessageData(sections(only), received(only.serializeToBytes()));
        assertEquals("23", onlyBack.messageType);
        assertEquals("Pad 39A", onlyBack.circleShapeMessageData.getTitle());
    }

    @Test
    public void fileTransferUnitsComeBack() throws Exception {
        byte[] chunk = new byte[100];
        // i * 3 runs past 127, so the cast wraps: i = 50 gives 150, which is stored as -106, so
        // the chunk holds signed bytes of both signs.
        for (int i = 0; i < chunk.length; i++) chunk[i] = (byte) (i * 3);

        GTFileTransferUnitMessageData first = new GTFileTransferUnitMessageData("log.csv", 250, "a1b2c3d4", (byte) 1, chunk);
        GTFileTransferUnitMessageData firstBack = new GTFileTransferUnitMessageData(sections(first), received(first.serializeToBytes()));
        assertEquals("11", firstBack.messageType);
        assertEquals("log.csv", firstBack.getFileName());
        assertEquals(250, firstBack.getFileSize());
        assertEquals("a1b2c3d4", firstBack.getFileUUID());
        assertEquals(1, firstBack.getFileStatus());
        assertArrayEquals(chunk, firstBack.getFileData());
        assertEquals(SENDER, firstBack.getSenderGID());

        // Later units carry only the UUID, a status and data, so the parsed file name is null.
        GTFileTransferUnitMessageData next = new GTFileTransferUnitMessageData("a1b2c3d4", (byte) 2, new byte[]{9, 8, 7});
        GTFileTransferUnitMessageData nextBack = new GTFileTransferUnitMessageData(sections(next), received(next.serializeToBytes()));
        assertNull(nextBack.getFileName());
        assertEquals(2, nextBack.getFileStatus());
        assertArrayEquals(new byte[]{9, 8, 7}, nextBack.getFileData());

        // A unit with a status but no data parses back with null file data.
        GTFileTransferUnitMessageData cancel = new GTFileTransferUnitMessageData("a1b2c3d4", (byte) 0);
        GTFileTransferUnitMessageData cancelBack = new GTFileTransferUnitMessageData(sections(cancel), received(cancel.serializeToBytes()));
        assertEquals("a1b2c3d4", cancelBack.getFileUUID());
        assertEquals(0, cancelBack.getFileStatus());
        assertNull(cancelBack.getFileData());
    }

    @Test
    public void messageWithoutTypeIsRefused() throws Exception {
        // Only a type-4 text section is present and there is no type section, so the text-only
        // constructor must throw.
        ArrayList<TLVSection> noType = TLVSection.tlvSectionsFromData(new TLVSection(4, "hello").toBytes());
        assertThrows(GTDataMissingException.class, () -> new GTTextOnlyMessageData(noType, received(new byte[0])));
    }
}
