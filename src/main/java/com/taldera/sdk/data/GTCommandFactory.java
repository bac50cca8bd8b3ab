/*
 * Builds the command objects the SDK queues for the radio device. Each factory method fills a
 * GTCommand, or a MeshCommand for sends, with a two-character hex command code, the positive and
 * negative reply codes it expects, a log text and name, an optional payload in messageData or
 * rawData, listeners and a queue priority. Each method calls
 * GTPacketBuilder.generatePackets(command) after the code and payload fields are set, and
 * createStoreEmergencyMessageCommand calls it again after replacing the codes. Shared state comes
 * from singletons (UserDataStore, GroupMembershipTable, PublicKeyManager, GroupSecretManager,
 * HopCache), which are read at build time. For sends, the payload, encryption and hop count are
 * chosen from the destination's GID type and the device type.
 */
package com.taldera.sdk.data;

import android.content.Context;
import android.location.Location;

import com.taldera.sdk.TaldeRa;
import com.taldera.sdk.data.encryption.EncryptionDataHandler;
import com.taldera.sdk.data.encryption.EncryptionInfo;
import com.taldera.sdk.data.encryption.GroupSecretManager;
import com.taldera.sdk.data.encryption.PublicKeyEntry;
import com.taldera.sdk.data.encryption.PublicKeyHasher;
import com.taldera.sdk.data.encryption.PublicKeyManager;
import com.taldera.sdk.data.frequencies.GTFrequencyChannel;
import com.taldera.sdk.data.frequencies.GTFrequencyValidator;
import com.taldera.sdk.data.groups.GroupMembershipTable;
import com.taldera.sdk.data.messages.GTLocationMessageData;
import com.taldera.sdk.data.messages.GTMeshPublicKeyRequestMessageData;
import com.taldera.sdk.data.messages.GTTextAndLocationMessageData;
import com.taldera.sdk.data.messages.GTTextOnlyMessageData;
import com.taldera.sdk.data.packets.GTPacketBuilder;
import com.taldera.sdk.data.user.User;
import com.taldera.sdk.data.user.UserDataStore;
import com.taldera.sdk.exceptions.GTDataMissingException;
import com.taldera.sdk.exceptions.GTInvalidFrequencyChannelException;
import com.taldera.sdk.logs.Logger;
import com.taldera.sdk.utils.BroadcastUtils;
import com.taldera.sdk.utils.ByteUtils;
import com.taldera.sdk.utils.EndianUtils;
import com.taldera.sdk.utils.HopCache;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The reply codes follow one rule in every method: positive is the command code plus 0x40, and
 * negative is the command code plus 0xC0. For example, 0x1B gives 0x5B and 0xDB, and 0x2C gives
 * 0x6C and 0xEC. Keep this rule when adding a command.
 */
final class GTCommandFactory {
    /**
     * Device type chosen at construction. It selects the one-to-one encryption branch and the
     * hop-count overrides in buildSendMessageCommand, and it is passed to MeshCommand and
     * MessageParser.
     */
    private final GTDeviceType deviceType;
    /**
     * Passed to every command this factory creates, together with timeoutProvider.
     */
    private final CommandMode commandMode;
    /**
     * Passed to every command, and also queried directly for the MTU-test and send-message
     * timeouts.
     */
    private final CommandIdentity timeoutProvider;

    /**
     * Location name used by buildEmergencyPayload when there is no current user.
     */
    private final String emergencyLocationLabel = "Last Emergency Location";
    /**
     * Appended to the user's name to label the last known location in emergency payloads.
     */
    private final String emergencyLocationSuffix = "'s Last Emergency Location";
    /**
     * These are used as queue priorities. Other commands name theirs from QueuePriority.
     */
    private final int defaultPriority = QueuePriority.HIGH;
    /**
     * Used only by the basic and detailed debug-info commands.
     */
    private final int debugInfoPriority = QueuePriority.LOW;

    GTCommandFactory(GTDeviceType deviceType, CommandMode commandMode, CommandIdentity timeoutProvider) {
        this.deviceType = deviceType;
        this.commandMode = commandMode;
        this.timeoutProvider = timeoutProvider;
    }

    /**
     * Shared starting point for every plain GTCommand. Send commands construct a MeshCommand with
     * the same mode and timeout provider instead.
     */
    private GTCommand newCommand() {
        return new GTCommand(this.commandMode, this.timeoutProvider);
    }

    /**
     * Packs two values as one byte each, using integerToBigEndianBytes(value, 1), into a TLV of
     * type 38. For example, mask id 3 and rate id 5 give the value bytes {03, 05}.
     * createGetBitrateCommand asks for this same type 38 inside TLV 40.
     */
    private byte[] encodeIntPairTlv(int primary, int secondary) {
        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.put(EndianUtils.integerToBigEndianBytes(primary, 1));
        buffer.put(EndianUtils.integerToBigEndianBytes(secondary, 1));
        return new TLVSection(38, buffer.array()).toBytes();
    }

    /**
     * Raw 7-byte payload, not wrapped in a TLV: one mode byte, a 2-byte packet count, then a
     * 4-byte timeout. The allocation assumes the helpers return exactly 2 and 4 bytes; longer
     * arrays would make ByteBuffer throw BufferOverflowException.
     */
    private byte[] encodeBerTestData(BerMode mode, short numPackets, int timeoutInSeconds) {
        ByteBuffer buffer = ByteBuffer.allocate(7);
        int value = 0;
        // TX maps to 1 and RX maps to 2. Any other mode leaves the byte at 0.
        switch (mode) {
            case TX:
                value = 1;
                break;
            case RX:
                value = 2;
                break;
            default:
                break;
        }
        buffer.put((byte) value);
        buffer.put(EndianUtils.shortToBigEndianBytes(numPackets));
        buffer.put(EndianUtils.integerToBigEndianBytes(timeoutInSeconds));
        return buffer.array();
    }

    /**
     * Six flag bytes, each 1 or 0, in a fixed order under TLV type 46. The receiver reads the
     * flags by position, so the order of these puts is part of the format.
     */
    private byte[] encodeNetworkMode(NetworkMode mode) {
        ByteBuffer buffer = ByteBuffer.allocate(6);
        buffer.put((byte) (mode.isMeshing ? 1 : 0));
        buffer.put((byte) (mode.isTransmitting ? 1 : 0));
        buffer.put((byte) (mode.isFloodingShout ? 1 : 0));
        buffer.put((byte) (mode.isFloodingGroup ? 1 : 0));
        buffer.put((byte) (mode.isFloodingPrivate ? 1 : 0));
        buffer.put((byte) (mode.isFloodingEmergency ? 1 : 0));
        return new TLVSection(46, buffer.array()).toBytes();
    }

    /**
     * The operation mode's numeric value as a single byte under TLV type 53.
     */
    private byte[] encodeOperationMode(OperationMode mode) {
        return new TLVSection(53, EndianUtils.integerToBigEndianBytes(mode.getMode(), 1)).toBytes();
    }

