/*
 * Runs commands built by the command factory through the fake radio and checks both the bytes
 * written and how replies, silences and refusals reach the listeners. The inherited factory,
 * center, radio and errors fields are shared by all the tests, and each run sends one command. The
 * tests cover public GTCommandCenter calls refused by the licence, the parsing of system info,
 * LED, debug info, emergency message and RSSI replies, and command timeouts that let the queue
 * move on. They also cover how stored date-time text is formatted, how mesh sends are spaced
 * according to device type and data rate, and a battery listener that removes itself while being
 * notified.
 */
package com.taldera.sdk.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.taldera.sdk.FakeTaldera;
import com.taldera.sdk.caches.FrequencySetCache;
import com.taldera.sdk.caches.LedStatusCache;
import com.taldera.sdk.responses.RssiInfo;
import com.taldera.sdk.responses.SystemInfoResponseData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CommandPipelineTest extends PipelineTestBase {

    @Test
    public void setGidReachesTheDeviceAndThePublicCallsAreRefusedByTheLicence() {
        List<GTResponse> replies = new ArrayList<>();
        // The set-GID body has code 0x01 at offset 0. Offsets 2 to 11 hold the GID as eight
        // big-endian bytes followed by two zero bytes, which is what putLong into a 10-byte buffer
        // produces.
        run(factory.createSetGidCommand(Destination.forGid(FakeTaldera.MY_GID), replies::add, errors::add));

        byte[] body = lastSent();
        assertEquals(0x01, body[0]);
        assertArrayEquals(ByteBuffer.allocate(10).putLong(FakeTaldera.MY_GID).array(), Arrays.copyOfRange(body, 2, 12));
        assertEquals(GTResponse.GTCommandResponseCode.POSITIVE, replies.get(0).getResponseCode());

        // The write count and the LED cache are captured first, so the assertions below can show
        // that the refused calls sent nothing and changed no cached state.
        int written = radio.commands.size();
        boolean ledBefore = LedStatusCache.isLedActive();
        center.setTaldeRaGID(FakeTaldera.MY_GID + 1, "Me", replies::add, errors::add);
        center.sendMessage("hi".getBytes(), 7770001, response -> replies.add(response), errors::add, true);
        center.sendGetSystemInfo(info -> { }, errors::add);
        center.sendSetLedActive(replies::add, errors::add, !ledBefore);
        ShadowLooper.idleMainLooper();

        // Each of the four public calls reports at least one error, and every error carries the
        // invalid-app-token code.
        assertTrue(errors.size() >= 4);
        for (GTError error : errors) {
            assertEquals(GTError.INVALID_APP_TOKEN_CODE, error.getCode());
        }
        assertEquals(written, radio.commands.size());
        // Only the earlier set-GID reply is present, so none of the refused calls reached a
        // response listener.
        assertEquals(1, replies.size());
        assertEquals(ledBefore, LedStatusCache.isLedActive());
    }

    @Test
    public void deviceReportsSettingsAndTheStoredEmergencyMessageAreAnswered() {
        // Bytes 7 to 9 carry the firmware version, read back as "1.2.3", and the twelve bytes from
        // offset 13 carry the serial number.
        byte[] info = new byte[30];
        info[3] = 100;
        info[7] = 1;
        info[8] = 2;
        info[9] = 3;
        System.arraycopy("TR0123456789".getBytes(), 0, info, 13, 12);
        byte[] fault = new byte[32];
        fault[0] = 0x20;
        // Each answer begins with its positive code: 0x44 for command 0x04 and 0x66 for 0x26. The
        // debug-info answer wraps the 32 fault bytes in a TLV of type 41.
        radio.responder = body -> {
            switch (body[0]) {
                case 0x04:
                    return FakeTaldera.concat(new byte[]{0x44}, info);
                case 0x26:
                    return FakeTaldera.concat(new byte[]{0x66}, TLVSection.createDataFromTLV(41, fault));
                default:
                    return radio.standardAnswer(body);
            }
        };
        List<SystemInfoResponseData> infos = new ArrayList<>();
        List<GTResponse> replies = new ArrayList<>();

        GTCommand systemInfo = factory.createSystemInfoCommand();
        // The factory's system-info command is given a listener here that parses the reply as a
        // MESH device.
        systemInfo.responseListener = response -> infos.add(new SystemInfoResponseData(GTDeviceType.MESH, response.getMessageData()));
        run(systemInfo);
        run(factory.createSetLedActiveCommand(replies::add, errors::add, false));
        // The LED setting travels in TLV section 39, and false is encoded as the single byte 0.
        byte[] ledSetting = sections(lastSent()).get(39);
        run(factory.createGetBasicDebugInfoCommand(replies::add, errors::add));
        run(factory.createStoreEmergencyMessageCommand("Help, at the launch pad", replies::add, errors::add));

        assertEquals("1.2.3", infos.get(0).getFirmwareVersion().toString());
        assertEquals("TR0123456789", infos.get(0).getTaldeRaSerialNumber());
        assertArrayEquals(new byte[]{0}, ledSetting);
        assertEquals(GTResponse.GTCommandResponseCode.POSITIVE, replies.get(0).getResponseCode());
        // The debug-info reply is read as a TLV list, and its first section must be the same
        // type-41 block the responder sent.
        TLVSection bdi = TLVSection.tlvSectionsFromDataEmptyListIfException(replies.get(1).getMessageData()).get(0);
        assertEquals(41, bdi.getType());
        assertArrayEquals(fault, bdi.getValue());
        // The last write is the emergency-message store, code 0x2C, and its positive reply is the
        // third entry in replies.
        assertEquals(0x2C, lastSent()[0]);
        assertEquals(3, replies.size());
        assertTrue(errors.isEmpty());
    }

    @Test
    public void rawRssiReplyReachesItsListener() {
        byte[] rssi = {3, 2, 1, 0x78, 0x64, (byte) 0x8C, 0x6E, 0x5A, (byte) 0x82, 0x3C, 0x32, 0x46};
        radio.responder = body -> body[0] == 0x23 ? FakeTaldera.concat(new byte[]{0x63}, rssi) : radio.standardAnswer(body);
        List<String> infos = new ArrayList<>();

        // as GTCommandCenter.sendGetTrxRssi wires it
        GTCommand command = factory.createGetTrxRssiCommand();
        // The expected text is RssiInfo.toString applied to the twelve reply bytes, after the 0x63
        // code is removed.
        command.responseListener = response -> infos.add(new RssiInfo(response.getMessageData()).toString());
        command.errorListener = errors::add;
        run(command);

        assertEquals(Collections.singletonList("Channel Index: 3\n0:Avg=-70 Min=-80 Max=-60\n"
                + "1:Avg=-75 Min=-85 Max=-65\n0:Avg=-100 Min=-105 Max=-95\n"), infos);
        assertTrue(errors.isEmpty());
    }

    @Test
    public void unansweredCommandsTimeOutTheQueueMovesOnAndAMeshSendIsResent() {
        // Set-GID (0x01) and mesh send (0x03) get no answer; every other command gets the standard
        // reply.
        radio.responder = body -> body[0] == 0x01 || body[0] == 0x03 ? null : radio.standardAnswer(body);
        List<GTResponse> replies = new ArrayList<>();
        List<GTError> meshErrors = new ArrayList<>();

        run(factory.createSetGidCommand(Destination.forGid(FakeTaldera.MY_GID), replies::add, errors::add));
        run(factory.createEchoCommand(replies::add, errors::add));
        // The echo is queued behind the unanswered set-GID, so the last write is still 0x01.
        assertEquals(0x01, lastSent()[0]);
        // Six seconds pass the set-GID timeout. It fails with a timeout error, and then the queued
        // echo (0x00) is written and answered, giving exactly one reply.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);

        assertEquals(GTError.COMMAND_TIME_OUT_ERROR_CODE, errors.get(0).getCode());
        assertEquals(0x00, lastSent()[0]);
        assertEquals(1, replies.size());

        run(factory.createSendMessageCommand("ping".getBytes(), Destination.forGid(7770001), response -> { }, meshErrors::add, false));
        // The write count after the unanswered mesh send; the unchanged count after seven more
        // seconds shows that the refused resend wrote nothing.
        int sends = radio.commands.size();
        ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS);

        // The resend with more hops goes through the public send path, which the licence refuses.
        assertEquals(1, meshErrors.size());
        assertEquals(GTError.INVALID_APP_TOKEN_CODE, meshErrors.get(0).getCode());
        assertEquals(sends, radio.commands.size());
    }

    @Test
    public void storedDateTimeIsInTwentyFourHourTimeAndItsRefusalIsNegative() {
        // An afternoon hour where the test runs: 15:xx local time.
        TimeZone zone = TimeZone.getDefault();
        // Worked example: for a UTC hour of 3, (15 - 3 + 36) % 24 - 12 = -12, giving GMT-12:00,
        // and 3 - 12 wraps to 15 local time. Adding 36 keeps the operand positive, so the offset
        // stays between -12 and +11.
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.US, "GMT%+03d:00", (15 - utcHour + 36) % 24 - 12)));
        radio.responder = body -> body[0] == 0x16 ? new byte[]{(byte) 0xD6} : radio.standardAnswer(body);
        List<GTResponse> replies = new ArrayList<>();
        try {
            run(factory.createStoreDateTimeCommand("Help", replies::add, errors::add));

            // Section 9 holds the time as a 4-byte count of seconds, and section 8 holds the same
            // moment as text. At hour 15 a 24-hour HH pattern differs from a 12-hour one, so a
            // wrong pattern would fail this check.
            long seconds = ByteBuffer.wrap(sections(lastSent()).get(9)).getInt();
            assertEquals(new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.US).format(new Date(seconds * 1000)),
                    new String(sections(lastSent()).get(8)));
        } finally {
            // Restoring the default zone in finally keeps the shifted zone from leaking into later
            // tests, even if an assertion fails.
            TimeZone.setDefault(zone);
        }
        // The 0xD6 answer to 0x16 is not the positive code, and the listener receives it as a
        // negative response with no error.
        assertEquals(GTResponse.GTCommandResponseCode.NEGATIVE, replies.get(0).getResponseCode());
        assertTrue(errors.isEmpty());
    }

    @Test
    public void meshSendsWaitByTheRadiosDataRateButNotOnAV1() {
        List<GTSendMessageResponse> sent = new ArrayList<>();

        // The connection reports a V1 radio: its mesh sends go out back to back.
        center.onDeviceTypeChanged(GTDeviceType.V1);
        // Changing the device type rebuilds the command factory, so the local reference must be
        // refreshed before building more commands.
        factory = center.commandFactory;
        run(factory.createSendMessageCommand("one".getBytes(), Destination.forGid(1111111111L), sent::add, errors::add, false));
        run(factory.createSendMessageCommand("two".getBytes(), Destination.forGid(1111111111L), sent::add, errors::add, false));
        assertEquals(2, meshSends());

        // A PRO radio at 2000 bit/s spaces them by 24 s, so 3 s after a send the next one still waits.
        FrequencySetCache.setDataRateMaskId(0);
        FrequencySetCache.setDataRateId(0);
        center.onDeviceTypeChanged(GTDeviceType.PRO);
        factory = center.commandFactory;
        run(factory.createSendMessageCommand("three".getBytes(), Destination.forGid(1111111111L), sent::add, errors::add, false));
        // The last send time is set to 3000 ms ago, measured in nanoTime milliseconds, so the 24 s
        // spacing still holds back the fourth send.
        ReflectionHelpers.setStaticField(CommandRateLimiter.class, "lastSendTimeMs", System.nanoTime() / 1000000L - 3000);
        run(factory.createSendMessageCommand("four".getBytes(), Destination.forGid(1111111111L), sent::add, errors::add, false));
        // One, two and three are written and four is held. Only three send listeners have fired
        // and nothing was reported as an error.
        assertEquals(3, meshSends());
        assertEquals(3, sent.size());
        assertTrue(errors.isEmpty());
    }

    private long meshSends() {
        // Counts the written bodies whose code is 0x03, the mesh send command.
        return radio.commands.stream().filter(body -> body[0] == 0x03).count();
    }

    @Test
    public void aBatteryListenerMayRemoveItselfWhenTold() {
        List<Boolean> heard = new ArrayList<>();
        center.addBatteryStateListener(new BatteryStateListener() {
            @Override
            public void onBatteryStateChanged(boolean isCharging) {
                // Removing itself while it is being notified does not stop the next listener from
                // hearing the change, as the assertion below shows.
                center.removeBatteryStateListener(this);
            }
        });
        center.addBatteryStateListener(heard::add);

        center.handleDeviceChargingState(true);
        ShadowLooper.idleMainLooper();

        assertEquals(Collections.singletonList(true), heard);
    }
}
