/*
 * Plays Bluetooth LE rocket sensors and USB serial boards against the app's peripheral actions.
 * The page discovers devices, sets them up with peripSetup, sends commands with peripWrite and
 * polls peripRead, while telemetry and results frames come back as scriptHandler calls.
 * RocketSensor and SerialBoard play the hardware, and PlayPage.scripts lets each sensor registered
 * in page.sensors answer the app's scans. Each action names its device through vid, pid and uid
 * query fields. Device state in BluetoothService and UsbSerialBridge is static, so the After hook
 * clears it between tests.
 */
package com.privizo.insanerockets;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Bluetooth LE and USB serial peripherals, from the page through BluetoothService and UsbSerialBridge. */
@RunWith(RobolectricTestRunner.class)
public class PeripheralsTest {

    private static final String SENSOR = "C0:FF:EE:00:00:07";
    private final PlayPage page = new PlayPage();

    @After
    public void stopDevices() {
        // Without this cleanup, a later test would inherit the previous test's connections, its
        // device list and a running USB poller.
        BluetoothService.disconnectAllDevices();
        BluetoothService.devices.clear();
        UsbSerialBridge.stopPoller();
    }

    /** What the page reads from the device (peripRead, again and again) until it matches pattern or ms pass. */
    private String readUntil(String device, String pattern, long ms) throws Exception {
        // Each round first runs scripts(), so sensors answer scans and queued callbacks run, then
        // appends the read unless it is the single space that means nothing is waiting. The loop
        // stops once the whole text matches or time runs out, and it returns whatever text it has
        // gathered either way.
        StringBuilder got = new StringBuilder();
        for (long end = System.currentTimeMillis() + ms; !got.toString().matches(pattern)
                && System.currentTimeMillis() < end; Thread.sleep(50)) {
            page.scripts();
            String r = page.act("peripRead?" + device);
            got.append(r.equals(" ") ? "" : r);
        }
        return got.toString();
    }

    @Test
    public void bleSensorIsFoundThenAnswersCommandsAndSendsTelemetry() throws Exception {
        InsaneRockets app = page.start();
        RocketSensor sensor = new RocketSensor(SENSOR, "Rocket-7");
        page.sensors.put(SENSOR, sensor);

        page.act("btinsanediscoverstart");
        // Discovery reports the sensor once, as a BTItem whose escaped JSON holds its name,
        // address and signal strength.
        assertEquals(Collections.singletonList("scriptHandler(\"BTItem\",\"{\\\"name\\\":\\\"Rocket-7\\\","
                + "\\\"address\\\":\\\"" + SENSOR + "\\\",\\\"rssi\\\":-58}\")"), page.scripts());
        page.act("btinsanediscoverend");
        // Ending discovery leaves no LE scan active.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().isEmpty());

        // the app looks for the sensor after 15 s, connects, asks its version twice and sends init
        String device = "vid=BT&pid=R7&uid=" + SENSOR;
        // A BLE setup with empty f and d=0 answers the device's ids as JSON with C at 0; after the
        // write below, C reads 1.
        assertEquals("{\"VID\":\"BT\",\"PID\":\"R7\",\"UID\":\"" + SENSOR + "\",\"C\":0}",
                page.act("peripSetup?" + device + "&f=&d=0&init=at%20rate%2010%200&r=0"));
        // Each exchange reads back as ':.0', the command, CR, the reply and CR. Here the version
        // command answers 263 twice, then the init answers '10 0'.
        String started = ":.0v \r263\r:.0v \r263\r:.0r \r10 0\r";
        assertTrue(readUntil(device, started, 25000).matches(started));
        assertTrue(page.act("peripWrite?" + device + "&txt=at%20get%20A3").endsWith("\"C\":1}"));
        String register = ":.0g 67\r670 6700\r";
        assertTrue(readUntil(device, register, 3000).matches(register));

        sensor.telemetry(4321, 152.25f, 1.5f, 80, 0.5f, -1, 1.25f);
        // With altitudeLocked set, the second frame leaves app.altitude at the first frame's
        // 152.25, as the check below confirms.
        app.altitudeLocked = true;
        sensor.telemetry(4322, 160f, 1.5f, 80, 0, 0, 1);
        sensor.results(1, 2, 3, 4, 5, -6, 7);
        List<String> scripts = page.scripts();
        String ids = "\"BT\",\"R7\",\"" + SENSOR + "\",";
        // The three acceleration fields come back scaled by 128/127: 0.5 becomes 0.503937, -1
        // becomes -1.007874 and 1.25 becomes 1.2598425.
        assertEquals("scriptHandler(\"BTTele\"," + ids + "4321,152.25,1.5,80.0,0.503937,-1.007874,1.2598425)",
                scripts.get(0));
        // The results frame arrives as the third script run, as a BTV call with its seven values.
        assertEquals("scriptHandler(\"BTV\"," + ids + "1,2,3,4,5,-6,7)", scripts.get(2));
        assertEquals(152.25f, app.altitude, 0);
    }