    /**
     * Wire values come from enum order. The band is its ordinal plus 1, so the first band is sent
     * as 1, while the width is its raw ordinal, so the first width is 0. Reordering or inserting
     * constants in either enum changes what is sent.
     */
    private byte[] encodeScanBandWidth(RssiScanResult.ScanBand band, RssiScanResult.ScanWidth width) {
        int bandType = band.ordinal() + 1;
        int widthType = width.ordinal();
        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.put(EndianUtils.integerToBigEndianBytes(bandType, 1));
        buffer.put(EndianUtils.integerToBigEndianBytes(widthType, 1));
        return new TLVSection(47, buffer.array()).toBytes();
    }

    /**
     * Encodes one channel as 5 bytes, not TLV-wrapped: the frequency in Hz as a big-endian int,
     * then a flags byte. Bit 7 marks a control channel and bit 0 marks mesh. A control channel
     * that allows mesh gets 0x81, and a mesh-only channel gets 0x01.
     */
    private byte[] encodeFrequencyChannel(GTFrequencyChannel channel) {
        ByteBuffer channelNumberBuffer = ByteBuffer.allocate(5);
        channelNumberBuffer.order(ByteOrder.BIG_ENDIAN);
        channelNumberBuffer.putInt(channel.getFrequencyHz());
        byte flags = 0;
        if (channel.isControlChannel()) {
            flags = (byte) (0 | (1 << 7));
        }
        if (channel.allowsMesh()) {
            flags = (byte) (flags | 1);
        }
        channelNumberBuffer.put(flags);

        return channelNumberBuffer.array();
    }

    /**
     * Builds a text message, with the last location attached when one is usable. Without a current
     * user it keeps the generic label and sends text only. The result is null if serialization
     * throws, and createStoreDateTimeCommand then leaves out TLV 10.
     */
    private byte[] buildEmergencyPayload(String message) {
        User user = UserDataStore.getInstance().getCurrentUser();

        Location location = null;
        long timeMillis = 0;
        double lat = 0;
        double lng = 0;
        String locationName = emergencyLocationLabel;
        boolean locationValid = false;

        if (user != null) {
            location = user.getLastLocation();
            locationName = user.getName() + emergencyLocationSuffix;
            if (location != null) {
                lat = location.getLatitude();
                lng = location.getLongitude();
                timeMillis = location.getTime();
                // A latitude or longitude of exactly 0 counts as having no fix, so a point on the
                // equator or the prime meridian is sent as text only.
                locationValid = lat != 0 && lng != 0;
            }
        }

        byte[] emergencyPayload = null;
        try {
            if (locationValid) {
                // Integer division drops the milliseconds. For example, 5500 ms gives 5 s. The
                // cast to int keeps only the low 32 bits of the quotient.
                int locationSecondsSinceTimestamp = (int) (timeMillis / 1000);
                GTLocationMessageData locationMessage = new GTLocationMessageData(3, lat, lng, locationSecondsSinceTimestamp, locationName);
                emergencyPayload = (new GTTextAndLocationMessageData(message, locationMessage)).serializeToBytes();
            } else {
                emergencyPayload = (new GTTextOnlyMessageData(message)).serializeToBytes();
            }
        } catch (Exception e) {
            Logger.w(e);
        }

        return emergencyPayload;
    }

    /**
     * Produces two TLVs back to back. Type 27 holds each frequency as a 4-byte big-endian int, and
     * type 28 holds the one-byte index of the control channel. An empty list gives an empty type
     * 27 and index 0.
     */
    private byte[] encodeFrequencyTlvs(List<GTFrequencyChannel> frequencyChannels) {
        ByteBuffer frequencyBuffer = ByteBuffer.allocate(frequencyChannels.size() * 4);
        frequencyBuffer.order(ByteOrder.BIG_ENDIAN);
        int controlIndex = 0;

        for (int index = 0; index < frequencyChannels.size(); index++) {
            GTFrequencyChannel channel = frequencyChannels.get(index);
            frequencyBuffer.putInt(channel.getFrequencyHz());

            // A later control channel overwrites an earlier one, so the index points at the last
            // control channel in the list, or stays 0 when there is none.
            if (channel.isControlChannel()) {
                controlIndex = index;
            }
        }

        byte[] frequencyBytes = new TLVSection(27, frequencyBuffer.array()).toBytes();
        byte[] controlIndexBytes = new TLVSection(28, EndianUtils.integerToBigEndianBytes(controlIndex, 1)).toBytes();

        ByteBuffer allTlvsBuffer = ByteBuffer.allocate(frequencyBytes.length + controlIndexBytes.length);
        allTlvsBuffer.put(frequencyBytes);
        allTlvsBuffer.put(controlIndexBytes);

        return allTlvsBuffer.array();
    }

    /**
     * Concatenates the 5-byte channel encodings in list order and wraps them in TLV type 37. The
     * list order is the sorted order set by createSetProFrequenciesCommand.
     */
    private byte[] encodeFrequencyChannels(List<GTFrequencyChannel> frequencyChannels) {
        ByteBuffer frequencyChannelsBuffer = ByteBuffer.allocate(frequencyChannels.size() * 5);
        for (GTFrequencyChannel channel : frequencyChannels) {
            byte[] channelBytes = encodeFrequencyChannel(channel);
            frequencyChannelsBuffer.put(channelBytes);
        }

        return new TLVSection(37, frequencyChannelsBuffer.array()).toBytes();
    }

    /**
     * No payload and no listeners. Only the codes, the labels and the default priority are set.
     */
    GTCommand createResetCommand() {
        GTCommand command = newCommand();

        command.commandCode = "0B";
        command.positiveResponse = "4B";
        command.negativeResponse = "CB";

        command.log = "RESETTING TALDERA";
        command.name = "RESETTING TALDERA";

        command.packets = GTPacketBuilder.generatePackets(command);
        command.queuePriority = defaultPriority;

        return command;
    }

    /**
     * Payload is mtu zero bytes sent as rawData under code 04, the same code as the system info
     * command. An mtu of 0 sends an empty payload, and a negative mtu makes ByteBuffer.allocate
     * throw IllegalArgumentException.
     */
    GTCommand createMtuTestCommand(int mtu, GTCommand.GTCommandResponseListener responseListener, GTErrorListener errorListener) {
        GTCommand command = newCommand();

        ByteBuffer buffer = ByteBuffer.allocate(mtu);
        for (int i = 0; i < mtu; i++) {
            buffer.put((byte) (0 & 0xFF));
        }
        command.rawData = buffer.array();
        command.commandCode = "04";
        command.positiveResponse = "44";
        command.negativeResponse = "C4";
        command.log = "SYS INFO MTU TEST";
        command.name = "SYS INFO MTU TEST";
        command.packets = GTPacketBuilder.generatePackets(command);
        command.responseListener = responseListener;
        command.errorListener = errorListener;
        command.queuePriority = defaultPriority;
        command.commandTimeoutAmount = timeoutProvider.getMtuTestTimeout();

        return command;
    }

