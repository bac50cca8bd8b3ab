/*
 * Bridges USB serial devices to callers. Each instance is matched to one attached device by its
 * vendor and product hex IDs and by an identifier line the device returns to an identification
 * command. All instances live in a static copy-on-write array plus a map keyed "vid|pid|uid".
 * Callers queue a command with queueCommand, which wakes the single shared PollerThread. That
 * thread calls flushPending on every bridge, which writes the command under the responses lock,
 * reads the reply and hands it to the static listener. usbManager must be set before any connect,
 * and failures are reported in-band as the text ":::FAIL:::".
 */
package com.privizo.insanerockets;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;

import com.hoho.android.usbserial.driver.CdcAcmSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

//Java wraper object from USB Serial Devices.
public class UsbSerialBridge
{
    /**
     * Keyed "vid|pid|uid"; a bridge that learns its UID during connect removes its old key and
     * re-inserts itself under the new one.
     */
    private static HashMap<String, UsbSerialBridge> bridgesByKey = new HashMap<String, UsbSerialBridge>();
    /**
     * Replaced wholesale on each add rather than mutated, so loops over it, including the poller
     * thread's, work on a complete snapshot; volatile publishes the new reference to other
     * threads.
     */
    private static volatile UsbSerialBridge[] bridges = new UsbSerialBridge[0];
    /**
     * Shared by all bridges; stopPoller sets it to null, which the poll loop checks in order to
     * end.
     */
    public static PollerThread poller = null;
    /**
     * Must be assigned before connect runs, since connect calls getDeviceList on it.
     */
    public static UsbManager usbManager = null;
    /**
     * Receives each reply read after a flushed command, including ":::FAIL:::" replies.
     */
    public static RequestCallback listener = null;

    /**
     * Linear search by label, so the first bridge with an equal label wins whatever its IDs; when
     * none matches, a new bridge is created, which also starts the poller if it is not running.
     */
    public static UsbSerialBridge getOrAddByLabel(String vid, String pid, String uid, String label)
    {
        for (UsbSerialBridge bridge : bridges)
        {
            if(label.compareTo(bridge.label) == 0)
                return bridge;
        }
        return addBridge(vid, pid, uid, label);
    }
    /**
     * Does not check for an existing key: adding the same vid, pid and uid twice replaces the map
     * entry while both bridges stay in the array.
     */
    public static UsbSerialBridge addBridge(String vid, String pid, String uid, String label)
    {
        String key = vid + "|" + pid + "|" + uid;
        UsbSerialBridge bridge = new UsbSerialBridge(vid, pid, uid, label);
        bridgesByKey.put(key, bridge);
        //build the new array AND SWAP IT OUT
        UsbSerialBridge[] newArray = new UsbSerialBridge[bridges.length + 1];
        System.arraycopy(bridges, 0, newArray, 0, bridges.length);
        newArray[newArray.length - 1] = bridge;
        // Assigning the finished array in one step means a concurrent reader sees either the old
        // array or the full new one, never a partly filled one.
        bridges = newArray;
        return bridge;
    }
    /**
     * Exact key lookup, e.g. vid "1A", pid "2B", uid "" gives key "1A|2B|"; a bridge whose UID was
     * learned after creation is found only under its new key.
     */
    public static UsbSerialBridge getOrAddByIds(String vid, String pid, String uid, String label)
    {
        String key = vid + "|" + pid + "|" + uid;
        UsbSerialBridge bridge = bridgesByKey.get(key);
        if(bridge == null)
            return addBridge(vid, pid, uid, label);
        else
            return bridge;
    }
    /**
     * Disconnected bridges have deviceName "", so an empty argument matches the first disconnected
     * bridge; returns null when nothing matches.
     */
    static UsbSerialBridge findByDeviceName(String deviceName)
    {
        for (UsbSerialBridge bridge : bridges)
        {
            if(bridge.deviceName.compareTo(deviceName) == 0)
                return bridge;
        }
        return null;
    }
    /**
     * vid and pid must be uppercase hex without leading zeros to match the strings built in
     * connect; an empty uid means it is not yet learned.
     */
    String vid, pid, uid, label;
    /**
     * Set by configure; the next flushPending consumes it and reconnects before sending anything.
     */
    Boolean reconnectPending = false;
    /**
     * System name of the USB device this bridge holds; other bridges skip any device whose name is
     * held here, and disconnect clears it.
     */
    String deviceName = "";
    /**
     * Three characters: a data-bits digit, a parity letter n, o or e, and a stop-bits digit that
     * is parsed but not applied.
     */
    String settings = "8n1";
    /**
     * Identification command sent on connect; the device's reply line becomes uid or is checked
     * against it.
     */
    String command = "id get\r";
    int baudRate = 19200;
    UsbDevice device = null;
    UsbDeviceConnection connection = null;
    UsbSerialDriver driver = null;
    UsbSerialPort port = null;
    /**
     * Set while connect runs, so nested connect calls from writeData or readResponse return at
     * once instead of rescanning.
     */
    volatile boolean scanning = false;
    /**
     * Holds at most one pending command; guarded by the responses lock.
     */
    StringBuilder outgoing = new StringBuilder();
    /**
     * Serves as the lock around outgoing, port I/O in flushPending and reconnects; its contents
     * are read and cleared by takeResponse.
     */
    StringBuilder responses = new StringBuilder();

