package com.taldera.sdk.ftp;

/**
 * An Interface for out-going file transfers
 */
public interface GTOutgoingFileTransferListener
{
    /**
     * Fires when the file transfer is completed.
     */
    void onFileTransferCompleted();

    /**
     * Fires when the file transfer is cancelled.
     */
    void onFileTransferCancelled();

    /**
     * Fires when the file transfer is in progress.

     * @param fileTransProgress file transfer progress
     */
    void onFileTransferProgressUpdate(int fileTransProgress);
}