    /**
     * The reply is handed to MessageParser along with the context, device type, writer and
     * callback; the trailing argument is false. The error wrapper calls the passed errorListener
     * on every error, so that listener must not be null.
     */
    GTCommand createGetMessageCommand(final Context context, final CommandWriter writer, final CommandCallback callback, final GTErrorListener errorListener) {
        GTCommand command = newCommand();

        command.commandCode = "06";
        command.positiveResponse = "46";
        command.negativeResponse = "C6";
        command.log = "SENDING GET MESSAGE";
        command.name = "GET MESSAGE";
        command.packets = GTPacketBuilder.generatePackets(command);

        command.queuePriority = QueuePriority.MEDIUM;
        command.responseListener = new GTCommand.GTCommandResponseListener() {
            @Override
            public void onResponse(GTResponse response) {
                MessageParser.parseMessageResponse(context, deviceType, response, writer, callback, false);
            }
        };

        command.errorListener = new GTErrorListener() {
            @Override
            public void onError(GTError error) {
                // For error code -111 the callback hears about the failed fetch first, and only if
                // a callback was given. The error is forwarded in every case.
                if (error.getCode() == -111 && callback != null) {
                    callback.onGetMessageFailed();
                }
                errorListener.onError(error);
            }
        };

        return command;
    }

    GTCommand createBerTestCommand(BerMode mode, short numPackets, int timeoutInSeconds, GTCommand.GTCommandResponseListener responseListener, GTErrorListener errorListener) {
        GTCommand command = newCommand();

        byte[] berTestData = encodeBerTestData(mode, numPackets, timeoutInSeconds);
        // The BER settings go out as the raw 7-byte block, not as a TLV.
        command.messageData = berTestData;
        command.commandCode = "2B";
        command.positiveResponse = "6B";
        command.negativeResponse = "EB";
        command.log = "BER TEST";
        command.name = "BER TEST";
        command.packets = GTPacketBuilder.generatePackets(command);
        command.responseListener = responseListener;
        command.errorListener = errorListener;
        command.queuePriority = defaultPriority;

        return command;
    }

    GTCommand createSetBitrateCommand(DataRateMask mask, DataRate rate, GTCommand.GTCommandResponseListener responseListener, GTErrorListener errorListener) {
        GTCommand command = newCommand();

        // Code 1B is shared by the set commands in this factory. The TLV type in the payload
        // selects what is set: 38 bitrate, 29 power, 39 LED, 46 network mode, 53 operation mode,
        // 37 and 27/28 frequencies, 52 beacon, 59 upgrade status.
        command.messageData = encodeIntPairTlv(mask.getId(), rate.getId());

        command.commandCode = "1B";
        command.positiveResponse = "5B";
        command.negativeResponse = "DB";

        command.log = "SETTING BITRATE";
        command.name = "SETTING BITRATE";

        command.packets = GTPacketBuilder.generatePackets(command);

        command.responseListener = responseListener;
        command.errorListener = errorListener;

        // Numerically one above defaultPriority. The two set-frequencies commands use the same
        // value.
        command.queuePriority = defaultPriority + 1;

        return command;
    }

    GTCommand createEchoCommand(GTCommand.GTCommandResponseListener responseListener, GTErrorListener errorListener) {
        GTCommand command = newCommand();

        // The payload is the current user's destination bytes. With no user, nine zero bytes are
        // sent instead.
        User user = UserDataStore.getInstance().getCurrentUser();

        if (user == null) {
            command.rawData = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
        } else {
            Destination destination = Destination.forGid(user.getGID());
            command.rawData = destination.toBytes();
        }

        command.commandCode = "00";
        command.positiveResponse = "40";
        command.negativeResponse = "C0";
        command.log = "ECHO COMMAND";
        command.name = "ECHO COMMAND";
        command.packets = GTPacketBuilder.generatePackets(command);
        command.responseListener = responseListener;
        command.errorListener = errorListener;
        command.queuePriority = defaultPriority;

        return command;
    }

    GTCommand createSetPowerLevelCommand(GTCommand.GTCommandResponseListener responseListener, GTErrorListener errorListener, int level) {
        GTCommand command = newCommand();

        // The level goes out as one byte under TLV type 29.
        command.messageData = new TLVSection(29, EndianUtils.integerToBigEndianBytes(level, 1)).toBytes();
        command.commandCode = "1B";
        command.positiveResponse = "5B";
        command.negativeResponse = "DB";
        command.log = "SET POWER LEVEL";
        command.name = "SET POWER LEVEL";
        command.packets = GTPacketBuilder.generatePackets(command);
        command.responseListener = responseListener;
        command.errorListener = errorListener;
        command.queuePriority = defaultPriority;

        return command;
    }

    GTCommand createSetLedActiveCommand(GTCommand.GTCommandResponseListener responseListener, GTErrorListener errorListener, boolean active) {
        GTCommand command = newCommand();

        // A boolean under TLV type 39, encoded by boolToBigEndian.
        command.messageData = new TLVSection(39, EndianUtils.boolToBigEndian(active)).toBytes();
        command.commandCode = "1B";
        command.positiveResponse = "5B";
        command.negativeResponse = "DB";
        command.log = "SET LED ACTIVE";
        command.name = "SET LED ACTIVE";
        command.packets = GTPacketBuilder.generatePackets(command);
        command.responseListener = responseListener;
        command.errorListener = errorListener;
        command.queuePriority = defaultPriority;

        return command;
    }

    GTCommand createSetNetworkModeCommand(NetworkMode networkMode, GTCommand.GTCommandResponseListener responseListener, GTErrorListener errorListener) {
        GTCommand command = newCommand();

        // The six network flags are encoded under TLV type 46.
        command.messageData = encodeNetworkMode(networkMode);
        command.commandCode = "1B";
        command.positiveResponse = "5B";
        command.negativeResponse = "DB";
        command.log = "SETTING NETWORK MODE";
        command.name = "SET NETWORK MODE";

        command.packets = GTPacketBuilder.generatePackets(command);

        command.responseListener = responseListener;
        command.errorListener = errorListener;

        command.queuePriority = defaultPriority;

        return command;
    }

    GTCommand createSetOperationModeCommand(OperationMode operationMode, GTCommand.GTCommandResponseListener responseListener, GTErrorListener errorListener) {
        GTCommand command = newCommand();

        // The mode is encoded as one byte under TLV type 53.
        command.messageData = encodeOperationMode(operationMode);
        command.commandCode = "1B";
        command.positiveResponse = "5B";
        command.negativeResponse = "DB";
        command.log = "SETTING OPERATION MODE";
        command.name = "SET OPERATION MODE";

        command.packets = GTPacketBuilder.generatePackets(command);

        command.responseListener = responseListener;
        command.errorListener = errorListener;

        command.queuePriority = defaultPriority;

        return command;
    }

    GTCommand createSetGeoRegionCommand(Place place) {
        GTCommand command = newCommand();

        // The Place ordinal goes out as one byte under TLV type 31, so the order of Place
        // constants is part of the format. No listeners are attached.
        command.messageData = new TLVSection(31, EndianUtils.integerToBigEndianBytes(place.ordinal(), 1)).toBytes();

        command.commandCode = "21";
        command.positiveResponse = "61";
        command.negativeResponse = "E1";

        command.log = "SET GEO REGION COMMAND";
        command.name = "SET GEO REGION COMMAND";

        command.packets = GTPacketBuilder.generatePackets(command);

        command.queuePriority = defaultPriority;

        return command;
    }