    /**
     * Creating any bridge starts the shared poller if none is running; the port itself opens
     * lazily on the first write, read, configure or startAll.
     */
    UsbSerialBridge(String vid_, String pid_, String uid_, String label_)
    {
        vid = vid_;
        pid = pid_;
        uid = uid_;
        label = label_;
        startPoller();
    }

    /**
     * Returns "" on success or ":::FAIL:::"; a missing port triggers connect, and a failed write
     * gets one disconnect, reconnect and retry, each write with a 50 ms timeout.
     */
    private String writeData(String cmd)
    {
        String retval = "";
        if(port == null)
            connect();
        if(port != null)
        {
            try
            {
                // getBytes uses the platform default charset.
                port.write(cmd.getBytes(), 50);
            }
            catch (IOException e)
            {
                //try to reconnect
                disconnect();
                connect();
                if(port != null) {
                    try {
                        port.write(cmd.getBytes(), 50);
                    } catch (IOException ex) {
                        disconnect();
                        retval = ":::FAIL:::";
                    }
                }
                else
                    retval = ":::FAIL:::";

            }
        }
        else
            retval = ":::FAIL:::";
        return retval;
    }

    /**
     * Runs on the poller thread for every bridge on every wake; holding responses stops
     * queueCommand and configure from changing outgoing or the port mid-exchange.
     */
    private void flushPending()
    {
        synchronized (responses)
        {
            // The pending reconnect is applied before sending, so a queued command goes out with
            // the new settings.
            if(reconnectPending)
            {
                reconnectPending = false;
                disconnect();
                connect();
            }
            if(outgoing.length() > 0)
            {
                writeData(outgoing.toString());
                // Cleared after writing whether or not the write failed, so a failed command is
                // not resent; the reply, or ":::FAIL:::", still goes to the listener.
                outgoing.setLength(0);
                readAndNotify();
            }
        }
    }

    /**
     * Nulling poller ends the run loop at its next check, while interrupt breaks a wait in
     * progress; every bridge then releases its port and device name.
     */
    public static void stopPoller()
    {
        if(poller != null)
        {
            poller.interrupt(); //flag for interrupt
            poller = null;
            //shut down all ports
            for (int bridge = 0; bridge < bridges.length; bridge++) {
                bridges[bridge].disconnect();
            }
        }
    }
    /**
     * Instance method because PollerThread is an inner class that needs an enclosing bridge,
     * although the thread walks all bridges.
     */
    private void startPoller()
    {
        if(poller == null)
        {
            poller = new PollerThread();
            poller.start();
        }
    }
    /**
     * Acts only when bridges exist and no poller runs, e.g. after stopPoller: it reconnects each
     * bridge, then restarts the poller.
     */
    public static void startAll()
    {
        if(bridges.length > 0 && poller == null)
        {
            for (int bridge = 0; bridge < bridges.length; bridge++)
                bridges[bridge].connect();
            if(bridges.length > 0)
                bridges[0].startPoller();
        }
    }

