/*
 * Checks the frequency validator and channel conversion, where a null result from the validator
 * means the selection is accepted and anything else names the problem. The default channels must
 * pass for mesh and for every pro rate mask, and a lone channel with its flag false must fail for
 * mesh. Two channels 10 kHz apart pass under one mask and fail under another.
 */
package com.taldera.sdk.data.frequencies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.taldera.sdk.data.DataRateMask;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

public class GTFrequencyValidatorTest {

    @Test
    public void defaultChannelsPassAndBadSelectionsAreNamed() throws Exception {
        List<GTFrequencyChannel> defaults = GTFrequencyChannel.getDefaultTaldeRaFrequencyChannels();
        assertNull(GTFrequencyValidator.isValidFrequencySelectionForMesh(defaults));
        for (DataRateMask mask : DataRateMask.getProRateMasks()) {
            assertNull(GTFrequencyValidator.isValidFrequencySelectionForPro(defaults, mask));
        }

        List<GTFrequencyChannel> noControl = Arrays.asList(new GTFrequencyChannel(151820000, false));
        assertNotNull(GTFrequencyValidator.isValidFrequencySelectionForMesh(noControl));

        List<GTFrequencyChannel> overlapping = Arrays.asList(
                new GTFrequencyChannel(151820000, true), new GTFrequencyChannel(151830000, false));
        assertNull(GTFrequencyValidator.isValidFrequencySelectionForPro(overlapping, DataRateMask.getProRateMasks()[0]));
        assertNotNull(GTFrequencyValidator.isValidFrequencySelectionForPro(overlapping, DataRateMask.getProRateMasks()[2]));
    }

    /**
     * Truncating 154602999.99999998 Hz would give 154602999, so the expected 154603000 shows the
     * MHz value is rounded to whole Hz.
     */
    @Test
    public void aComputedMhzValueGivesItsWholeHz() throws Exception {
        // 154.6 + 0.003 is 154.60299999999998 as a double.
        assertEquals(154603000, new GTFrequencyChannel(154.6 + 0.003, false).getFrequencyHz());
    }
}
