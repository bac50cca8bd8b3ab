/*
 * Runs a fixed sequence that applies a frequency slot's settings to the connected radio: check the
 * connection, set the power level, set bandwidth and bitrate, then set the frequency channels. A
 * private InteractorState records the current step. advanceState moves the state forward and
 * starts the next step, and each step calls advanceState again on success or handleError on
 * failure. Every step result reaches the caller's listener as a SetInfoState value. Only one
 * sequence runs at a time, and a start while the state is not IDLE is rejected.
 */
package com.taldera.sdk.frequency;

import com.taldera.sdk.connection.GTConnectionManager;
import com.taldera.sdk.data.frequencies.FrequencySlot;
import com.taldera.sdk.logs.Logger;

public class SetFrequencySlotInfoInteractor
{
    private final GTConnectionManager connectionManager = GTConnectionManager.getInstance();
    private final PowerLevelSetter powerLevelSetter = new PowerLevelSetter();
    private final BandwidthBitrateSetter bandwidthSetter = new BandwidthBitrateSetter();
    private final FrequencyChannelSetter frequencyChannelSetter = new FrequencyChannelSetter();

    private SetFrequencySlotInfoListener listener;
    /**
     * Must be IDLE for a new sequence to start. It returns to IDLE after SET_ALL_SUCCESS or after
     * any failure.
     */
    private InteractorState state = InteractorState.IDLE;

    private enum InteractorState
    {
        IDLE,
        CHECKING_CONNECTION,
        SETTING_POWER_LEVEL,
        SETTING_BANDWIDTH_AND_BITRATE,
        SETTING_FREQUENCIES,
        COMPLETED,
    }

    public enum SetInfoState
    {
        NON_IDLE_STATE_ERROR,
        NOT_CONNECTED_ERROR,
        SET_POWER_LEVEL_SUCCESS,
        SET_POWER_LEVEL_ERROR,
        SET_BANDWIDTH_BITRATE_SUCCESS,
        SET_BANDWIDTH_BITRATE_ERROR,
        SET_FREQUENCIES_SUCCESS,
        SET_FREQUENCIES_ERROR,
        SET_ALL_SUCCESS,
    }

    public interface SetFrequencySlotInfoListener
    {
        void onInfoStateChanged(SetInfoState state);
    }

    /**
     * Held for the whole run and read by each step, so it is replaced only when the state is back
     * at IDLE.
     */
    private FrequencySlot frequencySlot;

    /**
     * Each case sets the next state before calling its step, because the step calls advanceState
     * again from its callback and would otherwise repeat the same step.
     */
    private void advanceState()
    {
        switch (state)
        {
            case IDLE:
                state = InteractorState.CHECKING_CONNECTION;
                checkConnection();
                break;
            case CHECKING_CONNECTION:
                state = InteractorState.SETTING_POWER_LEVEL;
                setPowerLevel();
                break;
            case SETTING_POWER_LEVEL:
                state = InteractorState.SETTING_BANDWIDTH_AND_BITRATE;
                setBandwidthAndBitrate();
                break;
            case SETTING_BANDWIDTH_AND_BITRATE:
                state = InteractorState.SETTING_FREQUENCIES;
                setFrequencies();
                break;
            case SETTING_FREQUENCIES:
                state = InteractorState.COMPLETED;
                finish();
                break;
            case COMPLETED:
                state = InteractorState.IDLE;
                break;
        }
    }

    /**
     * Callers notify the listener before calling this, so a retry started from inside an error
     * callback still sees a non-IDLE state and gets NON_IDLE_STATE_ERROR.
     */
    private void handleError()
    {
        Logger.w("Moving to idle after error occurred");
        state = InteractorState.IDLE;
    }

    private void checkConnection()
    {
        Logger.d("Checking taldeRa connection");
        // The check runs synchronously, so on success the power level command is dispatched before
        // setFrequencySlotInfoOnTaldera returns.
        boolean isConnected = connectionManager.isConnected();
        if (isConnected)
        {
            Logger.d("We are connected to the taldeRa");
            advanceState();
        }
        else
        {
            Logger.w("Not connected failure");
            listener.onInfoStateChanged(SetInfoState.NOT_CONNECTED_ERROR);
            handleError();
        }
    }

