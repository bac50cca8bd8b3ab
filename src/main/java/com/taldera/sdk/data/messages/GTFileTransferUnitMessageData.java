package com.taldera.sdk.data.messages;

import com.taldera.sdk.data.TLVSection;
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
        messageType = "11";
        this.fileUUID = fileUUID;
        this.fileStatus = fileStatus;
    }

    /**
     * A chunk after the first.
     */
    public GTFileTransferUnitMessageData(String fileUUID, byte sequenceNumber, byte[] fileData) throws GTDataMissingException {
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
        super(tlvSections, messageData);
        for (TLVSection tlvSection : tlvSections) {
            if (tlvSection.getType() == 14) {
                this.fileName = new String(tlvSection.getValue());
            } else if (tlvSection.getType() == 15) {
                this.fileSize = EndianUtils.bytesToInteger(tlvSection.getValue());
            } else if (tlvSection.getType() == 16) {
                this.fileUUID = new String(tlvSection.getValue());
            } else if (tlvSection.getType() == 17) {
                this.fileStatus = tlvSection.getValue()[0];
            } else if (tlvSection.getType() == 18) {
                this.fileData = tlvSection.getValue();
            }
        }
    }

    @Override
    protected ArrayList<TLVSection> buildTLVSections() {
        ArrayList<TLVSection> tlvSections = new ArrayList<>(super.buildTLVSections());
        if (this.fileName != null) {
            tlvSections.add(new TLVSection(14, this.fileName));
            tlvSections.add(new TLVSection(15, this.fileSize));
        }
        tlvSections.add(new TLVSection(16, this.fileUUID));
        tlvSections.add(new TLVSection(17, this.fileStatus));
        if (this.fileData != null) {
            tlvSections.add(new TLVSection(18, this.fileData));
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
