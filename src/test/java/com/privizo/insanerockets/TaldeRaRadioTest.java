/*
 * Drives the app's radio actions through the page against a simulated radio that the SDK connects
 * to. Setup starts the fake radio, advertises it before the page starts, names the page callback,
 * sends an init query and waits for the connection and the two expected refusals. Each test then
 * reads page.scripts() to check what reached the page: reconnection on a GID change, refused
 * telemetry, an incoming message, and a group reset.
 */
package com.privizo.insanerockets;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.taldera.sdk.FakeTaldera;
import com.taldera.sdk.data.GTCommandCenter;
import com.taldera.sdk.data.groups.GroupMembershipTable;
import com.taldera.sdk.data.messages.GTMessageData;
import com.taldera.sdk.data.user.UserDataStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The page's Taldera radio, with a radio in reach and the licence check in force. */
@RunWith(RobolectricTestRunner.class)
public class TaldeRaRadioTest {

    /**
     * m becomes this phone's GID (0x5A0001, checked in setup), e sets aesEnabled, and each cN
     * fills keys[N], so c7 gives keys[7] = 0x5A0003. Tests rewrite the m and e parts by string
     * replacement.
     */
    private static final String INIT = "TaldeRaInit?e=true&s=1F2E&m=5A0001&c0=5A0002&c1=0&c2=0&c3=0&c4=0&c5=0&c6=0"
            + "&c7=5A0003&c8=0&imp=915000000";
    /**
     * The shared tail of every refusal script; each expected script puts the callback, the event
     * name and the lowercase hex id in front of it.
     */
    private static final String REFUSED = "\",\"Error: com.taldeRa.InvalidAppToken Code: -102\")";

    private final PlayPage page = new PlayPage();
    private FakeTaldera radio;
    private InsaneRockets app;

    /** The settings come before the radio is connected; on connecting, locId becomes this phone's GID. */
    @Before
    public void startInitAndConnect() throws Exception {
        // The radio must advertise before the page starts so that the app's scan finds it.
        radio = FakeTaldera.start(true);
        radio.advertise();
        app = page.start();
        // Names onRadio as the page function that receives radio events, which is why every
        // expected script starts with it.
        page.act("dispatch?m=onRadio");
        page.act(INIT);
        // await runs the main looper in 50 ms steps, up to 400 times, and fails if the app is
        // still not connected.
        FakeTaldera.await(() -> app.taldeRa.connected);
        assertEquals(0x5A0001, UserDataStore.getInstance().getCurrentUser().getGID());
        // Both the old GID's removal and the new GID are refused.
        assertEquals(Collections.nCopies(2, "onRadio(\"TaldeRaError\",\"5a0001" + REFUSED), page.scripts());
    }

    @Test
    public void initWithANewGidReconnectsAndTheGidIsRefusedToTheDevice() throws Exception {
        page.act(INIT.replace("m=5A0001", "m=5A0009").replace("e=true", "e=false"));
        FakeTaldera.await(() -> UserDataStore.getInstance().getCurrentUser().getGID() == 0x5A0009);
        assertTrue(app.taldeRa.connected);
        // A second connection shows that the GID change made the app reconnect.
        assertEquals(2, radio.connections);
        assertFalse(app.taldeRa.aesEnabled);
        assertEquals(0x5A0003, app.taldeRa.keys[7]);
        assertEquals(Collections.nCopies(2, "onRadio(\"TaldeRaError\",\"5a0009" + REFUSED), page.scripts());

        // An init that keeps the same GID does not reconnect, even though e goes back to true.
        page.act(INIT.replace("m=5A0001", "m=5A0009"));
        assertTrue(app.taldeRa.connected);
        assertEquals(2, radio.connections);
    }

    @Test
    public void teleIsRefusedByTheLicenceAndAnIncomingMessageReachesThePage() throws Exception {
        // The count is taken first, so a refused tele is shown to have written nothing to the
        // radio.
        int written = radio.commands.size();
        page.act("TaldeRaTele?d=AQIDBAU=&u=5A0002&m=tele1");
        assertEquals(Collections.singletonList("onRadio(\"TaldeRaError\",\"tele1" + REFUSED), page.scripts());
        assertEquals(written, radio.commands.size());

        // A message pulled from the radio enters the command centre (the pull itself is behind the licence check).
        GTMessageData pulled = new GTMessageData(new byte[]{1, 2, 3, 4, 5}, 0x5A0001, null, null);
        // The message is addressed to this phone from 0x5A0002. The page gets the sender in
        // lowercase hex and the data in Base64, the same form the tele request uses.
        pulled.setSenderGID(0x5A0002);
        GTCommandCenter.getInstance().onIncomingMessageData(pulled);
        assertEquals(Collections.singletonList("onRadio(\"TaldeRaMessage\",\"5a0002\",\"AQIDBAU=\")"), page.scripts());
    }

    @Test
    public void groupResetMakesAGroupOfThisPhoneAndTheKeysAndSaysSo() throws Exception {
        // As on a phone, the page's request comes on the WebView's own thread.
        Thread request = new Thread(() -> page.get("https://www.flightdeck.example/local/action/TaldeRaGroupReset"));
        // The thread is joined so the request has finished before the scripts are read.
        request.start();
        request.join();
        List<String> heard = page.scripts();

        // The two refused ids are the nonzero keys from INIT, c0 and c7.
        assertEquals(Arrays.asList("onRadio(\"TaldeRaError\",\"5a0002" + REFUSED, "onRadio(\"TaldeRaError\",\"5a0003" + REFUSED),
                heard.subList(0, 2));
        // The regex takes the hex group id out of the third script's TaldeRaGroup argument.
        long group = Long.parseLong(heard.get(2).replaceAll(".*\"TaldeRaGroup\",\"(\\w+)\"\\)", "$1"), 16);
        // Three members: this phone and the two keys. This phone's GID has member id 0.
        assertEquals(3, GroupMembershipTable.getInstance().getSizeOfGroup(group));
        assertEquals(0, GroupMembershipTable.getInstance().getMemberId(0x5A0001, group));
        assertEquals(Collections.singletonList("Group Reset"), shadowOf(app.textToSpeech).getSpokenTextList());
    }
}
