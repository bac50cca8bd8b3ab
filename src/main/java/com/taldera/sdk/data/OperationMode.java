package com.taldera.sdk.data;

/**
 * This represents the possible operational modes of the taldeRa.
 */
public enum OperationMode
{
    /**
     * The taldeRa is off.
     */
    OFF(0),
    /**
     * The taldeRa is on.
     */
    ON(1),
    /**
     * The taldeRa is in relay mode.
     */
    RELAY(2),;

    /**
     * The numeric value of each mode. operationModeForInt maps it back.
     */
    private int mode;

    /**
     * A basic constructor that associates an `int` value with the respective {@link OperationMode}.
     *
     * @param mode The `int` value for the respective {@link OperationMode}.
     */
    OperationMode(int mode)
    {
        this.mode = mode;
    }

    /**
     * Returns the {@link OperationMode} for a given `int` value; unknown values map to {@link #ON}.
     *
     * @param value The `int` value representing a given mode of an {@link OperationMode}.
     * @return The {@link OperationMode} for a given `int` value.
     */
    public static OperationMode operationModeForInt(int value)
    {
        OperationMode mode;
        switch (value)
        {
            case 0:
                mode = OFF;
                break;
            case 1:
                mode = ON;
                break;
            case 2:
                mode = RELAY;
                break;
            // Any other value, e.g. 7 or -1, falls back to ON rather than throwing. So getMode()
            // of the result can differ from the input.
            default:
                mode = ON;
                break;
        }

        return mode;
    }

    /**
     * Returns the `int` value associated with the selected {@link OperationMode}.
     *
     * @return The `int` value for the selected {@link OperationMode}.
     */
    public int getMode()
    {
        return this.mode;
    }
}
