/*
 * Carries a frequency slot definition (ID, name, call sign, maximum power, data rate mask and
 * channel list) inside a message, nested as a TLV payload within the base message's TLV sections.
 * On send, buildTLVSections calls createMessageDataFromFrequencySlot, which flattens the slot into
 * six concatenated TLV sections, with the channel list packed by serializeFrequencyChannels. On
 * receive, the TLV constructor finds the outer slot section and passes its bytes to
 * createFrequencySlotFromMessageData, which splits them back into sections and rebuilds a
 * FrequencySlot, using parseFrequencyChannels for the channel list. The static encode and decode
 * helpers can also be used without a message instance.
 */
package com.taldera.sdk.data.messages;

import com.taldera.sdk.data.GTMessageDataType;
import com.taldera.sdk.data.TLVSection;
import com.taldera.sdk.data.TLVTypes;
import com.taldera.sdk.data.frequencies.FrequencySlot;
import com.taldera.sdk.data.frequencies.GTFrequencyChannel;
import com.taldera.sdk.exceptions.GTDataMissingException;
import com.taldera.sdk.exceptions.GTInvalidFrequencyChannelException;
import com.taldera.sdk.frequency.PowerLevel;
import com.taldera.sdk.logs.Logger;
import com.taldera.sdk.utils.EndianUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * The frequencySlot field is shared by both directions: it is set by a constructor and read by
 * buildTLVSections when the message is serialized.
 */
public class GTFrequencySlotData extends GTBaseMessageData {
    protected FrequencySlot frequencySlot;

    public GTFrequencySlotData(FrequencySlot frequencySlot) throws GTDataMissingException {
        super();
        this.frequencySlot = frequencySlot;
        messageType = GTMessageDataType.kMessageTypeFrequencySlotOnly;
    }

    /**
     * Only the first TLV_TYPE_FREQUENCY_SLOT_DATA section is decoded, and any later ones are
     * ignored. If no such section exists, or the nested payload holds fewer than four sections,
     * frequencySlot is left null.
     */
    public GTFrequencySlotData(ArrayList<TLVSection> tlvSections, GTMessageData messageData) throws GTDataMissingException {
        super(tlvSections, messageData);
        for (TLVSection tlvSection : tlvSections) {
            if (tlvSection.getType() == TLVTypes.TLV_TYPE_FREQUENCY_SLOT_DATA) {
                this.frequencySlot = createFrequencySlotFromMessageData(tlvSection.getValue());
                break;
            }
        }
    }

    /**
     * Emits fixed 6-byte records in list order, so three channels produce an 18-byte value.
     */
    private static TLVSection serializeFrequencyChannels(List<GTFrequencyChannel> frequencyChannels) {
        // The first control channel found is moved to index 0 of the list passed in, which
        // reorders the caller's list in place. Removing inside the indexed loop is followed at
        // once by break, so iteration never continues over the shifted indices.
        for (int i = 0; i < frequencyChannels.size(); i++) {
            GTFrequencyChannel frequencyChannel = frequencyChannels.get(i);
            if (frequencyChannel.isControlChannel()) {
                frequencyChannels.remove(frequencyChannel);
                frequencyChannels.add(0, frequencyChannel);
                break;
            }
        }
        // Each channel: control channel flag (1), allows mesh flag (1), frequency (4)
        ByteBuffer byteBuffer = ByteBuffer.allocate(frequencyChannels.size() * (1 + 1 + 4));
        byteBuffer.order(ByteOrder.BIG_ENDIAN);
        for (GTFrequencyChannel frequencyChannel : frequencyChannels) {
            byteBuffer.put(EndianUtils.boolToBigEndian(frequencyChannel.isControlChannel()));
            byteBuffer.put(EndianUtils.boolToBigEndian(frequencyChannel.allowsMesh()));
            byteBuffer.putInt(frequencyChannel.getFrequencyHz());
        }
        return new TLVSection(TLVTypes.TLV_TYPE_FREQUENCY_SLOT_FREQUENCY_LIST, byteBuffer.array());
    }

    /**
     * Reads the 6-byte records written by serializeFrequencyChannels until the buffer position
     * reaches the end of the array. An empty array yields an empty list. A trailing record shorter
     * than 6 bytes makes get or getInt throw BufferUnderflowException, which is not caught here.
     */
    private static List<GTFrequencyChannel> parseFrequencyChannels(byte[] data) {
        List<GTFrequencyChannel> gtFrequencyChannels = new ArrayList<>();
        ByteBuffer byteBuffer = ByteBuffer.wrap(data);
        byteBuffer.order(ByteOrder.BIG_ENDIAN);
        while (byteBuffer.position() != data.length) {
            // Only a byte equal to exactly 1 counts as a control channel, and any other value
            // reads as false.
            boolean isControlChannel = byteBuffer.get() == 1;
            // Allows mesh flag is skipped
            byteBuffer.get();
            int frequencyHz = byteBuffer.getInt();
            // A channel that the GTFrequencyChannel constructor rejects is logged and dropped, so
            // the returned list can be shorter than the record count.
            try {
                gtFrequencyChannels.add(new GTFrequencyChannel(frequencyHz, isControlChannel));
            } catch (GTInvalidFrequencyChannelException e) {
                Logger.w(e);
            }
        }
        return gtFrequencyChannels;
    }