    GTCommand createScanRssiCommand(RssiScanResult.ScanBand band, RssiScanResult.ScanWidth width, GTCommand.GTCommandResponseListener responseListener, GTErrorListener errorListener) {
        GTCommand command = newCommand();

        command.commandCode = "2A";
        command.positiveResponse = "6A";
        command.negativeResponse = "EA";
        // Band and width are encoded under TLV type 47.
        command.messageData = encodeScanBandWidth(band, width);
        command.log = "SCAN CHANNEL RSSI";
        command.name = "SCAN CHANNEL RSSI";
        command.packets = GTPacketBuilder.generatePackets(command);
        command.responseListener = responseListener;
        command.errorListener = errorListener;

        // Runs at MEDIUM priority, not the default.
        command.queuePriority = QueuePriority.MEDIUM;

        return command;
    }

    GTCommand createSetGidCommand(Destination destination, GTCommand.GTCommandResponseListener responseListener, GTErrorListener errorListener) {
        GTCommand command = newCommand();

        // By default one zero byte is appended after the GID. When group acks are on for this GID
        // and a user exists, the appended bytes are the encoded member id with a second argument
        // of 0. buildSendMessageCommand passes 1 there instead.
        byte[] hopData = new byte[]{0};

        if (GroupMembershipTable.getInstance().isGroupAckEnabled(destination.gid)) {
            User user = UserDataStore.getInstance().getCurrentUser();
            if (user != null) {
                hopData = HopCountEncoder.encodeHopCount(GroupMembershipTable.getInstance().getMemberId(user.getGID(), destination.gid), 0);
            }
        }

        command.rawData = destination.toBytesWithMemberData(hopData);
        command.commandCode = "01";
        command.positiveResponse = "41";
        command.negativeResponse = "C1";
        command.log = String.format(Locale.US, "SENDING SET GID: %d", destination.gid);
        command.name = "SET GID";
        command.packets = GTPacketBuilder.generatePackets(command);
        command.responseListener = responseListener;
        command.errorListener = errorListener;
        command.queuePriority = defaultPriority;

        return command;
    }

    GTCommand createDeleteGidCommand(Destination destination, GTErrorListener errorListener) {
        GTCommand command = newCommand();

        // Only the destination bytes, without member data. No response listener is set; sendFlag
        // is set as it is for sends.
        command.rawData = destination.toBytes();
        command.commandCode = "0D";
        command.positiveResponse = "4D";
        command.negativeResponse = "CD";
        command.log = "DELETE GID " + destination.gid;
        command.name = "DELETE GID";
        command.packets = GTPacketBuilder.generatePackets(command);
        command.errorListener = errorListener;
        command.sendFlag = true;
        command.queuePriority = defaultPriority;

        return command;
    }

    GTCommand createStoreDateTimeCommand(String message, GTCommand.GTCommandResponseListener responseListener, GTErrorListener errorListener) {
        // The single Date feeds both TLV 8 and TLV 9, so the text and the seconds describe the
        // same instant. The text uses the device's default time zone, while the seconds count from
        // the epoch.
        Date date = new Date();
        // Hyphens also separate the time fields, so 14:05:09 is written as 14-05-09.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.US);
        String dateString = formatter.format(date);
        long millis = date.getTime();
        int secondsSinceTimestamp = (int) (millis / 1000);
        byte[] emergencyPayload = buildEmergencyPayload(message);

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {
            // TLV 8 holds the formatted date, encoded with getBytes() in the platform default
            // charset. TLV 9 holds the seconds as 4 bytes, truncated to int.
            output.write(TLVSection.createDataFromTLV(8, dateString.getBytes()));
            output.write(TLVSection.createDataFromTLV(9, EndianUtils.integerToBigEndianBytes(secondsSinceTimestamp)));
            if (emergencyPayload != null) {
                output.write(TLVSection.createDataFromTLV(10, emergencyPayload));
            }
        } catch (Exception e) {
            Logger.w(e);
        }

        GTCommand command = newCommand();

        command.messageData = output.toByteArray();

        command.commandCode = "16";
        command.positiveResponse = "56";
        command.negativeResponse = "D6";
        command.log = "STORE DATE TIME";
        command.name = "STORE DATE TIME";

        command.packets = GTPacketBuilder.generatePackets(command);
        command.responseListener = responseListener;
        command.errorListener = errorListener;

        // VERY_LOW priority, the same as the keep-alive query.
        command.queuePriority = QueuePriority.VERY_LOW;

        return command;
    }

    GTCommand createSetProFrequenciesCommand(List<GTFrequencyChannel> frequencyChannelList, DataRateMask dataRateMask, GTCommand.GTCommandResponseListener responseListener, GTErrorListener errorListener)
            throws GTInvalidFrequencyChannelException {
        // The command works on the list returned by createDeepClone, sorted by
        // sortFrequencyChannels. It is validated for the given data-rate mask before any command
        // exists.
        frequencyChannelList = GTFrequencyChannel.createDeepClone(frequencyChannelList);
        frequencyChannelList = GTFrequencyChannel.sortFrequencyChannels(frequencyChannelList);

        GTInvalidFrequencyChannelException invalidProException = GTFrequencyValidator.isValidFrequencySelectionForPro(frequencyChannelList, dataRateMask);
        // The validator returns an exception object, or null when the selection is valid. A
        // non-null result is thrown, so invalid input never produces a command.
        if (invalidProException != null) {
            throw invalidProException;
        }

        GTCommand command = newCommand();
        command.messageData = encodeFrequencyChannels(frequencyChannelList);

        command.commandCode = "1B";
        command.positiveResponse = "5B";
        command.negativeResponse = "DB";

        command.log = "SETTING PRO FREQUENCIES";
        command.name = "SET PRO FREQUENCIES";

        command.packets = GTPacketBuilder.generatePackets(command);

        command.responseListener = responseListener;
        command.errorListener = errorListener;

        command.queuePriority = defaultPriority + 1;

        return command;
    }