    /**
     * Skips this bridge, so a device it already holds does not count as claimed.
     */
    UsbSerialBridge findOtherByDeviceName(String deviceName)
    {
        for (UsbSerialBridge bridge : bridges)
        {
            if(bridge == this) continue;
            if(bridge.deviceName.compareTo(deviceName) == 0)
                return bridge;
        }
        return null;
    }
    /**
     * Checked before adopting a learned UID, so connect does not take a UID another bridge with
     * the same vid and pid already has.
     */
    UsbSerialBridge findOtherByIds(String vid, String pid, String uid)
    {
        for (UsbSerialBridge bridge : bridges)
        {
            if(bridge == this)
                continue;
            if(bridge.vid.compareTo(vid) == 0 && bridge.pid.compareTo(pid) == 0 && bridge.uid.compareTo(uid) == 0)
                return bridge;
        }
        return null;
    }
    /**
     * Returns " " without reconnecting when the lowercase settings and baud match and a device is
     * held; cmd is then ignored. Otherwise it stores all three, reconnects at once under the
     * responses lock and also flags reconnectPending, so the poller reconnects once more. Returns
     * uid, or " " when none is known.
     */
    public String configure(String cmd, String settings_, int baud_)
    {
        // Null or empty settings fall back to "8n1"; "8E1" becomes "8e1" and compares equal to a
        // stored "8e1".
        if(settings_ == null || settings_.length() == 0)
            settings_ = "8n1";
        settings_ = settings_.toLowerCase();
        if(settings_.compareTo(settings) == 0 && baudRate == baud_ && device != null) return " ";
        settings = settings_.toLowerCase();
        baudRate = baud_;
        command = cmd;
        reconnectPending = true;
        synchronized (responses) {
            disconnect();
            connect();
        }
        return uid.length() == 0 ? " " : uid;
    }
    /**
     * Does nothing when no port is open, and close errors are ignored; clearing deviceName
     * releases the device to other bridges.
     */
    void disconnect()
    {
        //shut down this port
        if(port != null)
        {
            try
            {
                port.close();
            }
            catch (IOException e)
            {
            }
            port = null;
            deviceName = "";
            if (connection != null)
            {
                connection.close();
                connection = null;
            }
        }
    }
    /**
     * Appends up to five reads with a 1 ms timeout each, stopping early when a read returns no
     * bytes; each chunk is decoded as UTF-8 on its own. On an I/O error it reconnects and reads
     * once more; a further failure replaces everything gathered with ":::FAIL:::".
     */
    public void readResponse(StringBuilder response)
    {
        if (port == null)
            connect();
        if (port != null) {
            int len = 1;
            int counter = 0;
            byte[] buffer = new byte[1024];
            // counter++ < 5 admits counter values 0 to 4, so at most five reads.
            while (len > 0 && counter++<5)
            {
                //read it.
                try
                {
                    len = port.read(buffer, 1);
                    response.append(new String(buffer, 0, len, "UTF-8"));
                }
                catch (IOException e)
                {
                    //try to reconnect
                    disconnect();
                    connect();
                    if (port != null)
                    {
                        try
                        {
                            len = port.read(buffer, 1);
                            response.append(new String(buffer, 0, len, "UTF-8"));
                        }
                        catch (IOException ex)
                        {
                            disconnect();
                            response.setLength(0);
                            response.append(":::FAIL:::");
                            return;
                        }
                        catch (Exception eee)
                        {
                            System.out.println("faili.");
                            response.setLength(0);
                            response.append(":::FAIL:::");
                            return;
                        }
                    }
                }
                catch (Exception e)
                {
                    System.out.println("fail.");
                    response.setLength(0);
                    response.append(":::FAIL:::");
                    return;
                }
            }
        }
        else
        {
            response.setLength(0);
            response.append(":::FAIL:::");
        }
    }
    /**
     * True while a port is open; this does not confirm that the device still answers.
     */
    public boolean isConnected()
    {
        return port != null;
    }

