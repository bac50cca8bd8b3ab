package com.taldera.sdk.ftp;

/**
 * Incoming file tranfer wrapper
 */
public class GTFileReceived
{
    private String fileName;

    private String fileUUID;

    private byte[] fileData;

    private long senderGID;

    private long recipientGID;

    /**
     * Takes the task's values once. The manager builds this on the UI thread when it reports
     * completion, after removing the task from its list.
     */
    public GTFileReceived(IncomingFileTransfer fileTransferTask)
    {
        this.fileName = fileTransferTask.getFileName();
        this.fileUUID = fileTransferTask.getFileUuid();
        this.fileData = fileTransferTask.getFileData();
        this.senderGID = fileTransferTask.getSenderGid();
        this.recipientGID = fileTransferTask.getRecipientGid();
    }

    /**
     * @return received file data
     */
    public byte[] getFileData()
    {
        return fileData;
    }

    /**
     * @return name of received file
     */
    public String getFileName()
    {
        return fileName;
    }

    /**
     * @return UUID of received file
     */
    public String getFileUUID()
    {
        return fileUUID;
    }

    /**
     * @return receiver GID
     */
    public long getRecipientGID()
    {
        return recipientGID;
    }

    /**
     * @return sender GID
     */
    public long getSenderGID()
    {
        return senderGID;
    }
}