    GTCommand createSetFrequenciesCommand(List<GTFrequencyChannel> frequencyChannelList, GTCommand.GTCommandResponseListener responseListener, GTErrorListener errorListener)
            throws GTInvalidFrequencyChannelException {
        frequencyChannelList = GTFrequencyChannel.createDeepClone(frequencyChannelList);
        // Validated with the mesh rules instead of the pro rules, and the list is not sorted.
        GTInvalidFrequencyChannelException invalidMeshException = GTFrequencyValidator.isValidFrequencySelectionForMesh(frequencyChannelList);
        if (invalidMeshException != null) {
            throw invalidMeshException;
        }

        GTFrequencyChannel controlChannel = null;
        // Moves the first control channel found to the end of the list. This needs a mutable list
        // from createDeepClone. With one control channel, encodeFrequencyTlvs then reports index
        // size-1. For example, three channels with the control channel first become index 2.
        for (GTFrequencyChannel channel : frequencyChannelList) {
            if (channel.isControlChannel()) {
                controlChannel = channel;
                break;
            }
        }

        if (controlChannel != null) {
            frequencyChannelList.remove(controlChannel);
            frequencyChannelList.add(controlChannel);
        }

        GTCommand command = newCommand();
        command.messageData = encodeFrequencyTlvs(frequencyChannelList);

        command.commandCode = "1B";
        command.positiveResponse = "5B";
        command.negativeResponse = "DB";

        command.log = "SETTING FREQUENCIES";
        command.name = "SET FREQUENCIES";

        command.packets = GTPacketBuilder.generatePackets(command);

        command.responseListener = responseListener;
        command.errorListener = errorListener;

        command.queuePriority = defaultPriority + 1;

        return command;
    }

    GTCommand createEmergencyBeaconCommand(boolean active, GTCommand.GTCommandResponseListener responseListener, GTErrorListener errorListener) {
        GTCommand command = newCommand();

        // The boolean goes under TLV type 11. createGetBeaconStatusCommand asks for this type.
        command.messageData = (new TLVSection(11, active)).toBytes();

        command.commandCode = "1C";
        command.positiveResponse = "5C";
        command.negativeResponse = "DC";

        command.log = "START/STOP EMERGENCY BEACON";
        command.name = "START/STOP EMERGENCY BEACON";

        command.packets = GTPacketBuilder.generatePackets(command);

        command.responseListener = responseListener;
        command.errorListener = errorListener;

        command.queuePriority = defaultPriority;

        return command;
    }

    MeshCommand createSendMessageCommand(byte[] message, Destination destination, GTSendCommandResponseListener responseListener, GTErrorListener errorListener, boolean encryptMessage) {
        // Uses the minimum cached hop count, multi-hop, resend id -1 and no ack. For group and
        // special GIDs on non-V1 devices the hop count is overridden later.
        return buildSendMessageCommand(
                message,
                destination,
                responseListener,
                errorListener,
                encryptMessage,
                HopCache.getMinHopCount(),
                false,
                -1,
                false
        );
    }

