package com.taldera.sdk.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds mesh commands that wait for their target gid, until sendPendingForGid releases them.
 */
final class PendingCommandQueue
{
    private final static List<MeshCommand> pendingCommands = new ArrayList<>();

    static void sendPendingForGid(long gid)
    {
        // Queued commands are fetched before the lock is taken and sent after it is released.
        List<MeshCommand> queueCommands = GTCommandCenter.getInstance().getQueuedCommandsForGid(gid);

        synchronized (pendingCommands)
        {

            // Matches are collected first and removed afterwards, because removing by index inside
            // the loop would skip elements.
            List<MeshCommand> pendingToRemove = new ArrayList<>();

            for (int i = 0; i < pendingCommands.size(); i++)
            {
                MeshCommand currCommand = pendingCommands.get(i);
                if (currCommand.getTargetGid() == gid)
                {
                    pendingToRemove.add(currCommand);

                    // Since we've removed from the pending queue it is no longer waiting
                    GTCommandTimeoutTracker.invalidateTimeout(currCommand);
                    // The parked instance is marked answered and its timeout is cancelled, so it
                    // cannot time out or resend after it leaves the queue.
                    currCommand.responseReceived = true;
                }
            }

            // remove them
            pendingCommands.removeAll(pendingToRemove);

            // now send them
            for (MeshCommand meshCommand : pendingToRemove)
            {
                // A new send is made from the data, target, listeners and encryption flag only; the
                // parked command object is not reused.
                GTCommandCenter.getInstance().sendMessage(
                        meshCommand.getRawData(),
                        meshCommand.getTargetGid(),
                        meshCommand.getSendResponseListener(),
                        meshCommand.getErrorListener(),
                        meshCommand.isEncryptionRequested()
                );
            }
        }

        // now drain the other queue
        for (MeshCommand meshCommand : queueCommands)
        {
            GTCommandCenter.getInstance().sendMessage(
                    meshCommand.getRawData(),
                    meshCommand.getTargetGid(),
                    meshCommand.getSendResponseListener(),
                    meshCommand.getErrorListener(),
                    meshCommand.isEncryptionRequested()
            );
        }
    }

    /**
     * Adding a command that is already present moves it to the end, so each command appears at
     * most once.
     */
    static void addPending(MeshCommand meshCommand)
    {
        synchronized (pendingCommands)
        {
            // remove so we don't have any duplicates
            pendingCommands.remove(meshCommand);

            // always add to bottom of list
            pendingCommands.add(meshCommand);
        }
    }

    static boolean hasPending()
    {
        return !pendingCommands.isEmpty();
    }

    static void removePending(MeshCommand command)
    {
        synchronized (pendingCommands)
        {
            pendingCommands.remove(command);
        }
    }
}