    /**
     * Splits on \n, keeping empty lines and the text after the last \n, e.g. "a\n\nb" gives ["a",
     * "", "b"] and "a\n" gives ["a", ""]. The first pass counts separators to size the array, and
     * the second fills it.
     */
    String[] splitLines(String data)
    {
        int dataLen = data.length();
        if(dataLen == 0)
            return new String[]{};
        int totalLines = 0;
        int fromIndex = 0; //start at the beginning.
        do
        {
            fromIndex = data.indexOf("\n", fromIndex); //read next
            if(fromIndex >= 0) {
                totalLines++;
                fromIndex++; //skip over the \n!
            }
        }while(fromIndex >= 0);
        totalLines++; //use the remainder as the last line. (could be epmty)
        String[] retVal = new String[totalLines];
        int lineIndex = 0;
        int lastIndex = 0;
        fromIndex = 0; //start at the beginnig.
        do
        {
            lastIndex = fromIndex;
            fromIndex = data.indexOf("\n", fromIndex); //read next
            if(fromIndex >= 0)
            {
                retVal[lineIndex++] = data.substring(lastIndex, fromIndex);
                fromIndex++; //skip over the \n!
            }
            else
            {
                retVal[lineIndex++] = data.substring(lastIndex);
            }
        }while(fromIndex >= 0);
        return retVal;
    }
    /**
     * Replaces any command not yet sent, so only the latest one reaches the device; the notify
     * wakes the poller early instead of waiting out its 10 ms sleep. C in the returned JSON is 1
     * when a port is open at call time, before the command is sent.
     */
    public String queueCommand(String cmd)
    {
        synchronized (responses)
        {
            outgoing.setLength(0);
            outgoing.append(cmd);
        }
        if(poller != null)
        {
            synchronized (poller.lock)
            {
                poller.lock.notify(); //wake up the tx thread.
            }
        }
        return "{\"VID\":\"" + vid + "\",\"PID\":\"" + pid + "\",\"UID\":\"" + uid + "\",\"C\":" + (isConnected() ? "1" : "0") + "}";
    }