    MeshCommand buildSendMessageCommand(byte[] message, Destination destination, GTSendCommandResponseListener responseListener, GTErrorListener errorListener, boolean encryptMessage, int hopCount, boolean singleHop, int resendId, boolean ackRequested) {
        // MeshCommand's first flag carries the encrypt flag and its second the ack request (sent as TLV 54): the
        // resends (CommandResendHelper, PendingCommandQueue, ResponseHandler) read them back that way.
        MeshCommand command = new MeshCommand(this.commandMode, this.timeoutProvider, this.deviceType, message, destination, responseListener, errorListener, encryptMessage, ackRequested);
        Logger.v("BUILDING SEND MESSAGE COMMAND");

        // Same member-data rule as createSetGidCommand, but encodeHopCount gets 1 instead of 0.
        byte[] hopData = new byte[]{0};

        if (GroupMembershipTable.getInstance().isGroupAckEnabled(destination.gid)) {
            User user = UserDataStore.getInstance().getCurrentUser();
            if (user != null) {
                hopData = HopCountEncoder.encodeHopCount(GroupMembershipTable.getInstance().getMemberId(user.getGID(), destination.gid), 1);
            }
        }

        byte[] encodedGid = destination.toBytesWithMemberData(hopData);

        // TLV 6 carries the encoded GID in the header, separately from the payload.
        command.messageHeaderData = TLVSection.createDataFromTLV(6, encodedGid);

        EncryptionInfo encryptionInfo;
        // sendPlaintext forces the plaintext builder whatever shouldEncrypt says. shouldEncrypt
        // starts as the caller's flag and may be changed by each GID-type branch below.
        boolean sendPlaintext = false;
        byte[] payload = message;
        PublicKeyEntry receiverPublicKeyEntry = null;
        byte[] groupSecret = null;
        boolean shouldEncrypt = encryptMessage;

        // One-to-one GIDs get a key hash in TLV 4. When encryption was not asked for, the skip
        // hash and the plaintext message are used.
        if (destination.gidType == GTGIDType.ONE_TO_ONE_GID) {
            byte[] keyHash;
            if (shouldEncrypt) {
                receiverPublicKeyEntry = PublicKeyManager.getInstance().getPublicKeyEntry(destination.gid);
                keyHash = PublicKeyHasher.hashPublicKey(destination.gid, receiverPublicKeyEntry);
                // V1 devices encrypt whenever the receiver's key is known. The empty hash is used
                // when that receiver lacks our key.
                if (this.deviceType == GTDeviceType.V1) {
                    if (receiverPublicKeyEntry == null) {
                        // Without the receiver's public key a fixed payload is sent unencrypted instead of the message
                        payload = new byte[]{0, 1, 0};
                        shouldEncrypt = false;
                    } else if (receiverPublicKeyEntry.userHasMyPublicKey) {
                        payload = message;
                        shouldEncrypt = true;
                    } else {
                        keyHash = PublicKeyHasher.emptyHash();
                        payload = message;
                        shouldEncrypt = true;
                    }
                } else {
                    // Other devices always send the skip hash. If the receiver's key is unknown,
                    // or the receiver lacks ours, the user's message is replaced by a request
                    // carrying our public key, sent unencrypted and with an ack requested.
                    keyHash = PublicKeyHasher.skipHash();
                    if (receiverPublicKeyEntry == null || !receiverPublicKeyEntry.userHasMyPublicKey) {
                        byte[] myPublicKey = com.taldera.sdk.data.encryption.SecurityManager.dataForPersonalPublicKey(TaldeRa.getContext());
                        try {
                            payload = new GTMeshPublicKeyRequestMessageData(myPublicKey).serializeToBytes();
                            // Reached only when serialization succeeds. On GTDataMissingException
                            // an empty payload is sent and no ack is requested.
                            command.setAckRequested(true);
                        } catch (GTDataMissingException e) {
                            Logger.w(e);
                            payload = new byte[0];
                        }
                        shouldEncrypt = false;
                    } else {
                        payload = message;
                        shouldEncrypt = true;
                    }
                }
            } else {
                keyHash = PublicKeyHasher.skipHash();
                payload = message;
                receiverPublicKeyEntry = null;
                shouldEncrypt = false;
            }

            // Only one-to-one sends set publicKeyHash.
            command.publicKeyHash = TLVSection.createDataFromTLV(4, keyHash);
            Logger.v("Key Hash: %s UserHasMyPublicKey: %s", ByteUtils.bytesToHexString(keyHash), receiverPublicKeyEntry == null ? "NULL" : Boolean.toString(receiverPublicKeyEntry.userHasMyPublicKey));
        } else if (destination.gidType == GTGIDType.GROUP_GID) {
            long gid = destination.gid;
            // A missing secret matters only for groups the user belongs to. Then the message goes
            // unencrypted, except that an encrypted send with an error listener is reported
            // through groupSecretNotFound and the method returns null. Multicast groups always go
            // in plaintext.
            groupSecret = GroupSecretManager.getInstance().getSecretForGroup(gid);
            if (groupSecret == null && UserDataStore.getInstance().hasGroupGID(gid)) {
                shouldEncrypt = false;
                Logger.e("ERROR: Could not find Group Secret.");
                if (encryptMessage && errorListener != null) {
                    errorListener.onError(GTError.groupSecretNotFound());
                    return null;
                }
            } else if (UserDataStore.getInstance().hasMulticastGroupGID(gid)) {
                sendPlaintext = true;
                shouldEncrypt = false;
            }
        } else if (destination.gidType == GTGIDType.SHOUT_GID) {
            // Shout messages are always plaintext.
            sendPlaintext = true;
            shouldEncrypt = false;
        } else {
            // Any other GID type is sent as plaintext. Here shouldEncrypt keeps the caller's flag
            // but has no effect.
            sendPlaintext = true;
        }

        Logger.v("MY PUBLIC KEY: %s", ByteUtils.bytesToHexString(com.taldera.sdk.data.encryption.SecurityManager.dataForPersonalPublicKey(TaldeRa.getContext())));
        Logger.v("RECEIVER PUBLC KEY %s", receiverPublicKeyEntry != null ? ByteUtils.bytesToHexString(receiverPublicKeyEntry.publicKey) : "NULL");
        Logger.v("IS ENCRYPTED: %s", Boolean.valueOf(shouldEncrypt && !sendPlaintext));

        if (shouldEncrypt && !sendPlaintext) {
            if (destination.gidType == GTGIDType.GROUP_GID) {
                encryptionInfo = EncryptionDataHandler.createGroupEncryptedMessagePayload(this.deviceType, destination.gid, groupSecret, payload, resendId);
            } else if (destination.gidType == GTGIDType.ONE_TO_ONE_GID) {
                // shouldEncrypt is true in the one-to-one branch only when receiverPublicKeyEntry
                // was found, so its publicKey is available here.
                encryptionInfo = EncryptionDataHandler.createOneToOneEncryptedMessagePayload(TaldeRa.getContext(), this.deviceType, receiverPublicKeyEntry.publicKey, payload, destination.gid, resendId);
            } else if (destination.gidType == GTGIDType.SHOUT_GID) {
                encryptionInfo = EncryptionDataHandler.createShoutEncryptedMessagePayload(this.deviceType, payload, resendId);
            } else {
                encryptionInfo = EncryptionDataHandler.createPlaintextMessagePayload(this.deviceType, payload, destination.gid, resendId);
            }
        } else {
            encryptionInfo = EncryptionDataHandler.createPlaintextMessagePayload(this.deviceType, payload, destination.gid, resendId);
        }

        // Only non-V1 devices override the caller's hop count, and the first matching rule wins.
        // Emergency uses the emergency maximum, shout on PRO or PRO_USB uses the general maximum,
        // and group GIDs use the group maximum. For example, a group send from
        // createSendMessageCommand on a PRO device replaces the minimum cached count with the
        // group maximum.
        int effectiveHopCount = hopCount;
        if (this.deviceType != GTDeviceType.V1) {
            if (destination.gid == GIDUtils.EMERGENCY_GID) {
                effectiveHopCount = HopCache.getMaxHopCountEmergency();
            } else if (destination.gid == GIDUtils.SHOUT_GID && (this.deviceType == GTDeviceType.PRO || this.deviceType == GTDeviceType.PRO_USB)) {
                effectiveHopCount = HopCache.getMaxHopCount();
            } else if (GTGIDType.gidTypeForGID(destination.gid) == GTGIDType.GROUP_GID) {
                effectiveHopCount = HopCache.getMaxHopCountGroups();
            }
        }

        Logger.v("Encryption Info Header: %s", encryptionInfo.getEncryptionInfoHeader().toString());
        command.setHopCount(effectiveHopCount);
        command.setSingleHop(singleHop);
        // The request tag sent to the device is the hash from encryptionInfo, not the resendId
        // argument, which only feeds the payload builders.
        command.setRequestTag(encryptionInfo.calculatePacketIdHash());
        // The resend id stored on the command is the one encryptionInfo reports.
        command.setResendId(encryptionInfo.getResendId());
        command.setEncryptionHeader(encryptionInfo.getEncryptionInfoHeader());
        command.messageData = encryptionInfo.getPayload();
        command.commandCode = "03";
        command.positiveResponse = "43";
        command.negativeResponse = "C3";
        command.log = String.format("SENDING MESSAGE TO: %s \n", destination);
        command.name = String.format("SEND MESSAGE (RECEIVER:%s)", destination);
        command.packets = GTPacketBuilder.generatePackets(command);
        // The send timeout comes from the provider. Other commands keep the default set by
        // GTCommand.
        command.commandTimeoutAmount = this.timeoutProvider.getSendMessageTimeout();
        command.sendResponseListener = responseListener;
        command.errorListener = errorListener;
        // Sends use sendFlag together with sendResponseListener instead of the plain
        // responseListener.
        command.sendFlag = true;
        command.queuePriority = QueuePriority.LOW;

        // An ack is requested either by the caller or by the public-key request branch. In either
        // case the name marks the command as a key exchange.
        if (command.isAckRequested()) {
            command.name = String.format("SEND PUBLIC KEY EXCHANGE MESSAGE (RECEIVER:%s)", destination);
        }

        return command;
    }

    GTCommand createSetPublicKeyCommand() {
        byte[] publicKey = com.taldera.sdk.data.encryption.SecurityManager.dataForPersonalPublicKey(TaldeRa.getContext());
        GTCommand command = newCommand();
        command.commandCode = "02";
        command.positiveResponse = "42";
        command.negativeResponse = "C2";
        command.log = "SETTING PUBLIC KEY";
        command.name = "SET PUBLIC KEY";
        // This overload of createDataFromTLV is given the key length explicitly, under TLV type 2.
        command.messageData = TLVSection.createDataFromTLV(2, publicKey.length, publicKey);
        command.packets = GTPacketBuilder.generatePackets(command);
        command.queuePriority = defaultPriority;

        return command;
    }

    GTCommand createGetBeaconStatusCommand(GTCommand.GTCommandResponseListener responseListener, GTErrorListener errorListener) {
        GTCommand command = newCommand();

        // Asks for beacon state with TLV 12, whose one-byte value 11 is the TLV type
        // createEmergencyBeaconCommand sets.
        command.messageData = (new TLVSection(12, EndianUtils.integerToBigEndianBytes(11, 1))).toBytes();
        command.commandCode = "1D";
        command.positiveResponse = "5D";
        command.negativeResponse = "DD";
        command.log = "GET EMERGENCY BEACON STATUS";
        command.name = "GET EMERGENCY BEACON STATUS";
        command.packets = GTPacketBuilder.generatePackets(command);
        command.responseListener = responseListener;
        command.errorListener = errorListener;
        command.queuePriority = defaultPriority;

        return command;
    }

