package com.taldera.sdk.ftp;

import com.taldera.sdk.TaldeRa;
import com.taldera.sdk.data.GTError;
import com.taldera.sdk.data.GTErrorListener;
import com.taldera.sdk.data.GTResponse;
import com.taldera.sdk.data.GTSendCommandResponseListener;
import com.taldera.sdk.data.GTSendMessageResponse;
import com.taldera.sdk.data.messages.GTFileTransferUnitMessageData;
import com.taldera.sdk.logs.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton that tracks in-progress transfers by file UUID. Incoming notifications are posted to
 * the UI thread, except cancel, which runs on the caller's thread.
 */
public final class GTFileTransferTaskManager implements IncomingFileTransfer.IncomingDataTimeoutListener
{
    public static final int MAX_FILE_DATA_SIZE_BYTES = 5000;
    public static final int MIN_FILE_DATA_SIZE_BYTES = 200;
    private static GTFileTransferTaskManager instance;

    private final List<OutgoingFileTransfer> outgoingTasks = new ArrayList<>();
    private final List<IncomingFileTransfer> incomingTasks = new ArrayList<>();

    private GTFileTransferListener listener;

    /**
     * An Interface for incoming file transfers
     */
    public interface GTFileTransferListener
    {
        /**
         * Fires when the file transfer is completed.

         * @param file A {@link GTFileReceived} contains file data of type byte.
         */
        void onIncomingFileTransferCompleted(GTFileReceived file);

        /**
         * Fires when the file transfer is updated for the file data received type {@link GTIncomingFileProgress}
         * @param progress
         */
        void onIncomingFileTransferReceived(GTIncomingFileProgress progress);

        /**
         * Fires when the incoming file transfer is cancelled. It is identified by sender gID, receiver gID and file UUID.
         * @param senderGID sender gID
         * @param recipientGID receiver gID
         * @param fileUUID file UUID
         */
        void onIncomingFileTransferCanceled(long senderGID, long recipientGID, String fileUUID);

        /**
         * Fires when the incoming file transfer is timeout. It is identified by sender gID, receiver gID and file UUID.
         * @param senderGID sender gID
         * @param recipientGID receiver gID
         * @param fileUUID file UUID
         */
        void onIncomingFileTransferTimeout(long senderGID, long recipientGID, String fileUUID);
    }

    private GTFileTransferTaskManager()
    {
        //Private constructor
    }

    /**
     * Linear search that returns the first task with an equal UUID, or null.
     */
    private IncomingFileTransfer findIncomingTask(final String fileUuid)
    {
        for (IncomingFileTransfer task : incomingTasks)
        {
            if (task.getFileUuid().equals(fileUuid))
            {
                return task;
            }
        }

        return null;
    }

