/*
 * Callback contract that reports whether the battery is charging after its state changes.
 */
package com.taldera.sdk.data;

public interface BatteryStateListener {

    void onBatteryStateChanged(boolean isCharging);
}