    @Test
    public void bleLinkTakesBareAndBadCommandsReacksRepeatsAndReconnects() throws Exception {
        page.start();
        RocketSensor sensor = new RocketSensor(SENSOR, "Rocket-7");
        page.sensors.put(SENSOR, sensor);
        page.act("peripSetup?vid=BT&pid=X1&uid=C0:FF:EE:00:00:09&f=&d=0&init=&r=0");   // never in range
        String device = "vid=BT&pid=R7&uid=" + SENSOR;
        page.act("peripSetup?" + device + "&f=&d=0&init=&r=0");
        // (?s) lets '.' cross the carriage returns, and {4} requires four version exchanges in the
        // gathered text.
        String versions = "(?s)(.*:.0v \r263\r){4}";   // both kick-offs
        assertTrue(readUntil(device, versions, 30000).matches(versions));

        page.act("peripWrite?" + device + "&txt=at%20v");
        // A bare 'at v' is answered exactly once: splitting on 'v ' yields one exchange.
        assertEquals(1, readUntil(device, ":.0v \r263\r", 3000).split("v ").length - 1);
        page.act("peripWrite?vid=BT&pid=Z&uid=C0:FF:EE:00:00:0A&txt=at%20v");
        // A write to an address that was never set up produces nothing on the set-up device within
        // 500 ms.
        assertEquals("", readUntil(device, ".+", 500));
        assertTrue(page.act("peripWrite?" + device + "&txt=at%20get%20x").endsWith("\"C\":1}"));
        // An unknown get command reads back as :::FAIL:::.
        assertEquals(":::FAIL:::", readUntil(device, ".+", 1000));

        sensor.periodicTwice(7);
        // This waits up to 3 s for the sensor to count acks for both of its periodic frames.
        for (long end = System.currentTimeMillis() + 3000; sensor.acks.get() < 2 && System.currentTimeMillis() < end; )
            Thread.sleep(50);
        assertEquals(2, sensor.acks.get());

        BluetoothService.disconnectAllDevices();
        // Dropping every device also stops scanning; a new setup then reconnects and goes through
        // the version exchange again.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().isEmpty());
        page.act("peripSetup?" + device + "&f=&d=0&init=&r=0");
        assertTrue(readUntil(device, "(?s).*:.0v \r263\r.*", 25000).contains("0v \r263\r"));
    }

