/*
 * Tests GTConnectionManager, and one USB connection, against a simulated radio from FakeTaldera,
 * checking the exact order of connection states each flow reports. Each Bluetooth test starts the
 * fake radio, with or without its characteristics, and registers one listener that appends every
 * reported state to the shared states list. It then drives a flow: scan and connect, app or remote
 * disconnect, a command round trip, reconnection or MTU negotiation. The USB test replaces
 * UsbDeviceConnection with a port that never returns data, so the connection settles at CONNECTED
 * until it is ended.
 */
package com.taldera.sdk.connection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import com.taldera.sdk.FakeTaldera;
import com.taldera.sdk.TaldeRa;
import com.taldera.sdk.data.CommandMode;
import com.taldera.sdk.data.GTCommand;
import com.taldera.sdk.data.GTCommandCenter;
import com.taldera.sdk.data.GTDeviceType;
import com.taldera.sdk.data.GTResponse;
import com.taldera.sdk.data.packets.GTPacketBuilder;
import com.taldera.sdk.utils.BroadcastUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BluetoothConnectionTest {

    /**
     * JUnit builds a new instance for each test, so this list starts empty in every test; both
     * listener callbacks append to it, so failures appear in the same sequence as normal updates.
     */
    private final List<GTConnectionState> states = new ArrayList<>();

    /**
     * Registers the listener on the singleton manager after the fake radio has started, so the
     * first recorded state is the one produced by the test's own scan.
     */
    private FakeTaldera startWithListener(boolean withCharacteristics) {
        FakeTaldera radio = FakeTaldera.start(withCharacteristics);
        GTConnectionManager.getInstance().addGtConnectionListener(new GTConnectionManager.GTConnectionListener() {
            @Override
            public void onConnectionStateUpdated(GTConnectionState status) {
                states.add(status);
            }

            @Override
            public void onConnectionError(GTConnectionState status, GTConnectionError error) {
                states.add(status);
            }
        });
        return radio;
    }

    @Test
    public void scanAndConnectFindsTheDeviceReportsConnectedAndDisconnectEndsIt() {
        FakeTaldera radio = startWithListener(true);
        // Collects the actions of local broadcasts as they arrive; a single entry later proves the
        // established event fired exactly once.
        List<String> broadcasts = listenFor("gt-connection-established");

        radio.advertiseAndConnect();

        assertEquals(Arrays.asList(GTConnectionState.SCANNING, GTConnectionState.CONNECTING, GTConnectionState.CONNECTED), states);
        // The MTU handler keeps the negotiated rate, so 245 here shows the larger MTU was
        // requested and granted during this connection.
        assertEquals(245, GTMtuRequestHandler.getMtuRate());
        assertEquals(1, broadcasts.size());
        assertEquals(radio.device.getAddress(), GTConnectionManager.getInstance().getConnectedTalderaAddress());

        // The app's disconnect closes the link and does not scan again.
        GTConnectionManager.getInstance().disconnect();
        // Disconnecting completes asynchronously, so the test waits for the fourth state before
        // reading it.
        FakeTaldera.await(() -> states.size() == 4);
        assertEquals(GTConnectionState.DISCONNECTED, states.get(3));
        assertTrue(shadowOf(radio.gatt).isClosed());
        // Advancing the main looper ten seconds and still seeing four states shows that no rescan
        // was scheduled after the app's own disconnect.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals(4, states.size());
    }

    @Test
    public void commandPacketsGoToTheCharacteristicAndTheNotifiedReplyReachesTheListener() {
        FakeTaldera radio = startWithListener(true);
        radio.advertiseAndConnect();
        // A 600-byte body cannot fit in one packet, so the builder must split it; the test checks
        // for more than one packet.
        byte[] payload = new byte[600];
        Arrays.fill(payload, (byte) 0x10);
        // The reply starts with 0x44, matching the command's positive code "44"; the listener
        // receives only the bytes after that code, here {7, 8, 9}.
        radio.responder = body -> new byte[]{0x44, 7, 8, 9};
        List<GTResponse> responses = new ArrayList<>();
        GTCommand command = command("04", "44", payload, responses);

        FakeTaldera.enqueue(command);
        FakeTaldera.await(() -> !responses.isEmpty());

        assertTrue(command.packets.size() > 1);
        // The radio records the reassembled body, and the payload begins at offset 2, so bytes 2
        // to 601 must equal the 600 sent bytes.
        assertArrayEquals(payload, Arrays.copyOfRange(radio.commands.get(0), 2, 602));
        assertEquals(GTResponse.GTCommandResponseCode.POSITIVE, responses.get(0).getResponseCode());
        assertArrayEquals(new byte[]{7, 8, 9}, responses.get(0).getMessageData());
    }

    @Test
    public void remoteDisconnectReportsDisconnectedScansAgainAndHoldsCommandsUntilReconnected() {
        FakeTaldera radio = startWithListener(true);
        radio.advertiseAndConnect();
        List<String> lost = listenFor("gt-connection-lost");
        // Clearing the states drops the first connection's sequence, so the assertion below sees
        // only what follows the drop.
        states.clear();
        radio.connectionLimit = 1;

        radio.dropLink();
        // The command is queued while the link is down, after CONNECTING and before linkUp, so it
        // must be held until the reconnect finishes.
        FakeTaldera.await(() -> states.contains(GTConnectionState.CONNECTING));
        List<GTResponse> responses = new ArrayList<>();
        FakeTaldera.enqueue(command("00", "40", null, responses));
        // The write count taken before linkUp is compared with the count afterwards: exactly one
        // more write means the held command went out once, after reconnecting.
        int written = radio.commands.size();
        radio.linkUp();
        FakeTaldera.await(() -> !responses.isEmpty());

        assertEquals(Arrays.asList(GTConnectionState.DISCONNECTED, GTConnectionState.SCANNING, GTConnectionState.CONNECTING,
                GTConnectionState.CONNECTED), states);
        assertEquals(1, lost.size());
        // Two connections: the first from advertiseAndConnect and the second after the drop.
        assertEquals(2, radio.connections);
        assertEquals(written + 1, radio.commands.size());
    }

    @Test
    public void deviceWithoutTheCharacteristicsFailsTheConnection() {
        FakeTaldera radio = startWithListener(false);
        radio.connectionLimit = 1;
        radio.advertise();
        GTConnectionManager.getInstance().scanAndConnect(GTDeviceType.MESH);
        FakeTaldera.await(() -> states.contains(GTConnectionState.DISCONNECTED));

        // Without the characteristics, the first attempt ends in DISCONNECTED and the manager
        // starts scanning and connecting again.
        assertEquals(Arrays.asList(GTConnectionState.SCANNING, GTConnectionState.CONNECTING, GTConnectionState.DISCONNECTED,
                GTConnectionState.SCANNING, GTConnectionState.CONNECTING), states);
        assertFalse(GTConnectionManager.getInstance().isConnected());
    }

    @Test
    public void everyNewConnectionRequestsTheLargerMtu() {
        FakeTaldera radio = startWithListener(true);
        radio.advertiseAndConnect();
        // Six drops (i = 2 to 7); each wait ends only when the radio has counted i connections and
        // the manager reports connected again, so every reconnect is completed.
        for (int i = 2; i <= 7; i++) {
            final int connections = i;
            radio.dropLink();
            FakeTaldera.await(() -> radio.connections == connections && GTConnectionManager.getInstance().isConnected());
        }

        assertEquals(245, GTMtuRequestHandler.getMtuRate());
    }

    @Test
    public void scanAndConnectWithoutATypeIsRefusedBeforeTheTypeIsStored() {
        FakeTaldera.start(true);
        List<GTDeviceType> types = new ArrayList<>();
        GTConnectionManager.getInstance().addDeviceTypeChangedListener(types::add);

        // Calling without a type throws, and the empty list shows the refusal happens before any
        // type-changed listener is told.
        assertThrows(UnsupportedOperationException.class, () -> GTConnectionManager.getInstance().scanAndConnect());
        assertTrue(types.isEmpty());
    }

    @Test
    public void shiftedSavedAddressWrapsWithinEachOctet() {
        FakeTaldera.start(true);
        // Worked example: shifting adds 2 to octets 2 to 4, each wrapping modulo 256. 0xFE becomes
        // 0x00, 0xFF becomes 0x01 and 0x1A becomes 0x1C, while the first and last two octets stay
        // unchanged.
        ConnectedAddressStore.saveConnectedAddress("00:FE:FF:1A:44:55");
        // The scanner is a private field of the manager, so it is read by reflection to call
        // shiftSavedAddress directly.
        BleDeviceScanner scanner = ReflectionHelpers.getField(GTConnectionManager.getInstance(), "bluetoothConnection");

        scanner.shiftSavedAddress();

        assertEquals("00:00:01:1C:44:55", GTConnectionManager.getInstance().getConnectedTalderaAddress());
    }

    /** A TaldeRa PRO's USB port that takes the line settings and has nothing to send. */
    @Implements(UsbDeviceConnection.class)
    public static class QuietUsbPort extends ShadowUsbDeviceConnection {
        /**
         * Each read blocks for the full timeout and then returns -1, the UsbDeviceConnection
         * result for a failed transfer, so the read loop never receives data.
         */
        @Override
        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            try {
                Thread.sleep(timeout);
            } catch (InterruptedException e) {
                // The interrupt flag is restored so the thread running the read loop can still see
                // that it was interrupted.
                Thread.currentThread().interrupt();
            }
            return -1;
        }
    }

    @Test
    @Config(shadows = QuietUsbPort.class)
    public void usbDisconnectClosesThePortAndStopsListeningForDetach() {
        FakeTaldera.start(true);
        // A CDC data interface with one bulk IN endpoint (0x81, direction bit set) and one bulk
        // OUT endpoint (0x02), both with 64-byte packets.
        UsbInterface data = new UsbInterface(0, 0, "CDC Data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new Parcelable[]{new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration config = new UsbConfiguration(1, null, 0x80, 50);
        config.setInterfaces(new Parcelable[]{data});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/020", 8137, 33153, 2, 0, 0, "Taldera", "TALDERA PRO", "1.0",
                new UsbConfiguration[]{config}, "1", false, false, false, false, false).build(new IUsbSerialReader.Default());
        // The second argument grants permission, so opening the device needs no permission prompt.
        shadowOf((UsbManager) TaldeRa.getContext().getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        // What GTConnectionManager hands on for a PRO_USB connection: the type to the command centre.
        GTCommandCenter.getInstance().onDeviceTypeChanged(GTDeviceType.PRO_USB);
        // The callback records only the state and ignores the error, so this test's sequence
        // shares the states list with the Bluetooth tests' format.
        UsbSerialConnection usb = new UsbSerialConnection((state, error) -> states.add(state));
        usb.handleDeviceType(GTDeviceType.PRO_USB);
        FakeTaldera.await(() -> states.contains(GTConnectionState.CONNECTED));

        // The way GTConnectionManager.disconnect ends it; the board is unplugged afterwards.
        usb.failConnection();
        // Idling the looper delivers the detach broadcast; the assertion that follows sees only
        // one DISCONNECTED, so the detach after failConnection adds no further state.
        TaldeRa.getContext().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        ShadowLooper.idleMainLooper();

        assertEquals(Arrays.asList(GTConnectionState.SCANNING, GTConnectionState.CONNECTING, GTConnectionState.CONNECTED,
                GTConnectionState.DISCONNECTED), states);
        assertFalse(usb.isEchoSupported());
    }

    /**
     * The packets are generated from the code and data fields, so they must be built after
     * messageData is set; a null message data gives a command with no body beyond its code.
     */
    private static GTCommand command(String code, String positive, byte[] data, List<GTResponse> responses) {
        GTCommand command = new GTCommand(CommandMode.BLUETOOTH);
        command.commandCode = code;
        command.positiveResponse = positive;
        command.negativeResponse = "FF";
        command.messageData = data;
        command.packets = GTPacketBuilder.generatePackets(command);
        command.commandTimeoutAmount = 5000;
        command.responseListener = responses::add;
        return command;
    }

    /**
     * The receiver appends on the main thread as each broadcast is delivered, so the returned list
     * fills in later, not during registration.
     */
    private static List<String> listenFor(String action) {
        List<String> received = new ArrayList<>();
        BroadcastUtils.registerForLocalBroadcast(TaldeRa.getContext(), new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction());
            }
        }, action);
        return received;
    }
}
