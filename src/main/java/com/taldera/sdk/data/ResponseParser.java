package com.taldera.sdk.data;

import com.taldera.sdk.data.packets.PacketConstants;
import com.taldera.sdk.logs.Logger;
import com.taldera.sdk.utils.AntennaUtils;
import com.taldera.sdk.utils.ByteUtils;
import com.taldera.sdk.utils.EndianUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Parses GTResponse objects according to whether or not the device needs the data cleaned up prior to parsing.
 */
final class ResponseParser {

    /**
     * Applies the TLV sections of the message data to the response
     *
     * @param response Response to parse
     * @param command  GTCommand to compare to
     * @return Parsed response
     */
    private static GTResponse applyResponseSections(GTResponse response, GTCommand command) {
        // Replies to codes 04, 1F, 23 and 24 keep their raw message data and are not read as TLV. The
        // same applies to message data under 3 bytes.
        boolean isAvailableFrequencyResponse = command != null && "04".equals(command.commandCode);
        boolean isBluetoothDebugResponse = command != null && "1F".equals(command.commandCode);
        boolean isRssiResponse = command != null && ("23".equals(command.commandCode) || "24".equals(command.commandCode));

        // Responses to these commands and too short message data are not parsed as TLV sections
        if (isAvailableFrequencyResponse || isBluetoothDebugResponse || isRssiResponse || response.messageData == null ||
                response.messageData.length < TLVSection.MIN_TLV_LENGTH) {
            return response;
        }

        ArrayList<TLVSection> sections;
        try {
            // A malformed TLV body downgrades the whole reply to INVALID_DATA, overriding the code
            // already parsed from the header.
            sections = TLVSection.tlvSectionsFromData(response.messageData);
        } catch (TLVSection.TLVSectionException e) {
            Logger.w(e);
            response.responseCode = GTResponse.GTCommandResponseCode.INVALID_DATA;
            return response;
        }
        boolean isSendMessageResponse = response instanceof GTSendMessageResponse;

        // Section types not matched below are ignored. Types 30 and 51 apply only to send-message
        // responses.
        for (TLVSection section : sections) {

            int type = section.getType();

            if (type == 30 && isSendMessageResponse) {
                ((GTSendMessageResponse) response).busyResponse = true;
            } else if (type == 32) {
                // Type 32 carries the hop count in its first byte. Only when the value is exactly
                // 2 bytes long does it also carry the RSSI in its second byte.
                if (section.getValue().length == 2) {
                    response.rssiValue = section.getValue()[1];
                }
                response.hopCount = section.getValue()[0];
            } else if (type == 51 && isSendMessageResponse) {
                // Type 51 holds a reflected power reading, which is converted both to VSWR and to
                // an antenna quality value.
                int paRaw = EndianUtils.bytesToInteger(section.getValue());
                GTSendMessageResponse sendResponse = (GTSendMessageResponse) response;
                sendResponse.vswr = AntennaUtils.reflectedPowerRatioToVSWR(paRaw);
                sendResponse.antennaQuality = AntennaUtils.reflectedPowerRatioToAntennaQuality(paRaw);
            } else if (type == 58) {
                byte[] errorValue = section.getValue();
                // An empty type 58 value leaves nackError unset.
                if (errorValue.length > 0) {
                    response.nackError = GTNackError.fromValue(errorValue[0]);
                }
            }
        }
        return response;
    }

    /**
     * Basic parsing for devices that handle clean-up of byte array
     *
     * @param data    Response payload as a byte array
     * @param command GTCommand to compare to
     * @return Parsed response
     */
    private static GTResponse parseResponse(byte[] data, GTCommand command) {
        GTResponse response;

        if (command instanceof MeshCommand) {
            response = new GTSendMessageResponse();
        } else {
            response = new GTResponse();
        }

        // Basic layout: response code at byte 3, sequence number at byte 4, message data from byte
        // 5. The checksum is never read here and stays as two zero bytes.
        if (data.length < 5) {
            response.responseCode = GTResponse.GTCommandResponseCode.INVALID_DATA;
            response.checksum = new byte[GTCommand.CHECKSUM_BYTE_SIZE];
            return response;
        }

        response.sequenceNumber = EndianUtils.byteToInteger(data[4]);
        response.messageData = copyMessageData(data, 5, 5);
        response.checksum = new byte[GTCommand.CHECKSUM_BYTE_SIZE];

        byte[] responseCode =
                ByteUtils.safeCopyOfRange(data, 3, 3 + 1);
        // The negative code is tested first, so it wins if both codes match. A null command or an
        // unmatched code yields ERROR.
        if (command != null && matchesResponseCode(responseCode, command.negativeResponse)) {
            response.responseCode = GTResponse.GTCommandResponseCode.NEGATIVE;
        } else if (command != null && matchesResponseCode(responseCode, command.positiveResponse)) {
            response.responseCode = GTResponse.GTCommandResponseCode.POSITIVE;
        } else {
            response.responseCode = GTResponse.GTCommandResponseCode.ERROR;
        }

        return applyResponseSections(response, command);
    }

