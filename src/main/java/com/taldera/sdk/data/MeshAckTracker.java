package com.taldera.sdk.data;

import com.taldera.sdk.logs.Logger;
import com.taldera.sdk.utils.ByteUtils;
import com.taldera.sdk.utils.EndianUtils;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * Singleton that matches incoming mesh ACKs to sent commands. All map access happens under the
 * lock on pendingAcks.
 */
final class MeshAckTracker
{
    /**
     * Keys are request tags. An ACK matches only if the tag has the same hex string form that
     * bytesToHexString produces for the two hash bytes.
     */
    private final Map<String, MeshAckTracker.PendingAck> pendingAcks = new HashMap<>();
    private static MeshAckTracker instance = new MeshAckTracker();

    private MeshAckTracker()
    {
        // prevent initialization since it is a singleton
    }

    public static MeshAckTracker getInstance()
    {
        return instance;
    }

    /**
     * Takes in the {@link TLVSection} of a received mesh ACK and tries to match it
     * to any waiting {@link MeshCommand}s. If a match is found, its response is forwarded
     * with the received hop count.
     *
     * @param meshAckSection The section of the message that contains the Mesh ACK data
     */
    void handleMeshAck(TLVSection meshAckSection)
    {
        synchronized (this.pendingAcks)
        {
            // Value layout: byte 0 is the hop count, bytes 1-2 are the id hash. ByteBuffer
            // defaults to big-endian, so shortToBigEndianBytes restores the original byte order. A
            // value shorter than 3 bytes throws BufferUnderflowException.
            ByteBuffer buffer = ByteBuffer.wrap(meshAckSection.getValue());
            // get() is signed, so a byte of 0x80 or above gives a negative hop count; for example,
            // 0xFF becomes -1.
            int hopCount = buffer.get();
            byte[] hashBytes = EndianUtils.shortToBigEndianBytes(buffer.getShort());
            String hash = ByteUtils.bytesToHexString(hashBytes);

            MeshAckTracker.PendingAck pendingAck = this.pendingAcks.get(hash);
            if (pendingAck == null)
            {
                Logger.d("ERROR: RECEIVED MESH ACK WITH ID HASH %s BUT COULD NOT FIND MATCHING WAITING COMMAND", hash);
            }
            else
            {
                // nanoTime is monotonic, so wall-clock changes do not affect the wait time.
                long timeWaited = System.nanoTime() / 1000000L - pendingAck.sentTimeMs;

                Logger.d("WAITED FOR ACK %d ms", timeWaited);

                // The entry is removed before forwarding, so a repeated ACK with the same hash is
                // logged as unmatched instead of being forwarded twice.
                this.pendingAcks.remove(hash);

                Logger.i("RECEIVED MESH ACK WITH ID HASH %s AND HOP COUNT: %d. FORWARDING RESPONSE NOW", hash, hopCount);

                MeshCommand command = pendingAck.getCommand();
                GTSendMessageResponse sendResponse = pendingAck.getResponse();
                sendResponse.setHopCount(hopCount);

                ResponseHandler.handleMeshAck(sendResponse, command);
            }
        }
    }

    /**
     * Since we received a response, we are no longer interested in the cached value
     *
     * @param command The sent command which is waiting for a response
     */
    void removeWaitingFor(MeshCommand command)
    {
        // Linear search by command equality. Only the first match is removed, and nothing happens
        // when there is no match.
        synchronized (this.pendingAcks)
        {
            String foundKey = null;
            for (String key : this.pendingAcks.keySet())
            {
                if (this.pendingAcks.get(key).getCommand().equals(command))
                {
                    foundKey = key;
                    break;
                }
            }

            if (foundKey != null)
            {
                Logger.d("STOPPED WAITING FOR MESH ACK WITH ID %s", foundKey);
                this.pendingAcks.remove(foundKey);
            }
        }
    }

    /**
     * Put this sendMessageCommand and response in a pending list, keyed by its request tag,
     * so that a later mesh ACK can be matched to it
     *
     * @param meshCommand the sendMessageCommand that was just delivered
     */
    void addWaitingFor(MeshCommand meshCommand, GTSendMessageResponse response)
    {
        Logger.i("WAITING FOR MESH ACK WITH ID: %s", meshCommand.getRequestTag());
        synchronized (this.pendingAcks)
        {
            String requestTag = meshCommand.getRequestTag();
            MeshAckTracker.PendingAck waitedAck = new MeshAckTracker.PendingAck(meshCommand, response);
            // A second command with the same request tag replaces the first, which can then no
            // longer be matched by an ACK.
            this.pendingAcks.put(requestTag, waitedAck);
        }
    }

    /**
     * sentTimeMs is taken when waiting starts, not when the command was sent.
     */
    private class PendingAck
    {
        private MeshCommand command;
        private GTSendMessageResponse response;
        private long sentTimeMs;

        PendingAck(MeshCommand meshCommand, GTSendMessageResponse response)
        {
            this.command = meshCommand;
            this.response = response;
            // These are milliseconds from the monotonic clock, comparable only with other
            // nanoTime-derived values.
            this.sentTimeMs = System.nanoTime() / 1000000L;
        }

        MeshCommand getCommand()
        {
            return this.command;
        }

        GTSendMessageResponse getResponse()
        {
            return this.response;
        }
    }
}
