package com.taldera.sdk.connection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.taldera.sdk.FakeTaldera;
import com.taldera.sdk.TaldeRa;
import com.taldera.sdk.data.CommandMode;
import com.taldera.sdk.data.GTCommand;
import com.taldera.sdk.data.GTDeviceType;
import com.taldera.sdk.data.GTResponse;
import com.taldera.sdk.data.packets.GTPacketBuilder;
import com.taldera.sdk.utils.BroadcastUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BluetoothConnectionTest {

    private final List<GTConnectionState> states = new ArrayList<>();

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
        List<String> broadcasts = listenFor("gt-connection-established");

        radio.advertiseAndConnect();

        assertEquals(Arrays.asList(GTConnectionState.SCANNING, GTConnectionState.CONNECTING, GTConnectionState.CONNECTED), states);
        assertEquals(245, GTMtuRequestHandler.getMtuRate());
        assertEquals(1, broadcasts.size());
        assertEquals(radio.device.getAddress(), GTConnectionManager.getInstance().getConnectedTalderaAddress());

        // The app's disconnect closes the link and does not scan again.
        GTConnectionManager.getInstance().disconnect();
        FakeTaldera.await(() -> states.size() == 4);
        assertEquals(GTConnectionState.DISCONNECTED, states.get(3));
        assertTrue(shadowOf(radio.gatt).isClosed());
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals(4, states.size());
    }

    @Test
    public void commandPacketsGoToTheCharacteristicAndTheNotifiedReplyReachesTheListener() {
        FakeTaldera radio = startWithListener(true);
        radio.advertiseAndConnect();
        byte[] payload = new byte[600];
        Arrays.fill(payload, (byte) 0x10);
        radio.responder = body -> new byte[]{0x44, 7, 8, 9};
        List<GTResponse> responses = new ArrayList<>();
        GTCommand command = command("04", "44", payload, responses);

        FakeTaldera.enqueue(command);
        FakeTaldera.await(() -> !responses.isEmpty());

        assertTrue(command.packets.size() > 1);
        assertArrayEquals(payload, Arrays.copyOfRange(radio.commands.get(0), 2, 602));
        assertEquals(GTResponse.GTCommandResponseCode.POSITIVE, responses.get(0).getResponseCode());
        assertArrayEquals(new byte[]{7, 8, 9}, responses.get(0).getMessageData());
    }

    @Test
    public void remoteDisconnectReportsDisconnectedScansAgainAndHoldsCommandsUntilReconnected() {
        FakeTaldera radio = startWithListener(true);
        radio.advertiseAndConnect();
        List<String> lost = listenFor("gt-connection-lost");
        states.clear();
        radio.connectionLimit = 1;

        radio.dropLink();
        FakeTaldera.await(() -> states.contains(GTConnectionState.CONNECTING));
        List<GTResponse> responses = new ArrayList<>();
        FakeTaldera.enqueue(command("00", "40", null, responses));
        int written = radio.commands.size();
        radio.linkUp();
        FakeTaldera.await(() -> !responses.isEmpty());

        assertEquals(Arrays.asList(GTConnectionState.DISCONNECTED, GTConnectionState.SCANNING, GTConnectionState.CONNECTING,
                GTConnectionState.CONNECTED), states);
        assertEquals(1, lost.size());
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

        assertEquals(Arrays.asList(GTConnectionState.SCANNING, GTConnectionState.CONNECTING, GTConnectionState.DISCONNECTED,
                GTConnectionState.SCANNING, GTConnectionState.CONNECTING), states);
        assertFalse(GTConnectionManager.getInstance().isConnected());
    }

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