    GTCommand createSetDeviceUpgradeStatusCommand(GTCommand.GTCommandResponseListener responseListener, GTErrorListener errorListener, boolean isEnabled) {
        GTCommand command = newCommand();

        // Enables or disables upgrades under TLV type 59, which createGetUpgradeStatusCommand
        // reads back.
        command.messageData = (new TLVSection(59, EndianUtils.boolToBigEndian(isEnabled))).toBytes();
        command.commandCode = "1B";
        command.positiveResponse = "5B";
        command.negativeResponse = "DB";
        command.log = "SET DEVICE UPGRADE STATUS";
        command.name = "SET DEVICE UPGRADE STATUS";
        command.packets = GTPacketBuilder.generatePackets(command);
        command.responseListener = responseListener;
        command.errorListener = errorListener;
        command.queuePriority = defaultPriority;

        return command;
    }

    /**
     * Returns null when there is no current user or when serialization fails. Unlike
     * buildEmergencyPayload, the location is labelled with the user's name only when a location
     * exists. The result goes to the emergency GID with encryption off.
     */
    GTCommand createStoreEmergencyMessageCommand(String message, final GTCommand.GTCommandResponseListener responseListener, final GTErrorListener errorListener) {
        GTSendCommandResponseListener sendCommandResponseListener;
        GTErrorListener sendCommandErrorListener;
        byte[] emergencyPayload;

        User user = UserDataStore.getInstance().getCurrentUser();
        if (user == null) {
            Logger.w("User with GID was null. Could not build Emergency Message Command");
            return null;
        }

        Location location = user.getLastLocation();
        boolean locationValid = false;
        double lat = 0;
        double lng = 0;
        long timeMillis = 0;
        String locationName = emergencyLocationLabel;

        if (location != null) {
            lat = location.getLatitude();
            lng = location.getLongitude();
            timeMillis = location.getTime();
            locationValid = lat != 0 && lng != 0;
            locationName = user.getName() + emergencyLocationSuffix;
        }

        try {
            if (locationValid) {
                int locationSecondsSinceTimestamp = (int) (timeMillis / 1000);
                GTLocationMessageData locationMessage = new GTLocationMessageData(3, lat, lng, locationSecondsSinceTimestamp, locationName);
                emergencyPayload = (new GTTextAndLocationMessageData(message, locationMessage)).serializeToBytes();
            } else {
                emergencyPayload = (new GTTextOnlyMessageData(message)).serializeToBytes();
            }
        } catch (Exception e) {
            Logger.w(e);
            return null;
        }

        // Both wrappers send the local "refund-message-count" broadcast before forwarding, so it
        // fires on success and on error alike. Null caller listeners are skipped.
        sendCommandResponseListener = new GTSendCommandResponseListener() {
            public void onSendResponse(GTSendMessageResponse gtSendMessageResponse) {
                BroadcastUtils.sendLocalBroadcast(TaldeRa.getContext(), "refund-message-count");
                if (responseListener != null) {
                    responseListener.onResponse(gtSendMessageResponse);
                }
            }
        };

        sendCommandErrorListener = new GTErrorListener() {
            public void onError(GTError gtError) {
                BroadcastUtils.sendLocalBroadcast(TaldeRa.getContext(), "refund-message-count");
                if (errorListener != null) {
                    errorListener.onError(gtError);
                }
            }
        };

        // buildSendMessageCommand returns null only when encryption was asked for, so passing
        // false means command is never null here. On non-V1 devices the emergency hop maximum
        // applies.
        MeshCommand command = createSendMessageCommand(emergencyPayload, Destination.forGid(GIDUtils.EMERGENCY_GID), sendCommandResponseListener, sendCommandErrorListener, false);

        // The send code 03 is replaced. Packets are generated again below so that they carry 2C
        // and not 03.
        command.commandCode = "2C";
        command.positiveResponse = "6C";
        command.negativeResponse = "EC";
        command.log = "STORE EMERGENCY MESSAGE";
        command.name = "STORE EMERGENCY MESSAGE";

        command.packets = GTPacketBuilder.generatePackets(command);
        // Replies to codes other than 03 reach responseListener, so the send listener is reached through it.
        command.responseListener = new GTCommand.GTCommandResponseListener() {
            public void onResponse(GTResponse response) {
                // Assumes every reply to this command is a GTSendMessageResponse; any other
                // GTResponse subtype would throw ClassCastException.
                sendCommandResponseListener.onSendResponse((GTSendMessageResponse) response);
            }
        };
        // The same wrapper buildSendMessageCommand already stored, set again so the refund
        // broadcast runs on errors.
        command.errorListener = sendCommandErrorListener;

        // LOW, matching ordinary sends.
        command.queuePriority = QueuePriority.LOW;

        return command;
    }

    GTCommand createEmergencyBeaconAltCommand(boolean active, GTCommand.GTCommandResponseListener responseListener, GTErrorListener errorListener) {
        GTCommand command = newCommand();

        // This form starts or stops the beacon through the 1B settings command with TLV 52, not
        // through code 1C with TLV 11.
        command.messageData = (new TLVSection(52, active)).toBytes();
        command.commandCode = "1B";
        command.positiveResponse = "5B";
        command.negativeResponse = "DB";
        command.log = "START/STOP EMERGENCY BEACON";
        command.name = "START/STOP EMERGENCY BEACON";
        command.packets = GTPacketBuilder.generatePackets(command);
        command.responseListener = responseListener;
        command.errorListener = errorListener;
        command.queuePriority = defaultPriority;

        return command;
    }

    /**
     * No payload and no listeners, at MEDIUM priority.
     */
    GTCommand createDeleteLastMessageCommand() {
        GTCommand command = newCommand();

        command.commandCode = "07";
        command.positiveResponse = "47";
        command.negativeResponse = "C7";
        command.log = "DELETE LAST MESSAGE";
        command.name = "DELETE LAST MESSAGE";
        command.packets = GTPacketBuilder.generatePackets(command);
        command.queuePriority = QueuePriority.MEDIUM;

        return command;
    }

    GTCommand createGetBeaconStatusAltCommand(GTCommand.GTCommandResponseListener responseListener, GTErrorListener errorListener) {
        GTCommand command = newCommand();

        // Code 25 reads back a setting: TLV 40 holds the type to read, here 52, the beacon setting
        // of createEmergencyBeaconAltCommand.
        command.messageData = (new TLVSection(40, EndianUtils.integerToBigEndianBytes(52, 1))).toBytes();
        command.commandCode = "25";
        command.positiveResponse = "65";
        command.negativeResponse = "E5";
        command.log = "GET EMERGENCY BEACON STATUS";
        command.name = "GET EMERGENCY BEACON STATUS";
        command.packets = GTPacketBuilder.generatePackets(command);
        command.responseListener = responseListener;
        command.errorListener = errorListener;
        command.queuePriority = defaultPriority;

        return command;
    }

    GTCommand createSystemInfoCommand() {
        GTCommand command = newCommand();

        // Same code 04 as the MTU test, but with no payload and no listeners.
        command.commandCode = "04";
        command.positiveResponse = "44";
        command.negativeResponse = "C4";
        command.log = "SYSTEM INFO COMMAND";
        command.name = "SYSTEM INFO COMMAND";
        command.packets = GTPacketBuilder.generatePackets(command);
        command.queuePriority = defaultPriority;

        return command;
    }

