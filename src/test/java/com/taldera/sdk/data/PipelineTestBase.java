package com.taldera.sdk.data;

import android.content.Context;

import com.taldera.sdk.FakeTaldera;
import com.taldera.sdk.TaldeRa;
import com.taldera.sdk.data.encryption.EncryptionDataHandler;
import com.taldera.sdk.data.user.UserDataStore;

import org.junit.Before;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A phone connected to a {@link FakeTaldera}; commands go in behind the licence check, straight into the
 * command queue.
 */
abstract class PipelineTestBase {

    FakeTaldera radio;
    GTCommandCenter center;
    GTCommandFactory factory;
    Context context;
    final List<GTError> errors = new ArrayList<>();

    @Before
    public void connect() {
        radio = FakeTaldera.start(true);
        radio.advertiseAndConnect();
        center = GTCommandCenter.getInstance();
        factory = center.commandFactory;
        context = TaldeRa.getContext();
    }

    void run(GTCommand command) {
        FakeTaldera.enqueue(command);
        ShadowLooper.idleMainLooper();
    }

    byte[] lastSent() {
        return radio.commands.get(radio.commands.size() - 1);
    }

    /** The TLV sections of a command body, by type. */
    static Map<Integer, byte[]> sections(byte[] body) {
        Map<Integer, byte[]> map = new HashMap<>();
        for (TLVSection section : TLVSection.tlvSectionsFromDataEmptyListIfException(Arrays.copyOfRange(body, 2, body.length))) {
            map.put(section.getType(), section.getValue());
        }
        return map;
    }

    /** Pulls one message, then deletes it from the device, as the SDK does after a pull. */
    void pullOne() {
        run(factory.createGetMessageCommand(context, center, new MessagePulledListener() {
            @Override
            public void onMessagePulled() {
            }
        }, errors::add));
        run(factory.createDeleteLastMessageCommand());
    }

    /** A message as the device holds it for this phone: recipient, then the payload section. */
    static byte[] inboxMessage(long recipientGid, byte[] payloadSection) {
        return FakeTaldera.concat(TLVSection.createDataFromTLV(6, Destination.forGid(recipientGid).toBytesWithMemberData(new byte[]{0})),
                payloadSection);
    }

    /** The plaintext payload section another phone, GID sender, puts on the air for this message. */
    static byte[] payloadFrom(long sender, byte[] message) {
        UserDataStore.getInstance().registerUser("Them", sender);
        byte[] payload = EncryptionDataHandler.createPlaintextMessagePayload(GTDeviceType.MESH, message, FakeTaldera.MY_GID, -1).getPayload();
        UserDataStore.getInstance().registerUser("Me", FakeTaldera.MY_GID);
        return payload;
    }

    /** Mesh sends are spaced by real time; a test moves on as if the window had passed. */
    static void spaceOutMeshSends() {
        ReflectionHelpers.setStaticField(CommandRateLimiter.class, "lastSendTimeMs", 0L);
    }
}