    @Test
    public void usbBoardIsListedAllowedAndAdoptsItsIdThenAnswers() throws Exception {
        page.start();
        SerialBoard board = new SerialBoard(0x2A19, 0x0C05, "RKT00007", false);
        // Each attached board is listed as hex VID,PID without leading zeros, so 0x0C05 prints as
        // C05.
        assertEquals("2A19,C05\n", page.act("usbListCsv"));
        page.act("usbInit?m=onUsbReady");
        board.allow();
        // onUsbReady runs only once the user has allowed the board.
        assertEquals(Collections.singletonList("onUsbReady()"), page.scripts());

        // Setup answers the id the board reports to the init command.
        assertEquals("RKT00007", page.act("peripSetup?vid=2A19&pid=C05&f=7e1&d=9600&init=id%20get%0D&r=20"));
        assertEquals(Arrays.asList(9600, 0, 2, 7), board.lineCoding);  // baud, 1 stop bit, even parity, 7 data bits
        assertEquals(1, Collections.frequency(board.controlLines, 1));  // the reset pulse on DTR
        String device = "vid=2A19&pid=C05&uid=RKT00007";
        assertEquals("{\"VID\":\"2A19\",\"PID\":\"C05\",\"UID\":\"RKT00007\",\"C\":1}", page.act("peripWrite?" + device + "&txt=ver%0D"));
        // The board echoes the command, answers, ends each line with \n\r and finishes with the >
        // prompt that readUntil waits for.
        assertEquals("ver\n\r00000008\n\r>", readUntil(device, "(?s).*>", 3000));
    }

    @Test
    public void twoBoardsAttachedAreEachSetUpAndReadOnTheirOwn() throws Exception {
        page.start();
        new SerialBoard(0x2341, 0x43, "BOARD42", false).allow();
        new SerialBoard(0x2A19, 0x0C05, "RELAY9", false).allow();

        for (String board : new String[]{"vid=2341&pid=43&uid=BOARD42", "vid=2A19&pid=C05&uid=RELAY9"}) {
            String id = board.substring(board.indexOf("uid=") + 4);
            // The uid is swapped for setup parameters, so setup must pick the board by vid and pid
            // alone; it answers that board's id.
            assertEquals(id, page.act("peripSetup?" + board.replace("uid=" + id, "f=8n1&d=115200&init=id%20get%0D&r=0")));
            page.act("peripWrite?" + board + "&txt=id%20get%0D");
            // Each board's reads hold only its own echo and id.
            assertEquals("id get\n\r" + id + "\n\r>", readUntil(board, "(?s).*>", 3000));
        }
    }

    @Test
    public void boardWithoutPromptIsFoundAndReconfiguredOnOneConnection() throws Exception {
        page.start();
        SerialBoard board = new SerialBoard(0x2A19, 0x0C05, "RKT00008", false);
        // Without a prompt, the reply ends at the answer line, as the pattern below expects.
        board.prompt = false;
        board.allow();
        assertEquals("RKT00008", page.act("peripSetup?vid=2A19&pid=C05&f=8n1&d=115200&init=id%20get%0D&r=0"));
        String device = "vid=2A19&pid=C05&uid=RKT00008";
        // A second setup with new line settings reuses the single open connection.
        assertEquals("RKT00008", page.act("peripSetup?" + device + "&f=7e1&d=9600&init=id%20get%0D&r=0"));
        page.act("peripWrite?" + device + "&txt=ver%0D");
        assertEquals("ver\n\r00000008\n\r", readUntil(device, "(?s).*8\n\r", 3000));
        assertEquals(Arrays.asList(9600, 0, 2, 7), board.lineCoding);
        assertEquals(1, board.openConnections.size());
    }

    @Test
    public void boardThatNeverAnswersReadsAsFail() throws Exception {
        page.start();
        new SerialBoard(0x403, 0x6001, "FTX", true).allow();
        // A board that never answers makes setup reply a single space instead of an id; reads then
        // give :::FAIL:::.
        assertEquals(" ", page.act("peripSetup?vid=403&pid=6001&f=8n1&d=115200&init=id%20get%0D&r=0"));
        page.act("peripWrite?vid=403&pid=6001&txt=ver%0D");
        assertEquals(":::FAIL:::", readUntil("vid=403&pid=6001", ".+", 3000));
    }
}
