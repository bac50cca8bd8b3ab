package com.taldera.sdk.ftp;

/**
 * Tracks one outbound transfer: its chunks, the client listener, a retry counter and a cancelled
 * flag.
 */
final class OutgoingFileTransfer {

    private long transferId;
    private OutgoingFileChunks chunker;
    private GTOutgoingFileTransferListener listener;
    private int retryCount;
    private boolean cancelled;

    /**
     * Create an outbound file transfer object with a progress listener
     *
     * @param chunker A file chunker object holding the chunks to send
     * @param transferId ID of the transfer
     * @param listener Object we will update with progress changes and completion
     */
    public OutgoingFileTransfer(OutgoingFileChunks chunker, long transferId, GTOutgoingFileTransferListener listener) {
        this.chunker = chunker;
        this.transferId = transferId;
        this.listener = listener;
        this.retryCount = 0;
    }

    public OutgoingFileChunks getChunker() {
        return chunker;
    }

    public long getTransferId() {
        return transferId;
    }

    /**
     * Send a progress update to the client if a listener is registered
     */
    public void notifyProgress() {
        if (listener != null) {
            listener.onFileTransferProgressUpdate(chunker.getProgress());
        }
    }

    /**
     * Send a completion event to the client if a listener is registered
     */
    public void notifyCompleted() {
        if(listener != null) {
            listener.onFileTransferCompleted();
        }
    }

    /**
     * Send a cancel event to the client if a listener is registered and set a cancelled flag
     */
    public void cancel() {
        // The flag is set before the callback, so the listener already sees isCancelled() as true.
        cancelled = true;
        if(listener != null) {
            listener.onFileTransferCancelled();
        }
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void resetRetries() {
        retryCount = 0;
    }

    /**
     * canRetry() becomes false after 5 increments without a reset.
     */
    public void incrementRetries() {
        retryCount++;
    }

    public boolean canRetry() {
        return retryCount < 5;
    }
}