    /**
     * Returns null when the bytes split into fewer than four sections, including when parsing
     * fails and the helper returns an empty list. Otherwise it walks every section, applies each
     * known type to the new slot, and ignores unknown types. A repeated type overwrites the
     * earlier value. Fields whose section is absent keep the defaults of a freshly constructed
     * FrequencySlot.
     */
    public static FrequencySlot createFrequencySlotFromMessageData(byte[] messageData) {
        ArrayList<TLVSection> tlvSections = TLVSection.tlvSectionsFromDataEmptyListIfException(messageData);
        if (tlvSections.size() >= 4) {
            double maxPowerWatts = 0;
            List<GTFrequencyChannel> gtFrequencyChannels = null;
            String name = null;
            String id = null;
            String callSign = null;
            int dataRateMaskId = 0;
            FrequencySlot talderaFrequencySlot = new FrequencySlot();
            // A slot rebuilt from a message is flagged as locally modified, unlike whatever state
            // a stored slot would carry.
            talderaFrequencySlot.setHasLocalModifications(true);
            for (TLVSection tlvSection : tlvSections) {
                if (tlvSection.getType() == TLVTypes.TLV_TYPE_FREQUENCY_SLOT_ID) {
                    // The ID, name and call sign bytes are decoded with the platform default
                    // charset.
                    id = new String(tlvSection.getValue());
                    talderaFrequencySlot.setId(id);

                } else if (tlvSection.getType() == TLVTypes.TLV_TYPE_FREQUENCY_SLOT_NAME) {
                    name = new String(tlvSection.getValue());
                    talderaFrequencySlot.setName(name);

                } else if (tlvSection.getType() == TLVTypes.TLV_TYPE_FREQUENCY_SLOT_CALL_SIGN) {
                    callSign = new String(tlvSection.getValue());
                    talderaFrequencySlot.setCallSign(callSign);

                } else if (tlvSection.getType() == TLVTypes.TLV_TYPE_FREQUENCY_SLOT_MAX_POWER) {
                    maxPowerWatts = EndianUtils.bytesToDouble(tlvSection.getValue());
                    // The power is sent as a double in watts and mapped to a PowerLevel here, so a
                    // value with no exact level becomes whatever getPowerLevelFromWattsDouble
                    // chooses.
                    talderaFrequencySlot.setPowerLevel(PowerLevel.getPowerLevelFromWattsDouble(maxPowerWatts));

                } else if (tlvSection.getType() == TLVTypes.TLV_TYPE_FREQUENCY_SLOT_DATA_MASK) {
                    dataRateMaskId = EndianUtils.bytesToInteger(tlvSection.getValue());
                    talderaFrequencySlot.setDataRateMaskId(dataRateMaskId);

                } else if (tlvSection.getType() == TLVTypes.TLV_TYPE_FREQUENCY_SLOT_FREQUENCY_LIST) {
                    gtFrequencyChannels = parseFrequencyChannels(tlvSection.getValue());
                    talderaFrequencySlot.setFrequencyChannels(gtFrequencyChannels);
                }
            }
            return talderaFrequencySlot;
        }
        return null;
    }

    /**
     * Always writes six sections, in the order power, channels, name, ID, call sign and data mask,
     * which is enough to pass the four-section check in createFrequencySlotFromMessageData. The
     * reader matches sections by type, not by position. The output buffer is sized to the exact
     * sum of the six encoded lengths, so every put fills it with nothing left over.
     */
    public static byte[] createMessageDataFromFrequencySlot(FrequencySlot frequencySlot) {
        TLVSection powerTLVSection = new TLVSection(TLVTypes.TLV_TYPE_FREQUENCY_SLOT_MAX_POWER, EndianUtils.doubleToBigEndianBytes
                (frequencySlot.getMaxPowerWatts()));
        TLVSection frequencyChannelTLVSection = serializeFrequencyChannels(frequencySlot.getFrequencyChannels());
        TLVSection nameTLVSection = new TLVSection(TLVTypes.TLV_TYPE_FREQUENCY_SLOT_NAME, frequencySlot.getName());
        TLVSection idTLVSection = new TLVSection(TLVTypes.TLV_TYPE_FREQUENCY_SLOT_ID, frequencySlot.getId());
        TLVSection callSignTLVSection = new TLVSection(TLVTypes.TLV_TYPE_FREQUENCY_SLOT_CALL_SIGN, frequencySlot.getCallSign());
        // The data rate mask ID is written as a single byte.
        TLVSection dataRateMaskIdTLVSection = new TLVSection(TLVTypes.TLV_TYPE_FREQUENCY_SLOT_DATA_MASK, EndianUtils.integerToBigEndianBytes
                (frequencySlot.getDataRateMaskId(), 1));
        byte[] powerTLV = powerTLVSection.toBytes();
        byte[] frequencyChannelTLV = frequencyChannelTLVSection.toBytes();
        byte[] nameTLV = nameTLVSection.toBytes();
        byte[] idTLV = idTLVSection.toBytes();
        byte[] callSignTLV = callSignTLVSection.toBytes();
        byte[] dataRateIdTLV = dataRateMaskIdTLVSection.toBytes();
        int tlvLength = powerTLV.length + frequencyChannelTLV.length + nameTLV.length + idTLV.length + callSignTLV.length + dataRateIdTLV.length;
        ByteBuffer bb = ByteBuffer.allocate(tlvLength);
        bb.put(powerTLV);
        bb.put(frequencyChannelTLV);
        bb.put(nameTLV);
        bb.put(idTLV);
        bb.put(callSignTLV);
        bb.put(dataRateIdTLV);
        return bb.array();
    }

    @Override
    protected ArrayList<TLVSection> buildTLVSections() {
        ArrayList<TLVSection> tlvSections = new ArrayList<>(super.buildTLVSections());
        // The slot is nested: its own TLV bytes become the value of one outer section appended
        // after the base message's sections.
        tlvSections.add(new TLVSection(TLVTypes.TLV_TYPE_FREQUENCY_SLOT_DATA, createMessageDataFromFrequencySlot(frequencySlot)));
        return tlvSections;
    }

    public FrequencySlot getFrequencySlot() {
        return frequencySlot;
    }
}
