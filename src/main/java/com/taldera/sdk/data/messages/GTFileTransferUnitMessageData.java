/*
 * Builds and reads the message units of a file transfer. The three sending constructors chain,
 * each adding fields: a bare unit with UUID and status, a later chunk that adds data, and a first
 * chunk that adds name and size as well. Received units are read from TLV sections after the base
 * class has taken the message type and GIDs. buildTLVSections writes back only the optional fields
 * that are set.
 */
package com.taldera.sdk.data.messages;

import com.taldera.sdk.data.GTMessageDataType;
import com.taldera.sdk.data.TLVSection;
import com.taldera.sdk.data.TLVTypes;
import com.taldera.sdk.exceptions.GTDataMissingException;
import com.taldera.sdk.utils.EndianUtils;

import java.util.ArrayList;

/**
 * One unit of a file transfer, message type "11": file name 14 and size 15 (first chunk only),
 * UUID 16, status 17 (0 cancel, otherwise the chunk's sequence number from 1) and data 18.
 */
public class GTFileTransferUnitMessageData extends GTBaseMessageData {

    protected String fileName;
    protected int fileSize;
    protected String fileUUID;
    protected byte fileStatus;
    protected byte[] fileData;

    /**
     * A unit without data, e.g. a cancel (status 0).
     */
    public GTFileTransferUnitMessageData(String fileUUID, byte fileStatus) throws GTDataMissingException {
        super();
        messageType = GTMessageDataType.kMessageTypeFileTransfer;
        this.fileUUID = fileUUID;
        this.fileStatus = fileStatus;
    }

    /**
     * A chunk after the first.
     */
    public GTFileTransferUnitMessageData(String fileUUID, byte sequenceNumber, byte[] fileData) throws GTDataMissingException {
        // The sequence number is stored as fileStatus, so for a data chunk the status and the
        // sequence number are the same byte.
        this(fileUUID, sequenceNumber);
        this.fileData = fileData;
    }

    /**
     * The first chunk, which also carries the file's name and whole size.
     */
    public GTFileTransferUnitMessageData(String fileName, int fileSize, String fileUUID, byte sequenceNumber, byte[] fileData) throws GTDataMissingException {
        this(fileUUID, sequenceNumber, fileData);
        this.fileName = fileName;
        this.fileSize = fileSize;
    }

    public GTFileTransferUnitMessageData(ArrayList<TLVSection> tlvSections, GTMessageData messageData) throws GTDataMissingException {
        // Throws GTDataMissingException before any file field is read if no message type section
        // is present.
        super(tlvSections, messageData);
        for (TLVSection tlvSection : tlvSections) {
            if (tlvSection.getType() == TLVTypes.TLV_TYPE_FILE_TRANSFER_NAME) {
                this.fileName = new String(tlvSection.getValue());
            } else if (tlvSection.getType() == TLVTypes.TLV_TYPE_FILE_TRANSFER_SIZE) {
                this.fileSize = EndianUtils.bytesToInteger(tlvSection.getValue());
            } else if (tlvSection.getType() == TLVTypes.TLV_TYPE_FILE_TRANSFER_UUID) {
                this.fileUUID = new String(tlvSection.getValue());
            } else if (tlvSection.getType() == TLVTypes.TLV_TYPE_FILE_TRANSFER_STATUS) {
                // Only the first byte of the status value is kept; an empty value throws
                // ArrayIndexOutOfBoundsException.
                this.fileStatus = tlvSection.getValue()[0];
            } else if (tlvSection.getType() == TLVTypes.TLV_TYPE_FILE_TRANSFER_DATA) {
                this.fileData = tlvSection.getValue();
            }
        }
    }

    @Override
    protected ArrayList<TLVSection> buildTLVSections() {
        // Starts from a copy of the base sections so the message type comes first, followed by
        // name and size, UUID, status and data in that order.
        ArrayList<TLVSection> tlvSections = new ArrayList<>(super.buildTLVSections());
        // Name and size are written together and only when a name is set, so a fileSize on a unit
        // without a name is not sent. A received later chunk has no name and re-serializes without
        // either.
        if (this.fileName != null) {
            tlvSections.add(new TLVSection(TLVTypes.TLV_TYPE_FILE_TRANSFER_NAME, this.fileName));
            tlvSections.add(new TLVSection(TLVTypes.TLV_TYPE_FILE_TRANSFER_SIZE, this.fileSize));
        }
        tlvSections.add(new TLVSection(TLVTypes.TLV_TYPE_FILE_TRANSFER_UUID, this.fileUUID));
        tlvSections.add(new TLVSection(TLVTypes.TLV_TYPE_FILE_TRANSFER_STATUS, this.fileStatus));
        if (this.fileData != null) {
            tlvSections.add(new TLVSection(TLVTypes.TLV_TYPE_FILE_TRANSFER_DATA, this.fileData));
        }
        return tlvSections;
    }

    public String getFileUUID() {
        return fileUUID;
    }

    public byte getFileStatus() {
        return fileStatus;
    }

    public String getFileName() {
        return fileName;
    }

    public int getFileSize() {
        return fileSize;
    }

    public byte[] getFileData() {
        return fileData;
    }
}