    /**
     * Scans attached devices for one with matching IDs that no other bridge holds, opens its first
     * port, applies settings and sends the identification command; the first device whose reply
     * equals or sets uid is kept with deviceName set. Failed attempts close and null the port and
     * connection, and the scan moves on.
     */
    void connect()
    {
        if(scanning) return;
        scanning = true;
        //look through open devices to find a matching vid pid pair.
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();

        for(String deviceNameX : deviceList.keySet())
        {
            //Prevent one instance from transitioning to another instance.
            //get the device name and see if another instance has "taken" it.
            UsbDevice device = deviceList.get(deviceNameX);
            // Uppercase hex without leading zeros, e.g. ID 0x00FF gives "FF".
            String vidX = Integer.toHexString(device.getVendorId()).toUpperCase();
            String pidX = Integer.toHexString(device.getProductId()).toUpperCase();
            //if this device IS NOT CLAIMED by another instance and vid and pid match...
            if(findOtherByDeviceName(deviceNameX) == null && vidX.compareTo(vid) == 0 && pidX.compareTo(pid) == 0)
            {
                List<UsbSerialDriver> availableDrivers = UsbSerialProber.getDefaultProber().findAllDrivers(usbManager);
                // Keeps only drivers for this exact device, since the prober returns drivers for
                // every attached device.
                availableDrivers.removeIf(other -> !other.getDevice().equals(device));
                if (availableDrivers.isEmpty())
                {
                    //manufacturer name (API 21+)
                    String manufacturer = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? device.getManufacturerName() : "");
                    // Fallback for one vendor ID whose manufacturer name matches, used when the
                    // prober has no driver; async reads are turned off on its first port. Other
                    // devices without a driver are skipped.
                    if(vidX.compareTo("2A19") == 0 && manufacturer.toLowerCase().indexOf("numato") >= 0)
                    {
                        // Numato devices use the CDC ACM driver.
                        driver = new CdcAcmSerialDriver(device);
                        ((CdcAcmSerialDriver.CdcAcmSerialPort)(driver.getPorts().get(0))).setAsyncReads(false);
                    }
                    else
                        continue;
                }
                else
                    // open a connection to the first available driver.
                    driver = availableDrivers.get(0);
                try
                {
                    connection = usbManager.openDevice(driver.getDevice());
                }
                catch (Exception e)
                {
                    connection = null;
                }
                if (connection != null)
                {
                    // Only the first port of a multi-port device is used.
                    port = driver.getPorts().get(0); //port will be encapsulated by driver.
                    if (port != null)
                    {
                        try {
                            port.open(connection);
                            this.device = device;
                            // For "8n1" this gives wordBits 8 and no parity; settings shorter than
                            // three characters or with non-digits throw and land in the cleanup
                            // catch below.
                            int wordBits   = Integer.parseInt(settings.substring(0, 1));
                            int parityBits = UsbSerialPort.PARITY_NONE;
                            if(settings.charAt(1) == 'o')
                                parityBits = UsbSerialPort.PARITY_ODD;
                            else if(settings.charAt(1) == 'e')
                                parityBits = UsbSerialPort.PARITY_EVEN;
                            // the stop-bit digit must be numeric, but one stop bit is always used
                            int stopBits   = UsbSerialPort.STOPBITS_1;
                            Integer.parseInt(settings.substring(2, 3));
                            // DTR and RTS are both held low before the line parameters are set.
                            port.setDTR(false);
                            port.setRTS(false);
                            port.setParameters(baudRate, wordBits, stopBits, parityBits);
                            // Re-entrant when configure already holds this lock; it keeps
                            // flushPending off the port while the device is being identified.
                            synchronized(responses) {
                                //used to match up the port with the expected device.
                                int attemptCount = 0;
                                // With "id get\r", the last character is prepended, giving "\rid
                                // get\r"; the search from index 1 finds \r at 7, the final
                                // character, so there is no postdata. With "a\rb\r", cmd becomes
                                // "\ra\rb\r", the split at index 2 sends "\ra\r" first, and
                                // "\rb\r" is kept as postdata.
                                String cmd = command;
                                //prepend the trailing CR
                                if(command.length() > 0)
                                    cmd = command.substring(command.length() - 1) + command;
                                //INFO IMPORTANT TO ID DOUBLE SEPARATED DATA BY REMOVING
                                int index = cmd.indexOf("\r", 1); // skip first CR.
                                String postdata = "";
                                if(index > 0 && index < cmd.length() - 1)
                                {
                                    postdata = cmd.substring(index);
                                    cmd = cmd.substring(0,index + 1);
                                }
                                // Up to five identification attempts; a ":::FAIL:::" reply uses up
                                // an attempt.
                                while (attemptCount++ < 5) {
                                    writeData(cmd);
                                    StringBuilder response = new StringBuilder();
                                    readResponse(response);
                                    String responseData = response.toString();
                                    if (responseData.indexOf(":::FAIL:::") >= 0)
                                        continue;

                                    // CRLF replies lose their CRs, and replies using bare CR have
                                    // them turned into line breaks, so both split into the same
                                    // lines.
                                    if (responseData.indexOf("\n") >= 0 && responseData.indexOf("\r") >= 0)
                                        responseData = responseData.replace("\r", "");
                                    //read reply.
                                    String[] lines = splitLines(responseData.replace("\r", "\n"));
                                    String uidAttempt = "";
                                    // The command without CR and LF, e.g. "id get", so echoed
                                    // lines can be recognised; an empty command matches every
                                    // line, so no UID is found.
                                    String junk = command.replace("\r", "").replace("\n","");
                                    // Scans from the last line backwards. Empty lines, lines of one
                                    // character and echoes of the command (with CR and LF removed)
                                    // are skipped.
                                    for(int lineIndex = lines.length - 1; lineIndex >=0;lineIndex--)
                                    {
                                        if(lines[lineIndex].length() <= 1) continue;
                                        //echo stripping. found a good line.
                                        if(lines[lineIndex].indexOf(junk) >= 0) continue;
                                        uidAttempt = lines[lineIndex];
                                        //valid data in second response.
                                        if (postdata.length() > 0)
                                            writeData(postdata);
                                        break;
                                    }
                                    if(uidAttempt.length() != 0)
                                    {
                                        System.out.println("***UID Found: " + uidAttempt);
                                        //search for existing vid, pid, and uid
                                        if (uid.length() == 0)
                                        {
                                            // An unset uid is learned from the reply unless
                                            // another bridge already has the same vid, pid and
                                            // that UID; in that case this device is released to
                                            // that bridge.
                                            if(findOtherByIds(vid, pid, uidAttempt) == null)
                                            {
                                                //clear old
                                                String oldKey = vid + "|" + pid + "|" + uid;
                                                bridgesByKey.remove(oldKey);
                                                uid = uidAttempt;
                                                //get new
                                                String newKey = vid + "|" + pid + "|" + uid;
                                                bridgesByKey.put(newKey, this); //store self in the map.
                                                System.out.println("***Got matchup! " + uidAttempt);
                                            }
                                            else
                                            {
                                                driver = null;
                                                try {if (port != null) port.close();} catch (Exception e) {}
                                                port = null;
                                                try {
                                                    if (connection != null) connection.close();
                                                } catch (Exception e) {
                                                }
                                                this.device = null;
                                                connection = null;
                                                label = "";
                                                // 999 ends the while loop at once and, being over
                                                // 500, skips the failure cleanup below, which has
                                                // nothing left to close.
                                                attemptCount = 999;
                                                System.out.println("***this device is already claimed by another object. " + uidAttempt);
                                            }
                                        }
                                        // A bridge with a known uid needs the reply to equal it; a
                                        // different device with the same IDs is retried, then
                                        // released, and the scan moves to the next device.
                                        if (uid.compareTo(uidAttempt) == 0) {
                                            //exit with connection.
                                            scanning = false;
                                            deviceName = deviceNameX;
                                            return;//device. connection. port.
                                        }
                                    }
                                }
                                // Reached after five attempts without a match; the device is
                                // closed so the scan can try the next one.
                                if (attemptCount <= 500)
                                {
                                    if(uid.length() == 0) System.out.println("failed to find UID.");
                                    if (port != null) {
                                        try {
                                            port.close();
                                        } catch (IOException e) {
                                        }
                                        port = null;
                                        if (connection != null)
                                            connection.close();
                                        connection = null;
                                    }
                                }
                            }
                        }catch ( Exception eeee )
                        {
                            // Any error while opening or configuring, such as unparsable settings,
                            // closes this device, and the scan moves on.
                            if (port != null)
                            {
                                try { port.close(); } catch (IOException ee) { }
                                port = null;
                            }
                            if (connection != null)
                                connection.close();
                            connection = null;
                        }
                    }
                    else
                        connection.close();
                    connection = null;
                }
            }
        }
        // Reached when no device matched, with port left null.
        scanning = false;
    }

    /**
     * Wakes the poller so pending work is flushed soon, then returns and empties the responses
     * buffer under its lock; it does not wait for the poller to run.
     */
    public String takeResponse()
    {
        if(poller != null)
        {
            synchronized (poller.lock)
            {
                poller.lock.notify(); //wake up the request thread.
            }
        }
        synchronized (responses) {
            String retVal = responses.toString();
            responses.setLength(0);
            return retVal;
        }
    }

    /**
     * The listener runs on the calling thread, which is the poller thread when reached through
     * flushPending, and receives the IDs current at that moment.
     */
    public void readAndNotify()
    {
        StringBuilder response = new StringBuilder();
        readResponse(response);
        if(listener != null)
            listener.onRequest(vid, pid, uid, response.toString());
    }
    /**
     * Wakes every 10 ms or when notified, then flushes each bridge in the current array; it exits
     * once the static poller field is null or the thread is interrupted while waiting.
     */
    public class PollerThread extends Thread
    {
        /**
         * Monitor used only for wait and notify between queueCommand, takeResponse and this loop.
         */
        Object lock = new Object();
        @Override
        public void run()
        {
            try {
                while (poller != null)
                {
                    synchronized (lock)
                    {
                        // wait releases the lock, so notify calls from other threads can cut the
                        // sleep short.
                        lock.wait(10);
                    }
                    for (UsbSerialBridge bridge : bridges)
                        bridge.flushPending();
                }
            } catch (InterruptedException e) {}
        }
    }
}