    private void setPowerLevel()
    {
        Logger.d("Attempting to set the power level");

        PowerLevel selectedPowerLevel = null;
        // Looks for a level whose wattage exactly equals the slot's maximum, so 5.0 selects FIVE.
        // Unlike PowerLevel.getPowerLevelFromWattsDouble there is no fallback, so 3.0 ends the run
        // with SET_POWER_LEVEL_ERROR.
        for (PowerLevel powerLevel : PowerLevel.values())
        {
            if (powerLevel.getWattsValue() == frequencySlot.getMaxPowerWatts())
            {
                selectedPowerLevel = powerLevel;
                break;
            }
        }

        if (selectedPowerLevel == null)
        {
            Logger.e("Unable to find selected power level");
            listener.onInfoStateChanged(SetInfoState.SET_POWER_LEVEL_ERROR);
            handleError();
            return;
        }

        powerLevelSetter.setPowerLevel(selectedPowerLevel, new PowerLevelSetter.PowerLevelListener()
        {
            @Override
            public void onSuccess()
            {
                Logger.d("Successfully set the power level");
                listener.onInfoStateChanged(SetInfoState.SET_POWER_LEVEL_SUCCESS);
                advanceState();
            }

            @Override
            public void onFailure()
            {
                Logger.w("Failed to set the power level");
                listener.onInfoStateChanged(SetInfoState.SET_POWER_LEVEL_ERROR);
                handleError();
            }
        });
    }

    private void setBandwidthAndBitrate()
    {
        Logger.d("Attempting to set the bandwidth and bitrate");
        // The slot supplies both indices, which select entries from the pro mask tables. An
        // out-of-range value throws rather than reaching onFailure.
        bandwidthSetter.setBandwidthBitrate(frequencySlot.getDataRateMaskId(), frequencySlot.getDataRateId(),
                new BandwidthBitrateSetter.BandwidthBitrateListener()
                {
                    @Override
                    public void onSuccess()
                    {
                        Logger.d("Successfully set the bandwidth bitrate");
                        listener.onInfoStateChanged(SetInfoState.SET_BANDWIDTH_BITRATE_SUCCESS);
                        advanceState();
                    }

                    @Override
                    public void onFailure()
                    {
                        Logger.w("Failed to set the bandwidth bitrate");
                        listener.onInfoStateChanged(SetInfoState.SET_BANDWIDTH_BITRATE_ERROR);
                        handleError();
                    }
                });
    }

    private void setFrequencies()
    {
        Logger.d("Attempting to set the frequencies");
        // Passes the same mask id used in the bandwidth step, so the channels are paired with that
        // mask.
        frequencyChannelSetter.setFrequencyChannels(frequencySlot.getFrequencyChannels(), frequencySlot.getDataRateMaskId(),
                new FrequencyChannelSetter.FrequencyChannelListener()
                {
                    @Override
                    public void onSuccess()
                    {
                        Logger.d("Successfully set frequencies");
                        listener.onInfoStateChanged(SetInfoState.SET_FREQUENCIES_SUCCESS);
                        advanceState();
                    }

                    @Override
                    public void onFailure()
                    {
                        Logger.w("Failed to set frequencies");
                        listener.onInfoStateChanged(SetInfoState.SET_FREQUENCIES_ERROR);
                        handleError();
                    }
                });
    }

    /**
     * Runs while the state is COMPLETED, so a SET_ALL_SUCCESS callback cannot start a new run. The
     * advanceState call afterwards moves the state to IDLE.
     */
    private void finish()
    {
        Logger.d("Completed successfully");

        listener.onInfoStateChanged(SetInfoState.SET_ALL_SUCCESS);
        advanceState();
    }

    public void setFrequencySlotInfoOnTaldera(FrequencySlot frequencySlot, SetFrequencySlotInfoListener listener)
    {
        if (state == InteractorState.IDLE)
        {
            // A running sequence keeps its own slot and listener.
            this.frequencySlot = frequencySlot;
            this.listener = listener;
            advanceState();
        }
        else
        {
            Logger.w("Attempted to set slot info while in non idle state");
            // Replies to the listener passed in this call, not the stored one, which still belongs
            // to the running sequence.
            listener.onInfoStateChanged(SetInfoState.NON_IDLE_STATE_ERROR);
        }
    }


}