    private void notifyIncomingCompleted(final IncomingFileTransfer task)
    {
        Logger.d("Incoming File transfer completed - File UUID: %s", task.getFileUuid());

        // The listener is read when the runnable runs, not when it is posted, so one cleared in
        // between receives nothing.
        TaldeRa.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (null != listener)
                {
                    listener.onIncomingFileTransferCompleted(new GTFileReceived(task));
                }
            }
        });
    }

    private void notifyIncomingProgress(final IncomingFileTransfer transferTask, final GTFileTransferUnitMessageData data)
    {
        TaldeRa.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (null != listener)
                {
                    listener.onIncomingFileTransferReceived(new GTIncomingFileProgress(transferTask, data));
                }
            }
        });
    }

    private void cancelOutgoingTask(final OutgoingFileTransfer task)
    {
        // Removed before cancelling, so a later lookup by UUID no longer finds this task.
        outgoingTasks.remove(task);

        task.cancel();

        Logger.d("Canceling outgoing file transfer - File UUID: %s", task.getChunker().getFileUuid());
    }

    /**
     * On a POSITIVE response it moves to the next chunk. Otherwise it resends the same bytes until
     * `canRetry` is false, then cancels the task.
     */
    private void sendChunk(final OutgoingFileTransfer task, final byte[] chunkData)
    {
        final long recipientGID = task.getTransferId();

        GTSendCommandResponseListener sendListener = new GTSendCommandResponseListener()
        {
            @Override
            public void onSendResponse(GTSendMessageResponse response)
            {
                if (response.getResponseCode() == GTResponse.GTCommandResponseCode.POSITIVE)
                {
                    // Resetting here gives each chunk its own retry budget instead of one shared
                    // across the file.
                    task.resetRetries();
                    task.notifyProgress();
                    onOutgoingChunkSent(task);
                }
                else
                {
                    if (task.canRetry())
                    {
                        task.incrementRetries();
                        sendChunk(task, chunkData);
                    }
                    else
                    {
                        cancelOutgoingTask(task);
                    }
                }
            }
        };

        GTErrorListener errorListener = new GTErrorListener()
        {
            @Override
            public void onError(GTError error)
            {
                Logger.d("Error sending file chunk: %s", error.toString());

                // Only this error code is retried, drawing on the same retry budget as negative
                // responses. Every other error cancels at once.
                if (error.getCode() == GTError.COMMAND_TIME_OUT_ERROR_CODE && task.canRetry())
                {
                    task.incrementRetries();
                    sendChunk(task, chunkData);
                }
                else
                {
                    cancelOutgoingTask(task);
                }
            }
        };

        // The limited SDK does not send file chunks, so the listeners above are never handed on
        int broadcastComparison = Long.compare(recipientGID, 1111111111L);
    }

    private void onOutgoingChunkSent(final OutgoingFileTransfer task)
    {
        final OutgoingFileChunks chunker = task.getChunker();
        // Checked first, so an acknowledgement that arrives after a cancel schedules no further
        // chunk.
        if (task.isCancelled())
        {
            Logger.d("Canceled outgoing file transfer - File UUID: %s", task.getChunker().getFileUuid());
        }
        else if (chunker.hasChunks())
        {
            // Chunks go out 1000 ms apart. The next chunk is taken and serialized only when the
            // delayed runnable runs.
            TaldeRa.getUiThreadHandler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    GTFileTransferUnitMessageData data = chunker.nextChunk();
                    byte[] chunkData = data.serializeToBytes();

                    sendChunk(task, chunkData);
                }
            }, 1000);
        }
        else
        {
            Logger.d("Finished sending file data - File UUID: %s", chunker.getFileUuid());

            // Removed before notifying, so the listener no longer sees the task as outgoing.
            outgoingTasks.remove(task);

            task.notifyCompleted();
        }
    }

    /**
     * Gets instance.
     *
     * @return the instance
     */
    public static GTFileTransferTaskManager getInstance()
    {
        if (null == instance)
        {
            instance = new GTFileTransferTaskManager();
        }

        return instance;
    }

    /**
     * Cancels an incoming file transfer by fileUuid. All other incoming file transfer chunks for the given uuid will be ignored.
     *
     * @param fileUuid the file uuid
     * @return if there was an Incoming Task found with the fileUuid provided. All other incoming file transfer chunks for the given uuid will be ignored.
     */
    public boolean cancelIncomingFileTask(String fileUuid)
    {
        IncomingFileTransfer task = findIncomingTask(fileUuid);
        if (null != task)
        {
            incomingTasks.remove(task);
            task.cancel();

            if (null != listener)
            {
                listener.onIncomingFileTransferCanceled(task.getSenderGid(), task.getRecipientGid(), task.getFileUuid());
            }

            return true;
        }

        return false;
    }

    /**
     * Cancels an outgoing file transfer by fileUuid. All other outgoing file transfer chunks for the given uuid will be ignored.
     *
     * @param fileUuid the file uuid
     * @return if there is a task found with the fileUuid provided. All other outgoing file transfer chunks for the given uuid will be ignored.
     */
    public boolean cancelOutgoingFileTransfer(String fileUuid)
    {
        for (OutgoingFileTransfer task : outgoingTasks)
        {
            if (task.getChunker().getFileUuid().equals(fileUuid))
            {
                // Returning right away matters: `cancelOutgoingTask` removes from the list being
                // iterated, so continuing the loop could throw ConcurrentModificationException.
                cancelOutgoingTask(task);

                return true;
            }
        }

        return false;
    }

    /**
     * When the SDK gets incoming file message. we'll parse it and send it here. This could start an incoming file, continue and incoming file, finish an incoming file etc.
     *
     * @param data the {@link GTFileTransferUnitMessageData}
     */
    public void onIncomingData(GTFileTransferUnitMessageData data)
    {
        String fileUuid = data.getFileUUID();
        byte fileStatus = data.getFileStatus();

        // The second condition assigns task, and the third branch reuses that lookup. Moving the
        // assignment out of the condition would leave task unset there.
        IncomingFileTransfer task;

        // A repeated first chunk for a UUID already in progress is ignored with a warning and does
        // not restart the task.
        if (FileStatus.FIRST_CHUNK == fileStatus)
        {
            task = findIncomingTask(fileUuid);
            if (null == task)
            {
                // Passes this manager as the timeout listener, so a stalled task is removed
                // through `onIncomingDataTimeout`.
                task = new IncomingFileTransfer(data, this);
                incomingTasks.add(task);

                notifyIncomingProgress(task, data);

                Logger.d("Started receiving file data - File UUID: %s", fileUuid);

                // A file of 100 bytes or less is complete with its first chunk.
                if (task.isComplete())
                {
                    incomingTasks.remove(task);

                    notifyIncomingCompleted(task);
                }
            }
            else
            {
                Logger.w("Error: onIncomingData received first chunk for file: %s even though task for this file is already running", fileUuid);
            }
        }
        else if (null != (task = findIncomingTask(fileUuid)) && fileStatus == task.getFinalChunkStatus())
        {
            // The final chunk is accepted without the +1 sequence check. Any gaps are caught only
            // by `isComplete`.
            task.onDataReceived(data);

            notifyIncomingProgress(task, data);

            // If the final chunk arrives with the buffer not full, the task stays in the list
            // until it times out.
            if (task.isComplete())
            {
                incomingTasks.remove(task);

                notifyIncomingCompleted(task);
            }
            else
            {
                Logger.w("Error: onIncomingData final chunk sent for file %s but data buffer is not full", fileUuid);
            }
        }
        else if (FileStatus.CANCEL != fileStatus)
        {
            if (null == task)
            {
                Logger.w("Error: onIncomingData could not find task for file %s with inbetween chunk", fileUuid);
            }
            else
            {
                // Only the next status in sequence is accepted. For example, at current 3 only 4
                // is taken; repeats and gaps are dropped.
                if (fileStatus == task.getCurrentChunkStatus() + 1)
                {
                    task.onDataReceived(data);

                    notifyIncomingProgress(task, data);
                }
                else
                {
                    Logger.w("Ignoring incoming data chunk %d currently at chunk %d", (int) fileStatus, task.getCurrentChunkStatus());
                }
            }
        }
        else
        {
            // The sender canceled the transfer.
            cancelIncomingFileTask(fileUuid);
        }
    }

    @Override
    public void onIncomingDataTimeout(final IncomingFileTransfer task)
    {
        // Removed before notifying, so chunks arriving later for this UUID find no task.
        incomingTasks.remove(task);

        Logger.d("Incoming File transfer TIMEOUT - File UUID: %s", task.getFileUuid());

        TaldeRa.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (null != listener)
                {
                    listener.onIncomingFileTransferTimeout(task.getSenderGid(), task.getRecipientGid(), task.getFileUuid());
                }
            }
        });
    }


    /**
     * Sets file transfer listener.
     *
     * @param listener the listener
     */
    public void setFileTransferListener(GTFileTransferListener listener)
    {
        this.listener = listener;
    }

    /**
     * Not available in the limited SDK.
     *
     * @param fileName      the file name
     * @param fileData      the file data
     * @param recipientGid  the recipient gid
     * @param fileTransJobs the {@link GTOutgoingFileTransferListener}
     * @throws UnsupportedOperationException always
     */
    public String startOutgoingFileTransfer(String fileName, byte[] fileData, long recipientGid, GTOutgoingFileTransferListener fileTransJobs)
    {
        // Always throws, so the outgoing tasks list is never filled through this class's public
        // API.
        throw new UnsupportedOperationException("Limited SDK not allowed to use this function.");
    }
}
