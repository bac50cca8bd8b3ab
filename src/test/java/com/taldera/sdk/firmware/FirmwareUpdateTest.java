/*
 * Drives firmware updates against a fake radio. The first test queues the update through the
 * updater's own path, which the licence check refuses: the listener sees INITIALIZING, ABORT,
 * UPDATE_FAILED and INACTIVE, and no command reaches the radio. It then queues the same initiate,
 * write and finalize commands directly, checks their bytes, and requires every reply to be
 * positive. The second test checks which version pairs a mesh device refuses.
 */
package com.taldera.sdk.firmware;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.taldera.sdk.FakeTaldera;
import com.taldera.sdk.connection.GTConnectionManager;
import com.taldera.sdk.data.GTCommand;
import com.taldera.sdk.data.GTDeviceType;
import com.taldera.sdk.data.GTResponse;
import com.taldera.sdk.exceptions.GTFirmwareNrfException;
import com.taldera.sdk.utils.ByteUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {

    @Test
    public void firmwareGoesFromInitiateThroughTheChunksToFinalize() throws Exception {
        FakeTaldera radio = FakeTaldera.start(true);
        radio.advertiseAndConnect();
        byte[] firmware = new byte[600];
        // A fixed seed makes the 600-byte image the same on every run.
        new java.util.Random(1).nextBytes(firmware);
        GTFirmwareVersion version = new GTFirmwareVersion(1, 4, 2);

        // The updater queues its commands through the public path, which the licence refuses: it aborts.
        List<GTFirmwareUpdater.FirmwareUpdateState> states = new ArrayList<>();
        GTFirmwareUpdater updater = new GTFirmwareUpdater(new GTFirmwareVersion(1, 4, 1), new FirmwareFile(version, firmware),
                new GTFirmwareUpdater.GTFirmwareUpdaterListener() {
                    @Override
                    public void onFirmwareWritingStateUpdated(GTFirmwareUpdater.FirmwareUpdateState state) {
                        states.add(state);
                    }

                    @Override
                    public void onFirmwareWriteProgressUpdated(float percentComplete) {
                    }
                });
        // Counting the commands already sent lets the test prove that the refused update added
        // none, and later slice out only the directly queued ones.
        int written = radio.commands.size();
        updater.startFirmwareUpdate();
        FakeTaldera.await(() -> states.contains(GTFirmwareUpdater.FirmwareUpdateState.INACTIVE));
        assertEquals(Arrays.asList(GTFirmwareUpdater.FirmwareUpdateState.INITIALIZING, GTFirmwareUpdater.FirmwareUpdateState.ABORT,
                GTFirmwareUpdater.FirmwareUpdateState.UPDATE_FAILED, GTFirmwareUpdater.FirmwareUpdateState.INACTIVE), states);
        assertEquals(written, radio.commands.size());

        // Behind the licence check the same commands reach the device one after the other.
        List<GTResponse> replies = new ArrayList<>();
        // 600 bytes in 250-byte chunks gives 3 chunks of 250, 250 and 100 bytes, so there are 5
        // commands in all once initiate and finalize are added.
        byte[][] chunks = ByteUtils.splitDataIntoChunks(firmware, 250);
        List<GTCommand> commands = new ArrayList<>();
        commands.add(FirmwareCommands.createInitiateCommand(chunks.length, firmware.length));
        for (byte[] chunk : chunks) {
            commands.add(FirmwareCommands.createWriteCommand(chunk));
        }
        commands.add(FirmwareCommands.createFinalizeCommand(version));
        for (GTCommand command : commands) {
            // The listener is set before enqueueing so that no reply is missed, and the await
            // below waits until all 5 commands have answered.
            command.responseListener = replies::add;
            FakeTaldera.enqueue(command);
        }
        FakeTaldera.await(() -> replies.size() == commands.size());

        List<byte[]> received = radio.commands.subList(written, radio.commands.size());
        assertEquals(0x08, received.get(0)[0]);
        // ByteBuffer is big-endian by default, so bytes 2 to 9 must hold the chunk count 3 and
        // then the size 600 as two 4-byte ints.
        assertArrayEquals(ByteBuffer.allocate(8).putInt(3).putInt(600).array(), Arrays.copyOfRange(received.get(0), 2, 10));
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        for (byte[] body : received.subList(1, 4)) {
            assertEquals(0x09, body[0]);
            // Each write body's data starts at byte 2, and joining the three bodies in order must
            // rebuild the image exactly.
            image.write(body, 2, body.length - 2);
        }
        assertArrayEquals(firmware, image.toByteArray());
        // Byte 1 is copied from the sent body, so only the other bytes are pinned; the final 4 and
        // 2 are the minor and patch parts of 1.4.2.
        assertArrayEquals(new byte[]{0x0A, received.get(4)[1], (byte) 0xFF, 4, 2}, received.get(4));
        for (GTResponse reply : replies) {
            assertEquals(GTResponse.GTCommandResponseCode.POSITIVE, reply.getResponseCode());
        }
    }

    @Test
    public void meshUpdateAcrossTheNrfBoundaryIsRefusedWhateverTheBuildNumber() throws Exception {
        FakeTaldera.start(true);
        GTConnectionManager.getInstance().scanAndConnect(GTDeviceType.MESH);
        byte[] firmware = new byte[600];

        // 1.0.150 comes before 1.1.1: a device on it may not take 1.4.2, and one on 1.0.5 may take it.
        assertThrows(GTFirmwareNrfException.class, () -> new GTFirmwareUpdater(new GTFirmwareVersion(1, 0, 150),
                new FirmwareFile(new GTFirmwareVersion(1, 4, 2), firmware), null));
        new GTFirmwareUpdater(new GTFirmwareVersion(1, 0, 5), new FirmwareFile(new GTFirmwareVersion(1, 0, 150), firmware), null);
    }
}
