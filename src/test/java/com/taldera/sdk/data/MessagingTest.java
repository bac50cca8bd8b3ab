/*
 * Exercises messaging end to end over the fake radio: one-to-one sends in plain and encrypted form
 * completed by mesh acks, pulled messages decrypted and delivered once, broadcasts, and group
 * messages. It also covers group creation and joining by invitation, incoming public key requests,
 * file transfers in chunks with progress, cancel and no timeout, and encryption counters and
 * packet ids kept across a reload. Outgoing sends are inspected through their TLV sections:
 * section 5 wraps the payload and section 6 starts with the recipient GID. Incoming traffic is
 * placed in the radio's inbox and fetched with pullOne or get-message commands, and what reaches
 * the center's listeners is checked. Replies the licence refuses show up as errors or as log
 * lines.
 */
package com.taldera.sdk.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.taldera.sdk.FakeTaldera;
import com.taldera.sdk.data.encryption.EncryptionCounterManager;
import com.taldera.sdk.data.encryption.EncryptionDataHandler;
import com.taldera.sdk.data.encryption.EncryptionInfo;
import com.taldera.sdk.data.encryption.GroupSecretManager;
import com.taldera.sdk.data.encryption.PublicKeyManager;
import com.taldera.sdk.data.encryption.SecurityManager;
import com.taldera.sdk.data.groups.GroupMemberInfo;
import com.taldera.sdk.data.groups.GroupMembershipTable;
import com.taldera.sdk.data.messages.GTBaseMessageData;
import com.taldera.sdk.data.messages.GTFileTransferUnitMessageData;
import com.taldera.sdk.data.messages.GTGroupCreationMessageData;
import com.taldera.sdk.data.messages.GTMeshPublicKeyRequestMessageData;
import com.taldera.sdk.data.messages.GTMessageData;
import com.taldera.sdk.data.messages.GTPublicKeyRequestMessageData;
import com.taldera.sdk.data.messages.GTTextOnlyMessageData;
import com.taldera.sdk.data.user.UserDataStore;
import com.taldera.sdk.ftp.GTFileReceived;
import com.taldera.sdk.ftp.GTFileTransferTaskManager;
import com.taldera.sdk.ftp.GTIncomingFileProgress;
import com.taldera.sdk.utils.FileUtils;
import com.taldera.sdk.utils.HashUtils;

