/*
 * Checks two values that SystemInfoResponseData derives from a 30-byte PRO buffer, with zeros
 * everywhere except a few bytes. The VSWR comes from byte 12. The temperatures come from bytes 4–5
 * and 10–11 as signed big-endian 16-bit values. A low byte of 0x80 or more must not be
 * sign-extended into the high byte, or 0x0190 would come out as -112 instead of 400.
 */
package com.taldera.sdk.responses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.taldera.sdk.data.GTDeviceType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SystemInfoResponseDataTest {

    @Test
    public void theReflectedPowerRatioGivesTheVSWR() {
        byte[] data = new byte[30];
        data[12] = 9;            // forward power 9 times the reflected: reflection 1/3, VSWR 2

        assertEquals(2.0, new SystemInfoResponseData(GTDeviceType.PRO, data).getVSWR(), 1e-9);
    }

    @Test
    public void temperaturesWithALowByteOf0x80OrMore() {
        byte[] data = new byte[30];
        data[4] = 0x01;          // PA temperature 0x0190 = 400
        data[5] = (byte) 0x90;
        data[10] = (byte) 0xFF;  // Si Labs temperature 0xFFF6 = -10
        data[11] = (byte) 0xF6;

        String info = new SystemInfoResponseData(GTDeviceType.PRO, data).toString();

        assertTrue(info, info.contains("PA TEMP: 400\n"));
        assertTrue(info, info.contains("SI LABS TEMP: -10\n"));
    }
}
