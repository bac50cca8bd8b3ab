package com.taldera.sdk.data;

import com.taldera.sdk.TaldeRa;

/**
 * Spaces mesh sends. After markSent, further sends wait until the timeout window has passed.
 */
final class CommandRateLimiter
{
    private static boolean delayPending = false;
    private final static Object lock = new Object();

    private static long lastSendTimeMs = 0;

    private static int timeoutOverrideMs = 0;

    private static GTDeviceType deviceType;

    private static int baudRate;

    /**
     * The connected device's type and its data rate, which the baud rate table is keyed by.
     */
    static void setDevice(GTDeviceType gtDeviceType, int rate)
    {
        deviceType = gtDeviceType;
        baudRate = rate;
    }

    static void markSent()
    {
        lastSendTimeMs = System.nanoTime() / 1000000L;
    }

    static void setTimeoutOverride(int timeoutS)
    {
        // Converts seconds to milliseconds; for example, 30 gives 30000. Values above about
        // 2,147,483 s overflow when cast to int. Zero or negative values leave the override off,
        // because only values greater than 0 are used.
        timeoutOverrideMs = (int)(timeoutS * 1000L);
    }

    /**
     * @return <code>true</code> if the command should be limited based on device, <code>false</code>
     * if the command can execute right away
     */
    static boolean requiresResponseWait(GTCommand gtCommand)
    {
        // Commands sent to a V1 device never wait.
        return gtCommand instanceof MeshCommand && deviceType != GTDeviceType.V1;
    }

    private static long getTimeoutMs()
    {
        // Order of precedence: the override, then the baud rate table, then 2000 ms. V1 and Mesh
        // always use 2000 ms unless overridden, and unlisted baud rates do too.
        int timeoutMs = 2000;

        if (timeoutOverrideMs > 0)
        {
            return timeoutOverrideMs;
        }

        // The baud rate only affects devices other than V1 and Mesh
        if (deviceType != GTDeviceType.V1 && deviceType != GTDeviceType.MESH)
        {
            switch (baudRate)
            {
                case 9600:
                    timeoutMs = 5000;
                    break;
                case 4800:
                    timeoutMs = 10000;
                    break;
                case 2000:
                    timeoutMs = 24000;
                    break;
                default:
                    break;
            }
        }

        return timeoutMs;
    }

    static boolean isWithinTimeout()
    {
        long elapsedMs = System.nanoTime() / 1000000L - lastSendTimeMs;
        return elapsedMs < CommandRateLimiter.getTimeoutMs();
    }

    private final static Runnable clearDelayRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            synchronized (lock)
            {
                // Reset before draining, so the drain can schedule a new delay.
                delayPending = false;
            }
            GTCommandCenter.getInstance().drainCommandQueue();
        }
    };

    static void scheduleDelayClear()
    {
        // Only 1 delay at a time allowed
        synchronized (lock)
        {
            // At most one clear runnable is scheduled at a time; later callers rely on it.
            if (delayPending)
            {
                return;
            }

            delayPending = true;
        }

        long elapsedMs = System.nanoTime() / 1000000L - lastSendTimeMs;
        // For example, timeout 5000 and elapsed 1200 gives a post after 3810 ms. If the window has
        // already passed, the delay is 10 ms or less (or negative) and the runnable runs almost at
        // once.
        long remainingDelay = CommandRateLimiter.getTimeoutMs() - elapsedMs;

        // add a small buffer to compensate for thread execution models
        TaldeRa.getUiThreadHandler().postDelayed(clearDelayRunnable, remainingDelay + 10);
    }

    /**
     * After this, the timeout comes from the device type and baud rate again.
     */
    static void clearTimeoutOverride()
    {
        timeoutOverrideMs = 0;
    }
}