import android.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MessagingTest extends PipelineTestBase {

    /**
     * Fixed GIDs for another phone and for a recipient, both different from the radio's own
     * MY_GID.
     */
    private static final long OTHER = 8880001;
    private static final long RECEIVER = 7770001;

    private static byte[] header(Map<Integer, byte[]> wire) throws Exception {
        // Section 5 holds another TLV. Its value is the payload header, whose first byte the tests
        // read as 0 for a plain send and 1 for an encrypted one.
        return TLVSection.createTLVFromData(wire.get(5)).getValue();
    }

    private static boolean contains(byte[] data, byte[] part) {
        // ISO-8859-1 maps each byte to exactly one character, so a substring test on the strings
        // is a byte-sequence search.
        return new String(data, StandardCharsets.ISO_8859_1).contains(new String(part, StandardCharsets.ISO_8859_1));
    }

    private static byte[] text(String text) throws Exception {
        return new GTTextOnlyMessageData(text).serializeToBytes();
    }

    @Test
    public void oneToOneMessagesGoOutPlainOrEncryptedAndTheMeshAckCompletesThem() throws Exception {
        // Storing this phone's own key as RECEIVER's key lets an encrypted send to RECEIVER find a
        // key.
        PublicKeyManager.getInstance().addPublicKey(context, RECEIVER, SecurityManager.dataForPersonalPublicKey(context), true);
        List<GTSendMessageResponse> acks = new ArrayList<>();

        run(factory.createSendMessageCommand(text("hello plain"), Destination.forGid(RECEIVER), acks::add, errors::add, false));
        Map<Integer, byte[]> plain = sections(lastSent());
        spaceOutMeshSends();
        run(factory.createSendMessageCommand(text("hello secret"), Destination.forGid(RECEIVER), acks::add, errors::add, true));
        Map<Integer, byte[]> secret = sections(lastSent());

        // The recipient GID is the big-endian long at the start of section 6.
        assertEquals(RECEIVER, ByteBuffer.wrap(plain.get(6)).getLong());
        assertEquals(0, header(plain)[0]);
        assertTrue(contains(plain.get(5), "hello plain".getBytes()));
        assertEquals(1, header(secret)[0]);
        assertFalse(contains(secret.get(5), "hello secret".getBytes()));
        // No send listener has fired yet; the sends complete only when their mesh acks are pulled.
        assertTrue(acks.isEmpty());

        // The receivers' radios acknowledge over the mesh; the acks wait on the device to be pulled.
        for (Map<Integer, byte[]> wire : Arrays.asList(plain, secret)) {
            // Each ack carries a hop count of 2 followed by the 16-bit hash of the sent header,
            // which is how it is matched to its send; the second ack reports 2 hops.
            radio.inbox.add(TLVSection.createDataFromTLV(MessageParser.TLV_MESH_ACK, FakeTaldera.concat(new byte[]{2}, HashUtils.hash16(header(wire)))));
            pullOne();
        }

        assertEquals(2, acks.size());
        assertEquals(GTResponse.GTCommandResponseCode.POSITIVE, acks.get(1).getResponseCode());
        assertEquals(2, acks.get(1).getHopCount());
        assertTrue(errors.isEmpty());
    }

    @Test
    public void pulledMessagesReachTheMessageListenerDecryptedAndOnlyOnce() throws Exception {
        // RECEIVER's phone holds this phone's key pair, so the message sent to it can be read back here.
        byte[] myKey = SecurityManager.dataForPersonalPublicKey(context);
        PublicKeyManager.getInstance().addPublicKey(context, RECEIVER, myKey, true);
        // Holding its own key under MY_GID as well lets this phone handle messages whose sender
        // key it looks up under its own GID.
        PublicKeyManager.getInstance().addPublicKey(context, FakeTaldera.MY_GID, myKey, true);
        List<GTBaseMessageData> received = new ArrayList<>();
        center.setMessageListener(new GTCommandCenter.GTMessageListener() {
            @Override
            public void onIncomingMessage(GTBaseMessageData messageData) {
                received.add(messageData);
            }

            @Override
            public void onIncomingMessage(GTMessageData messageData) {
            }
        });
        radio.inbox.add(inboxMessage(FakeTaldera.MY_GID, payloadFrom(OTHER, text("hi from the other phone"))));
        run(factory.createSendMessageCommand(text("for the receiver only"), Destination.forGid(RECEIVER), null, errors::add, true));
        // The encrypted section 5 just sent is re-packed as an inbox message addressed to
        // RECEIVER, so the phone must decrypt its own ciphertext.
        radio.inbox.add(inboxMessage(RECEIVER, TLVSection.createDataFromTLV(5, sections(lastSent()).get(5))));

        pullOne();
        // The same message pulled twice (not deleted in between) reaches the listener once.
        run(factory.createGetMessageCommand(context, center, null, errors::add));
        run(factory.createGetMessageCommand(context, center, null, errors::add));

        // Three fetches over two distinct messages yield two deliveries, so the repeated message
        // is dropped the second time.
        assertEquals(2, received.size());
        assertEquals("hi from the other phone", received.get(0).getText());
        assertEquals(OTHER, received.get(0).getSenderGID());
        assertEquals("for the receiver only", received.get(1).getText());
        assertEquals(RECEIVER, received.get(1).getRecipientGID());
    }

    @Test
    public void broadcastsAndGroupMessagesGoOutAndGroupsAreCreatedAndJoined() throws Exception {
        List<GTSendMessageResponse> sent = new ArrayList<>();
        run(factory.createSendMessageCommand("to everyone".getBytes(), Destination.forGid(GIDUtils.SHOUT_GID), sent::add, errors::add, false));
        // Byte 8 of section 6, the byte after the 8-byte GID, carries the GID type.
        assertEquals(GTGIDType.SHOUT_GID, GTGIDType.getGIDTypeFromData(new byte[]{sections(lastSent()).get(6)[8]}));
        assertEquals(GTResponse.GTCommandResponseCode.POSITIVE, sent.get(0).getResponseCode());

        // Creating a group keeps its members, secret and GID here; each invitation is a send the licence refuses.
        List<Long> refusedInvitations = new ArrayList<>();
        // The creator's own GID is in the list but gets no invitation; only OTHER and OTHER + 1
        // are invited, and both invitations are refused. The creator takes member id 0, the first
        // entry.
        long group = center.createGroupWithGIDs(Arrays.asList(FakeTaldera.MY_GID, OTHER, OTHER + 1), null,
                (error, member) -> refusedInvitations.add(member));
        assertEquals(Arrays.asList(OTHER, OTHER + 1), refusedInvitations);
        assertEquals(3, GroupMembershipTable.getInstance().getSizeOfGroup(group));
        assertEquals(0, GroupMembershipTable.getInstance().getMemberId(FakeTaldera.MY_GID, group));
        assertTrue(UserDataStore.getInstance().hasGroupGID(group));

        spaceOutMeshSends();
        run(factory.createSendMessageCommand(text("to the group"), Destination.forGid(group), sent::add, errors::add, true));
        Map<Integer, byte[]> wire = sections(lastSent());
        assertEquals(GTGIDType.GROUP_GID, GTGIDType.getGIDTypeFromData(new byte[]{wire.get(6)[8]}));
        // Group sends are encrypted, so the header's first byte is 1.
        assertEquals(1, header(wire)[0]);
        assertEquals(2, sent.size());

        // Another phone's invitation makes this phone a member of its group.
        long theirGroup = 9990001;
        byte[] theirSecret = new byte[32];
        Arrays.fill(theirSecret, (byte) 7);
        // The invitation lists OTHER as member 0 and this phone as member 1; after the pull, this
        // phone stores the group, its 32-byte secret of sevens, and id 1.
        List<GroupMemberInfo> members = Arrays.asList(new GroupMemberInfo(OTHER, 0), new GroupMemberInfo(FakeTaldera.MY_GID, 1));
        radio.inbox.add(inboxMessage(FakeTaldera.MY_GID, payloadFrom(OTHER,
                new GTGroupCreationMessageData(theirGroup, members, theirSecret).serializeToBytes())));
        pullOne();

        assertTrue(UserDataStore.getInstance().hasGroupGID(theirGroup));
        assertArrayEquals(theirSecret, GroupSecretManager.getInstance().getSecretForGroup(theirGroup));
        assertEquals(1, GroupMembershipTable.getInstance().getMemberId(FakeTaldera.MY_GID, theirGroup));
    }

    @Test
    public void incomingKeyRequestsStoreTheSendersKeyAndAreAnswered() throws Exception {
        byte[] theirKey = new byte[SecurityManager.PUBLIC_KEY_LENGTH];
        Arrays.fill(theirKey, (byte) 3);
        // The mesh key request carries OTHER's key, which is stored. The plain request from OTHER
        // + 1 carries none; both are answered with this phone's key.
        radio.inbox.add(inboxMessage(FakeTaldera.MY_GID, payloadFrom(OTHER, new GTMeshPublicKeyRequestMessageData(theirKey).serializeToBytes())));
        radio.inbox.add(inboxMessage(FakeTaldera.MY_GID, payloadFrom(OTHER + 1, new GTPublicKeyRequestMessageData().serializeToBytes())));
        // Clearing the log first means only lines produced by these two pulls are counted below.
        ShadowLog.clear();

        pullOne();
        pullOne();

        assertArrayEquals(theirKey, PublicKeyManager.getInstance().getPublicKeyEntry(OTHER).publicKey);
        // Both answers carry this phone's key back through the public send path, which the licence refuses.
        long refusedAnswers = ShadowLog.getLogs().stream().filter(log -> log.msg.equals("ERROR: Error: com.taldeRa.InvalidAppToken Code: -102")).count();
        assertEquals(2, refusedAnswers);
    }

    @Test
    public void anIncomingFileArrivesInChunksAndAnotherIsCanceled() throws Exception {
        byte[] file = new byte[250];
        for (int i = 0; i < file.length; i++) {
            file[i] = (byte) i;
        }
        List<GTFileReceived> completed = new ArrayList<>();
        List<Integer> progress = new ArrayList<>();
        List<String> canceled = new ArrayList<>();
        GTFileTransferTaskManager.getInstance().setFileTransferListener(new GTFileTransferTaskManager.GTFileTransferListener() {
            @Override
            public void onIncomingFileTransferCompleted(GTFileReceived received) {
                completed.add(received);
            }

            @Override
            public void onIncomingFileTransferReceived(GTIncomingFileProgress fileProgress) {
                progress.add(fileProgress.getFileTransferProgress());
            }

            @Override
            public void onIncomingFileTransferCanceled(long senderGID, long recipientGID, String fileUUID) {
                canceled.add(senderGID + "/" + recipientGID + "/" + fileUUID);
            }

            @Override
            public void onIncomingFileTransferTimeout(long senderGID, long recipientGID, String fileUUID) {
            }
        });
        // file-1 arrives as 100, 100 and 50 bytes, with the name and total size of 250 only on its
        // first chunk. file-2 declares 300 bytes and sends two 100-byte chunks.
        List<GTFileTransferUnitMessageData> chunks = Arrays.asList(
                new GTFileTransferUnitMessageData("log.bin", 250, "file-1", (byte) 1, Arrays.copyOfRange(file, 0, 100)),
                new GTFileTransferUnitMessageData("file-1", (byte) 2, Arrays.copyOfRange(file, 100, 200)),
                new GTFileTransferUnitMessageData("file-1", (byte) 3, Arrays.copyOfRange(file, 200, 250)),
                new GTFileTransferUnitMessageData("other.bin", 300, "file-2", (byte) 1, new byte[100]),
                new GTFileTransferUnitMessageData("file-2", (byte) 2, new byte[100]));
        for (GTFileTransferUnitMessageData chunk : chunks) {
            radio.inbox.add(inboxMessage(FakeTaldera.MY_GID, payloadFrom(OTHER, chunk.serializeToBytes())));
        }

        for (int i = 0; i < 4; i++) {
            pullOne();
        }
        // Worked progress: 100/250 = 40, 200/250 = 80 and 250/250 = 100 for file-1, then 100/300 =
        // 33 with integer division for file-2. Canceling before file-2's second chunk is pulled
        // means that chunk adds no progress.
        GTFileTransferTaskManager.getInstance().cancelIncomingFileTask("file-2");
        pullOne();
        // Idling the looper runs posted callbacks, so the cancel notification, with sender,
        // recipient and file id, is seen.
        ShadowLooper.idleMainLooper();

        assertEquals(1, completed.size());
        assertArrayEquals(file, completed.get(0).getFileData());
        assertEquals("log.bin", completed.get(0).getFileName());
        assertEquals(OTHER, completed.get(0).getSenderGID());
        assertEquals(Arrays.asList(40, 80, 100, 33), progress);
        assertEquals(Arrays.asList(OTHER + "/" + FakeTaldera.MY_GID + "/file-2"), canceled);
    }

    @Test
    public void aFileOfOneChunkCompletesAndNeverTimesOut() throws Exception {
        List<String> events = new ArrayList<>();
        GTFileTransferTaskManager.getInstance().setFileTransferListener(new GTFileTransferTaskManager.GTFileTransferListener() {
            @Override
            public void onIncomingFileTransferCompleted(GTFileReceived received) {
                events.add("completed " + received.getFileName() + " " + received.getFileData().length);
            }

            @Override
            public void onIncomingFileTransferReceived(GTIncomingFileProgress fileProgress) {
            }

            @Override
            public void onIncomingFileTransferCanceled(long senderGID, long recipientGID, String fileUUID) {
            }

            @Override
            public void onIncomingFileTransferTimeout(long senderGID, long recipientGID, String fileUUID) {
                events.add("timeout " + fileUUID);
            }
        });
        radio.inbox.add(inboxMessage(FakeTaldera.MY_GID, payloadFrom(OTHER,
                new GTFileTransferUnitMessageData("note.txt", 60, "file-3", (byte) 1, new byte[60]).serializeToBytes())));

        pullOne();
        // Three minutes of idle time would let any pending transfer timeout fire. The single event
        // shows a one-chunk file completes at once and leaves no timer behind.
        ShadowLooper.idleMainLooper(3, TimeUnit.MINUTES);

        assertEquals(Arrays.asList("completed note.txt 60"), events);
    }

    /** The encryption counter in the header of a payload the SDK built for a message. */
    private static short counter(EncryptionInfo payload) throws Exception {
        // Unwraps the payload TLV and the TLV inside it, then reads the counter as a big-endian
        // short at bytes 13 and 14 of the inner value.
        return ByteBuffer.wrap(TLVSection.createTLVFromData(TLVSection.createTLVFromData(payload.getPayload()).getValue()).getValue(), 13, 2).getShort();
    }

    private int storedCounter(long gid) throws Exception {
        String stored = FileUtils.loadFileSynchronously(context, "Counters.json");
        // The counters file is Base64 text of a JSON object keyed by the GID as a string; -1 means
        // either the file or the key is missing.
        return stored == null ? -1 : new JSONObject(new String(Base64.decode(stored, Base64.DEFAULT))).optInt(Long.toString(gid), -1);
    }

    @Test
    public void countersAndSeenPacketsFromBeforeARestartAreKeptWhileTheyLoad() throws Exception {
        byte[] message = text("to the receiver");
        // Building a payload consumes the next counter for RECEIVER, and the stored value becomes
        // first + 1. Both files are written asynchronously, so the test waits for them.
        short first = counter(EncryptionDataHandler.createPlaintextMessagePayload(GTDeviceType.MESH, message, RECEIVER, -1));
        PacketVerifier.addPacketId("seen before");
        FakeTaldera.await(() -> {
            try {
                return storedCounter(RECEIVER) == first + 1 && FileUtils.loadFileSynchronously(context, "PacketVerification.json") != null;
            } catch (Exception e) {
                return false;
            }
        });

        // The SDK starts again and reads its stored packet ids and counters in the background.
        ReflectionHelpers.setStaticField(PacketVerifier.class, "packetIds", null);
        PacketVerifier.load();
        PacketVerifier.addPacketId("seen now");
        ReflectionHelpers.setField(EncryptionCounterManager.getInstance(), "counters", null);
        EncryptionCounterManager.getInstance().load();
        short next = counter(EncryptionDataHandler.createPlaintextMessagePayload(GTDeviceType.MESH, message, RECEIVER, -1));
        FakeTaldera.await(() -> PacketVerifier.isKnownPacket("seen before"));

        // The new counter continues from the stored value instead of restarting. Once loading
        // finishes, both the old id and the id added during loading are known.
        assertEquals(first + 1, next);
        assertTrue(PacketVerifier.isKnownPacket("seen now"));
    }
}
