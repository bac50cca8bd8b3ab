package com.taldera.sdk.frequency;

import static org.junit.Assert.assertEquals;

import com.taldera.sdk.FakeTaldera;
import com.taldera.sdk.data.frequencies.FrequencySlot;
import com.taldera.sdk.frequency.SetFrequencySlotInfoInteractor.SetInfoState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A frequency slot goes to the radio step by step; its first device command meets the licence check. */
@RunWith(RobolectricTestRunner.class)
public class FrequencySlotInteractorTest {

    @Test
    public void slotStopsAtItsFirstFailingStepAndTheInteractorCanBeUsedAgain() {
        FakeTaldera radio = FakeTaldera.start(true);
        SetFrequencySlotInfoInteractor interactor = new SetFrequencySlotInfoInteractor();
        List<SetInfoState> states = new ArrayList<>();

        interactor.setFrequencySlotInfoOnTaldera(new FrequencySlot("Field", "RKT"), states::add);
        assertEquals(Collections.singletonList(SetInfoState.NOT_CONNECTED_ERROR), states);

        radio.advertiseAndConnect();
        int written = radio.commands.size();
        states.clear();
        interactor.setFrequencySlotInfoOnTaldera(new FrequencySlot("Field", "RKT"), states::add);
        ShadowLooper.idleMainLooper();
        // The power level is set first; the licence refuses it, so the bitrate and channels never start.
        assertEquals(Collections.singletonList(SetInfoState.SET_POWER_LEVEL_ERROR), states);
        assertEquals(written, radio.commands.size());

        states.clear();
        interactor.setFrequencySlotInfoOnTaldera(new FrequencySlot("Field", "RKT"), states::add);
        ShadowLooper.idleMainLooper();
        assertEquals(Collections.singletonList(SetInfoState.SET_POWER_LEVEL_ERROR), states);
    }
}
