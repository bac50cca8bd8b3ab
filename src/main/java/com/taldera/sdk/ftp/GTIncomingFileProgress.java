package com.taldera.sdk.ftp;

import com.taldera.sdk.data.messages.GTFileTransferUnitMessageData;

/**
 * The GTIncomingFileProgress, Partial incoming file progress data received
 */
public final class GTIncomingFileProgress
{
    private GTFileTransferUnitMessageData incomingData;
    private int progress;

    /**
     * Progress is read when this is built, which happens in the UI-thread runnable. It reflects
     * the task at that moment, and a delivered instance does not change with later chunks.
     */
    GTIncomingFileProgress(final IncomingFileTransfer task, GTFileTransferUnitMessageData incomingData)
    {
        this.incomingData = incomingData;
        this.progress = task.getProgress();
    }

    /**
     * @return the current progress of the file transfer
     */
    public int getFileTransferProgress()
    {
        return progress;
    }

    /**
     * @return Current incoming partial file data packet, {@link GTFileTransferUnitMessageData}
     */
    public GTFileTransferUnitMessageData getIncomingFileTransferUnitMessageData()
    {
        return this.incomingData;
    }
}