    /**
     * Parses the response, unstuffing the data first unless basic parsing applies
     *
     * @param data        Response payload as a byte array
     * @param command     GTCommand to compare to
     * @param isBasicMode true to parse the data as it is
     * @return Parsed response
     */
    static GTResponse parseResponseWithMode(byte[] data, GTCommand command, boolean isBasicMode) {
        if (isBasicMode) {
            return parseResponse(data, command);
        } else {
            return parseEscapedResponse(data, command);
        }
    }

    /**
     * Determines if this data array contains the start byte of the response
     */
    static boolean hasStartMarker(byte[] data) {
        // Arrays.copyOfRange pads past the end with zero, so empty data gives false rather than
        // throwing.
        byte[] startMarker = ByteUtils.hexStringToByteArray(PacketConstants.gtUSBSTX);
        byte[] slice = Arrays.copyOfRange(data, 0, 0 + 1);

        return ByteUtils.containsSameData(slice, startMarker);
    }

    /**
     * Determines whether the given bytes match the hexadecimal response code.
     *
     * @param responseCode Response code as a hexadecimal string
     * @param bytes        Bytes to test the response code with
     * @return True if the responseCode corresponds to the given bytes, false otherwise
     */
    private static boolean matchesResponseCode(byte[] bytes, String responseCode) {
        return ByteUtils.containsSameData(bytes, ByteUtils.hexStringToByteArray(responseCode));
    }

    /**
     * Copies message data from the original data
     *
     * @param data       Original Data
     * @param startIndex Start of message data
     * @param baseLength Base length of response minus the array of TLV Sections
     * @return Array of bytes containing message data
     */
    private static byte[] copyMessageData(byte[] data, int startIndex, int baseLength) {
        // This copies data.length - baseLength bytes from startIndex, or returns null when nothing
        // is left. Example: 12 unstuffed bytes with start 4 and base 8 give bytes 4..7.
        if (data.length > baseLength) {
            return ByteUtils.safeCopyOfRange(data, startIndex, startIndex + data.length - baseLength);
        } else {
            return null;
        }
    }

    /**
     * Basic parsing for devices that don't handle clean-up of byte array
     *
     * @param data    Response payload as a byte array
     * @param command GTCommand to compare to
     * @return Parsed response
     */
    private static GTResponse parseEscapedResponse(byte[] data, GTCommand command) {
        GTResponse response;

        if (command instanceof MeshCommand) {
            response = new GTSendMessageResponse();
        } else {
            response = new GTResponse();
        }

        // Undo the byte stuffing before parsing
        data = unstuffBytes(data);

        // Unstuffed layout: response code at byte 2, sequence number at byte 3, message data from
        // byte 4 up to the last 4 bytes. Those last 4 bytes are a 2-byte checksum followed by 2
        // further bytes.
        if (data.length < 8) {
            response.responseCode = GTResponse.GTCommandResponseCode.INVALID_DATA;
            response.checksum = new byte[GTCommand.CHECKSUM_BYTE_SIZE];
            return response;
        }
        response.sequenceNumber =
                EndianUtils.byteToInteger(data[3]);

        response.messageData = copyMessageData(data,
                4,
                8);

        response.checksum = extractTrailer(data);

        byte[] responseCode =
                ByteUtils.safeCopyOfRange(data, 2,
                        2 + 1);

        if (command != null && matchesResponseCode(responseCode, command.negativeResponse)) {
            response.responseCode = GTResponse.GTCommandResponseCode.NEGATIVE;
        } else if (command != null && matchesResponseCode(responseCode, command.positiveResponse)) {
            response.responseCode = GTResponse.GTCommandResponseCode.POSITIVE;
        } else {
            response.responseCode = GTResponse.GTCommandResponseCode.ERROR;
        }

        return applyResponseSections(response, command);
    }

    /**
     * Collapses each run of 0x10 bytes that is followed by another byte to half its length, rounded up.
     */
    private static byte[] unstuffBytes(byte[] data) {
        // A run of n 0x10 bytes becomes ceil(n/2). For example, 10 10 41 gives 10 41, and 10 10 10
        // 41 gives 10 10 41.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte dleByte = ByteUtils.hexStringToByteArray(PacketConstants.gtBluetoothCodeDLE)[0];
        double consecutiveDles = 0;

        for (byte datum : data) {
            if (datum == dleByte) {
                consecutiveDles++;
            } else {
                if (consecutiveDles > 0) {
                    int dleCount = (int) Math.ceil(consecutiveDles / 2.0);
                    for (int j = 0; j < dleCount; j++) {
                        out.write(dleByte);
                    }
                }
                out.write(datum);
                consecutiveDles = 0;
            }
        }
        return out.toByteArray();
    }

    private static byte[] extractTrailer(byte[] data) {
        // The checksum is the 2 bytes before the last 2. For 10 bytes that is bytes 6 and 7.
        return ByteUtils.safeCopyOfRange(data,
                data.length - 4,
                data.length - 2);
    }
}
