package com.taldera.sdk.data;

import android.annotation.SuppressLint;

import com.taldera.sdk.utils.EndianUtils;

/**
 * Tracks the sequence bytes for message sequencing.
 */
final class MessageCounter
{
    /**
     * The lock makes the increment and the wrap one step; volatile alone would not.
     */
    private final Object lock = new Object();

    private volatile int counter;

    // Singleton; access via getInstance().
    private static final MessageCounter INSTANCE = new MessageCounter();

    @SuppressLint("CommitPrefEdits")
    private MessageCounter()
    {
        // Use getInstance() instead.
    }

    public static MessageCounter getInstance()
    {
        return INSTANCE;
    }

    /**
     * Gets and increments the next byte for a message sequence.
     * <p/>
     * 0-255 are considered legal values.
     *
     * @return the next sequence byte
     */
    int nextSequenceByte()
    {
        synchronized (this.lock)
        {
            // The counter is incremented before it is returned, so the first value is 1. The
            // sequence runs 254, 255, 0, 1.
            this.counter++;
            if (this.counter > EndianUtils.MAX_INT_ONE_BYTE)
            {
                this.counter = 0;
            }
            return this.counter;
        }
    }
}
