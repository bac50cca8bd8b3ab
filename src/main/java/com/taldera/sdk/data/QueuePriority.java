package com.taldera.sdk.data;

/**
 * A set of constants which apply a priority to an operation within the taldera SDK.
 */
public final class QueuePriority
{
    /**
     * The lowest priority.
     */
    public final static int VERY_LOW = 0;

    /**
     * Low priority.
     */
    public final static int LOW = 1;

    /**
     * Medium priority.
     */
    public final static int MEDIUM = 2;

    /**
     * High priority.
     */
    public final static int HIGH = 3;

    /**
     * Typically used for the operations that need to be completed.
     */
    public final static int REQUIRED = 4;

    /**
     * Constants only. Priorities run from VERY_LOW 0 to REQUIRED 4.
     */
    private QueuePriority()
    {
    }
}