    GTCommand createGetBitrateCommand(GTCommand.GTCommandResponseListener responseListener, GTErrorListener errorListener) {
        GTCommand command = newCommand();

        // Asks for TLV type 38, which createSetBitrateCommand writes.
        command.messageData = (new TLVSection(40, EndianUtils.integerToBigEndianBytes(38, 1))).toBytes();
        command.commandCode = "25";
        command.positiveResponse = "65";
        command.negativeResponse = "E5";
        command.log = "GET CONFIGURED BITRATE";
        command.name = "GET CONFIGURED BITRATE";
        command.packets = GTPacketBuilder.generatePackets(command);
        command.responseListener = responseListener;
        command.errorListener = errorListener;
        command.queuePriority = defaultPriority;

        return command;
    }

    /**
     * Neither this command nor its reset counterpart takes a payload or listeners.
     */
    GTCommand createGetBluetoothDebugCommand() {
        GTCommand command = newCommand();

        command.commandCode = "1F";
        command.positiveResponse = "5F";
        command.negativeResponse = "DF";
        command.log = "GET BLUETOOTH DEBUG VALUES COMMAND";
        command.name = "GET BLUETOOTH DEBUG VALUES COMMAND";
        command.packets = GTPacketBuilder.generatePackets(command);
        command.queuePriority = defaultPriority;

        return command;
    }

    /**
     * This and the detailed variant are the only users of debugInfoPriority.
     */
    GTCommand createGetBasicDebugInfoCommand(GTCommand.GTCommandResponseListener responseListener, GTErrorListener errorListener) {
        GTCommand command = newCommand();

        command.commandCode = "26";
        command.positiveResponse = "66";
        command.negativeResponse = "E6";
        command.log = "GET BASIC DEBUG INFO";
        command.name = "GET BASIC DEBUG INFO";
        command.packets = GTPacketBuilder.generatePackets(command);
        command.responseListener = responseListener;
        command.errorListener = errorListener;
        command.queuePriority = debugInfoPriority;

        return command;
    }

    /**
     * Command 20 has no payload or listeners and runs at the default priority.
     */
    GTCommand createResetBluetoothDebugCommand() {
        GTCommand command = newCommand();

        command.commandCode = "20";
        command.positiveResponse = "60";
        command.negativeResponse = "E0";
        command.log = "RESET BLUETOOTH DEBUG VALUES COMMAND";
        command.name = "RESET BLUETOOTH DEBUG VALUES COMMAND";
        command.packets = GTPacketBuilder.generatePackets(command);
        command.queuePriority = defaultPriority;

        return command;
    }

    /**
     * Command 27 is the detailed debug query, also at debugInfoPriority.
     */
    GTCommand createGetDetailedDebugInfoCommand(GTCommand.GTCommandResponseListener responseListener, GTErrorListener errorListener) {
        GTCommand command = newCommand();

        command.commandCode = "27";
        command.positiveResponse = "67";
        command.negativeResponse = "E7";
        command.log = "GET DETAILED DEBUG INFO";
        command.name = "GET DETAILED DEBUG INFO";
        command.packets = GTPacketBuilder.generatePackets(command);
        command.responseListener = responseListener;
        command.errorListener = errorListener;
        command.queuePriority = debugInfoPriority;

        return command;
    }

    /**
     * Reads back the region set by createSetGeoRegionCommand. It attaches no listeners.
     */
    GTCommand createGetGeoRegionCommand() {
        GTCommand command = newCommand();

        command.commandCode = "22";
        command.positiveResponse = "62";
        command.negativeResponse = "E2";
        command.log = "GET GEO REGION COMMAND";
        command.name = "GET GEO REGION COMMAND";
        command.packets = GTPacketBuilder.generatePackets(command);
        command.queuePriority = defaultPriority;

        return command;
    }

    /**
     * Runs at MEDIUM priority with the caller's listeners.
     */
    GTCommand createPullDeviceAlertCommand(GTCommand.GTCommandResponseListener responseListener, GTErrorListener errorListener) {
        GTCommand command = newCommand();

        command.commandCode = "0F";
        command.positiveResponse = "4F";
        command.negativeResponse = "CF";
        command.log = "PULL DEVICE ALERT";
        command.name = "PULL DEVICE ALERT";
        command.packets = GTPacketBuilder.generatePackets(command);
        command.responseListener = responseListener;
        command.errorListener = errorListener;
        command.queuePriority = QueuePriority.MEDIUM;

        return command;
    }

    /**
     * This plain RSSI query and the listen variant at 1111 carry no payload or listeners.
     */
    GTCommand createGetTrxRssiCommand() {
        GTCommand command = newCommand();

        command.commandCode = "23";
        command.positiveResponse = "63";
        command.negativeResponse = "E3";
        command.log = "GET TRX RSSI";
        command.name = "GET TRX RSSI";
        command.packets = GTPacketBuilder.generatePackets(command);
        command.queuePriority = defaultPriority;

        return command;
    }

    GTCommand createGetUpgradeStatusCommand(GTCommand.GTCommandResponseListener responseListener, GTErrorListener errorListener) {
        GTCommand command = newCommand();

        // Asks for TLV type 59, written by createSetDeviceUpgradeStatusCommand.
        command.messageData = (new TLVSection(40, EndianUtils.integerToBigEndianBytes(59, 1))).toBytes();
        command.commandCode = "25";
        command.positiveResponse = "65";
        command.negativeResponse = "E5";
        command.log = "GET DEVICE UPGRADE STATUS";
        command.name = "GET DEVICE UPGRADE STATUS";
        command.packets = GTPacketBuilder.generatePackets(command);
        command.responseListener = responseListener;
        command.errorListener = errorListener;
        command.queuePriority = defaultPriority;

        return command;
    }

    GTCommand createGetTrxRssiListenCommand() {
        GTCommand command = newCommand();

        command.commandCode = "24";
        command.positiveResponse = "64";
        command.negativeResponse = "E4";
        command.log = "GET TRX RSSI LISTEN";
        command.name = "GET TRX RSSI LISTEN";
        command.packets = GTPacketBuilder.generatePackets(command);
        command.queuePriority = defaultPriority;

        return command;
    }

    /**
     * No payload; it runs at VERY_LOW priority, the same as createStoreDateTimeCommand.
     */
    GTCommand createGetKeepAliveCommand(GTCommand.GTCommandResponseListener responseListener, GTErrorListener errorListener) {
        GTCommand command = newCommand();

        command.commandCode = "2D";
        command.positiveResponse = "6D";
        command.negativeResponse = "ED";
        command.log = "GET KEEP ALIVE";
        command.name = "GET KEEP ALIVE";
        command.packets = GTPacketBuilder.generatePackets(command);
        command.responseListener = responseListener;
        command.errorListener = errorListener;
        command.queuePriority = QueuePriority.VERY_LOW;
        return command;
    }
}
