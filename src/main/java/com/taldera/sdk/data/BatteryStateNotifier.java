package com.taldera.sdk.data;

import com.taldera.sdk.TaldeRa;
import com.taldera.sdk.logs.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Class that handles generating notifications for the charging state of the taldera.
 */
final class BatteryStateNotifier
{
    /**
     * Every access synchronizes on this list, because notification runs on the UI thread while add
     * and remove may come from other threads.
     */
    private final List<BatteryStateListener> listeners = new ArrayList<>();

    private boolean charging;

    /**
     * Notifies the listeners on the UI thread.
     */
    private void notifyListeners()
    {
        // Each queued notification reads charging when it runs. A quick change and change back can
        // therefore deliver the latest value twice.
        TaldeRa.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (listeners)
                {
                    // A copy, so a listener may add or remove listeners from its callback.
                    for (BatteryStateListener listener : new ArrayList<>(listeners))
                    {
                        listener.onBatteryStateChanged(charging);
                    }
                }
            }
        });
    }

    /**
     * The method to set the {@link BatteryStateListener} that is added to {@link #listeners}.
     *
     * This listener is removed in {@link #removeListener}.
     *
     * @param listener The {@link BatteryStateListener} to add to the list.
     */
    void addListener(BatteryStateListener listener)
    {
        synchronized (listeners)
        {
            // Duplicate adds are ignored, so each listener fires once per change.
            if (!listeners.contains(listener))
            {
                listeners.add(listener);
            }
        }
    }

    /**
     * Method for setting the charging state and notifying listeners.
     *
     * @param isCharging The boolean representing whether or not the taldera is charging.
     */
    void setCharging(boolean isCharging)
    {
        // Only real transitions notify listeners. The initial state is false, so a first
        // setCharging(false) notifies no one.
        if (charging != isCharging)
        {
            charging = isCharging;
            Logger.d("Charging State Changed: %s", charging ? "Charging" : "Idle");
            notifyListeners();
        }
    }

    /**
     * Getter method for the charging state of the taldeRa.
     *
     * @return Whether or not the taldeRa is charging.
     */
    boolean isCharging()
    {
        return charging;
    }

    /**
     * Method to remove a listener from the {@link #listeners} list.
     *
     * @param listener The listener to remove.
     */
    void removeListener(BatteryStateListener listener)
    {
        synchronized (listeners)
        {
            listeners.remove(listener);
        }
    }
}
