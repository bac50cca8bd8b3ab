package com.taldera.sdk.data;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Holds the commands waiting for the device and sends them one at a time, highest queuePriority first
 * (see {@link QueuePriority}); commands of equal priority keep their order. The next command goes out when
 * the current one is answered, times out or is aborted.
 */
final class CommandQueue {

    interface QueueListener {
        void onWriteCommandPackets(GTCommand command);
    }

    private final QueueListener listener;
    private final List<GTCommand> commands = new ArrayList<>();
    private boolean paused;

    /**
     * The command written to the device and waiting for its response, or null.
     */
    volatile GTCommand currentCommand;

    /**
     * When the last get-message pull was queued, in ms of the monotonic clock.
     */
    long lastPullMs;

    CommandQueue(QueueListener listener) {
        this.listener = listener;
    }

    void enqueue(GTCommand command) {
        enqueue(command, command.queuePriority);
    }

    void enqueue(GTCommand command, int priority) {
        synchronized (commands) {
            insert(command, priority);
        }
        processNext();
    }

    void enqueueAll(ArrayList<GTCommand> commandList) {
        synchronized (commands) {
            for (GTCommand command : commandList) {
                insert(command, command.queuePriority);
            }
        }
        processNext();
    }

    void enqueueAll(ArrayList<GTCommand> commandList, int priority) {
        synchronized (commands) {
            for (GTCommand command : commandList) {
                insert(command, priority);
            }
        }
        processNext();
    }

    private void insert(GTCommand command, int priority) {
        command.queuePriority = priority;
        int index = 0;
        while (index < commands.size() && commands.get(index).queuePriority >= priority) {
            index++;
        }
        commands.add(index, command);
    }

    /**
     * Holds the queued commands until {@link #resume()}; used while the device is disconnected.
     */
    void pause() {
        paused = true;
    }

    void resume() {
        paused = false;
        processNext();
    }

    /**
     * Writes the next command unless one is in flight or the queue is paused. Mesh sends wait until the
     * rate limiter's window since the last send has passed.
     */
    void processNext() {
        GTCommand next;
        synchronized (commands) {
            if (paused || currentCommand != null || commands.isEmpty()) {
                return;
            }
            next = commands.get(0);
            if (CommandRateLimiter.requiresResponseWait(next) && CommandRateLimiter.isWithinTimeout()) {
                CommandRateLimiter.scheduleDelayClear();
                return;
            }
            commands.remove(0);
            currentCommand = next;
        }
        GTCommandTimeoutTracker.scheduleTimeout(next);
        listener.onWriteCommandPackets(next);
    }

    /**
     * Sets the next command in motion: a current command that has been answered or has timed out is dropped.
     */
    void drain() {
        GTCommand current = currentCommand;
        if (current != null && current.responseReceived) {
            currentCommand = null;
        }
        processNext();
    }

    /**
     * Removes and returns the queued mesh commands addressed to the GID.
     */
    List<MeshCommand> getForGid(long gid) {
        List<MeshCommand> found = new ArrayList<>();
        synchronized (commands) {
            Iterator<GTCommand> iterator = commands.iterator();
            while (iterator.hasNext()) {
                GTCommand command = iterator.next();
                if (command instanceof MeshCommand && ((MeshCommand) command).getTargetGid() == gid) {
                    found.add((MeshCommand) command);
                    iterator.remove();
                }
            }
        }
        return found;
    }
}
