/*
 * Checks PosCardManager's results against a PosCardService and a PosPlatformService that setUp
 * registers through PosTerminal before it fetches the manager. Each test shapes the terminal by
 * calling those services directly, for example putCard or multiUsersCallback. It then checks
 * return codes (0 for success, nonzero for failure), the bytes handed back in PosByteArray, and
 * the event strings that Recorder listeners collect. Listener events wait on the main looper and
 * appear only after it is idled. Listeners added through listen are unregistered in tearDown.
 */
package com.pos.sdk.card;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.os.RemoteException;

import com.pos.sdk.servicemanager.IPosServiceManager;
import com.pos.sdk.servicemanager.PosServiceManager;
import com.pos.sdk.utils.PosByteArray;
import com.pos.service.PosCardService;
import com.pos.service.PosPlatformService;
import com.pos.service.PosTerminal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PosCardManagerTest {
    private static final int ICC = PosCardManager.POSCARD_READER_CATEGORY_ICC;
    private static final int PICC = PosCardManager.POSCARD_READER_CATEGORY_PICC;
    private static final int MAG = PosCardManager.POSCARD_READER_CATEGORY_MAG;

    /**
     * JUnit builds a fresh instance for each test, so both services start from their defaults: no
     * card, no open reader, and multiUsersCallback off.
     */
    private final PosPlatformService platform = new PosPlatformService();
    private final PosCardService card = new PosCardService();
    /**
     * Holds the listeners added through listen, so that tearDown can unregister them.
     */
    private final List<Recorder> registered = new ArrayList<Recorder>();
    private PosCardManager manager;

    /** An app's listener that writes down what reaches it. */
    private static class Recorder implements PosCardManager.EventListener {
        /**
         * Stores one string per callback, the kind first and then its two numbers, so a whole
         * sequence can be compared with one assertEquals.
         */
        final List<String> events = new ArrayList<String>();

        public void onInfo(PosCardManager m, int what, int extra) {
            events.add("info " + what + " " + extra);
        }

        public void onError(PosCardManager m, int what, int extra) {
            events.add("error " + what + " " + extra);
        }

        public void onCardDetected(PosCardManager m, int category) {
            events.add("detected " + category);
        }
    }

    @Before
    public void setUp() {
        PosTerminal.register(platform, card);
        manager = PosCardManager.getDefault();
    }

    @After
    public void tearDown() {
        for (Recorder recorder : registered) {
            manager.unregisterListener(recorder);
        }
    }

    private Recorder listen() {
        Recorder recorder = new Recorder();
        registered.add(recorder);
        manager.registerListener(recorder);
        return recorder;
    }

    /**
     * PosCardService fires exactly one callback per detectCard, so each call adds one event to
     * every listener still registered.
     */
    private void detect() {
        assertEquals(0, manager.detectCard(null, 1000));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Checks len as well as the bytes, since the two fields are set separately.
     */
    private static void assertAnswer(byte[] expected, PosByteArray recv) {
        assertArrayEquals(expected, recv.buffer);
        assertEquals(expected.length, recv.len);
    }

    @Test
    public void openAndCloseReaders() {
        PosCardInfo info = new PosCardInfo();
        // Categories are bit flags, so ICC | PICC opens two readers in one call; openEx opens MAG
        // from a JSON string.
        assertEquals(0, manager.open(ICC | PICC, new Bundle()));
        assertEquals(0, manager.openEx(MAG, "{}"));
        // closeEx closes only ICC, so MAG stays readable until close, which closes every reader
        // still open.
        assertEquals(0, manager.closeEx(ICC));
        assertNotEquals(0, manager.getCardInfo(ICC, info));
        assertEquals(0, manager.getCardInfo(MAG, info));
        assertEquals(0, manager.close());
        assertNotEquals(0, manager.getCardInfo(PICC, info));
        assertNotEquals(0, manager.getCardInfo(MAG, info));
    }

    @Test
    public void parametersReachTheServiceAndComeBack() {
        // Parameters is an inner class, so it is created through a manager.
        PosCardManager.Parameters params = manager.new Parameters();
        params.IccCardSetApduTimeout(3000);
        params.IccCardSetGetResponse(1);
        params.PiccCardSetDetectOptimization(true);
        // The card service only stores the string it gets, so the values come back only if the
        // manager's flatten and unflatten agree.
        manager.setParameters(params);

        PosCardManager.Parameters read = manager.getParameters();
        assertEquals(3000, read.IccCardGetApduTimeout());
        assertEquals(1, read.IccCardGetGetResponse());
        assertTrue(read.PiccCardGetDetectOptimization());
    }

    @Test
    public void parametersFlattenAndUnflatten() {
        PosCardManager.Parameters params = manager.new Parameters();
        params.IccCardSetApduTimeout(5);
        params.PiccCardSetDetectOptimization(false);
        // Setting a key again replaces its value but keeps its first place, so apdu-timeout stays
        // ahead of detect-optimization and now holds 7.
        params.IccCardSetApduTimeout(7);
        assertEquals("icccard-apdu-timeout=7;picccard-detect-optimization=false", params.flatten());

        // junk has no '=' and is skipped. The old apdu-timeout entry is cleared, so reading it
        // parses null and throws NumberFormatException.
        params.unflatten("icccard-get-response=2;junk;picccard-detect-optimization=true");
        assertEquals(2, params.IccCardGetGetResponse());
        assertTrue(params.PiccCardGetDetectOptimization());
        try {
            params.IccCardGetApduTimeout();
            fail("an entry left from before unflatten");
        } catch (NumberFormatException expected) {
        }

        params.unflatten(null);
        assertEquals("", params.flatten());
        // An empty string, like null, must leave no entries.
        params.unflatten("");
        assertEquals("", params.flatten());
    }

    @Test
    public void cardInfoOfOpenReaders() {
        Bundle iccParams = new Bundle();
        iccParams.putInt(PosCardManager.ICCCARD_READER_KEY_SLOT, 1);
        // The slot value in this Bundle should come back unchanged in the ICC reader's info.
        manager.open(ICC, iccParams);
        // The JSON number 1 is expected to arrive in the reader's params as an int, which lets
        // getInt read it below.
        manager.openEx(PICC, "{\"picccard-mode\": 1}");

        List<PosCardInfo> infos = new ArrayList<PosCardInfo>();
        assertEquals(0, manager.getCardInfoList(infos));
        // Only open readers are listed, one entry each, in the service's category bit order; the
        // test expects that order to put ICC first.
        assertEquals(2, infos.size());
        assertEquals(ICC, infos.get(0).category);
        assertEquals(1, infos.get(0).params.getInt(PosCardManager.ICCCARD_READER_KEY_SLOT));

        PosCardInfo info = new PosCardInfo();
        assertEquals(0, manager.getCardInfo(PICC, info));
        assertEquals(PICC, info.category);
        assertEquals(PosCardManager.SWITCH_CARD_TYPE_PICC, info.cardType);
        assertEquals(1, info.params.getInt(PosCardManager.PICCCARD_READER_KEY_MODE));
        // MAG was never opened, so its info is refused.
        assertNotEquals(0, manager.getCardInfo(MAG, info));
    }

    @Test
    public void detectionEventsReachListenersOnTheLooper() {
        // With multi-user callback on, every registered listener hears each event, not only the
        // newest one.
        platform.multiUsersCallback = true;
        Recorder first = listen();
        Recorder second = listen();
        manager.open(PICC, null);
        card.putCard(PICC, new byte[] {1});

        assertEquals(0, manager.detectCard(null, 1000));
        // detectCard has returned, yet nothing has reached the listener, because events wait on
        // the main looper.
        assertTrue(first.events.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        // A MAG card while only PICC is open is reported through onInfo, with the card's category
        // as the extra value.
        card.putCard(MAG, new byte[] {1});
        assertEquals(0, manager.detectCardEx("{}", 1000));
        card.removeCard(null);
        // The detectCardEx event is still queued here. This idle delivers it and the timeout error
        // after it, in the order they were raised.
        detect();

        for (Recorder recorder : new Recorder[] {first, second}) {
            assertEquals(List.of("detected " + PICC,
                    "info " + PosCardManager.PICCCARD_INFO_OTHER_CARD_DETECTED + " " + MAG,
                    "error " + PosCardManager.POSCARD_ERROR_DETECT_TIMEOUT + " 0"),
                    recorder.events);
        }
    }

    @Test
    public void listenerListRules() {
        // multiUsersCallback is off by default, so registering newest replaces the listener named
        // replaced.
        Recorder replaced = listen();
        Recorder newest = listen();
        // With multi-user callback off, a null listener could replace newest; the test expects the
        // null to be ignored.
        manager.registerListener(null);
        detect();
        assertTrue("without multi-user callback only the newest is kept", replaced.events.isEmpty());
        assertEquals("a null listener is ignored", 1, newest.events.size());

        platform.multiUsersCallback = true;
        // Registering newest a second time must not make it hear each event twice.
        manager.registerListener(newest);
        Recorder other = listen();
        detect();
        // No card is ever put in this test, so every detect ends in one onError, and newest counts
        // 2 events, not 3.
        assertEquals("a listener already there is not added twice", 2, newest.events.size());
        assertEquals(1, other.events.size());

        // After it is unregistered, newest stays at 2 events while other keeps counting.
        manager.unregisterListener(newest);
        detect();
        assertEquals(2, newest.events.size());
        assertEquals(2, other.events.size());

        Recorder leaving = new Recorder() {
            @Override
            public void onError(PosCardManager m, int what, int extra) {
                super.onError(m, what, extra);
                m.unregisterListener(this);
            }
        };
        // other is taken out and added again after leaving, so leaving is called first and removes
        // itself while the same event is still being handed out.
        manager.unregisterListener(other);
        manager.registerListener(leaving);
        manager.registerListener(other);
        detect();
        detect();
        // leaving hears only the first detect. other gets its 2 earlier events plus both of these,
        // 4 in all, which shows that a removal during delivery skips no one.
        assertEquals("a listener may leave from its own callback", 1, leaving.events.size());
        assertEquals("the others still hear that event and the next", 4, other.events.size());
    }

    @Test
    public void cardHandling() {
        // No reader is opened here, because these calls look only at the card that is present.
        card.putCard(PICC, new byte[] {1});
        assertEquals(-1, manager.getCurrentOperation());
        // The card is PICC, so switching to the MAG type fails.
        assertNotEquals(0, manager.switchCard(PosCardManager.SWITCH_CARD_TYPE_MAG, null));
        assertEquals(0, manager.switchCard(PosCardManager.SWITCH_CARD_TYPE_PICC, null));
        assertEquals(0, manager.switchCardEx(PosCardManager.SWITCH_CARD_TYPE_PICC, "{}"));
        assertEquals(PosCardManager.SWITCH_CARD_TYPE_PICC, manager.getCurrentOperation());
        assertEquals(0, manager.resetCard());
        assertEquals(0, manager.resetCardEx("{}"));
        // After removeCard there is no card left, so resetCard fails, and the same holds after
        // removeCardEx below.
        assertEquals(0, manager.removeCard(null));
        assertNotEquals(0, manager.resetCard());
        card.putCard(PICC, new byte[] {1});
        assertEquals(0, manager.removeCardEx("{}"));
        assertNotEquals(0, manager.resetCardEx("{}"));
    }

    @Test
    public void onlyTheFirstSizeBytesOfAnApduGoOut() {
        card.putCard(ICC, new byte[] {1});
        PosByteArray recv = new PosByteArray();
        PosByteArray sw = new PosByteArray();
        // The array has seven bytes but the size is 5, so only the first five may go out. Since
        // the card echoes what it gets, recv shows what was sent.
        byte[] apdu = {0x00, (byte) 0xA4, 0x04, 0x00, 0x02, 0x3F, 0x00};
        assertEquals(0, manager.transmitApduToCard(apdu, 5, recv, sw));
        assertAnswer(new byte[] {0x00, (byte) 0xA4, 0x04, 0x00, 0x02}, recv);
        assertAnswer(new byte[] {(byte) 0x90, 0x00}, sw);
    }

    @Test
    public void m1Blocks() {
        // This is the one key the card service accepts; changing its first byte below makes
        // authentication fail.
        byte[] key = {-1, -1, -1, -1, -1, -1};
        assertEquals(0, manager.M1CardKeyAuth(0x60, 4, key, new byte[] {1, 2, 3, 4}));
        key[0] = 0;
        assertNotEquals(0, manager.M1CardKeyAuth(0x60, 4, key, new byte[] {1, 2, 3, 4}));

        byte[] value = new byte[16];
        value[0] = 100;
        // Block 4 holds the value 100 in its first byte, which the service reads as a
        // little-endian int.
        assertEquals(0, manager.M1CardWriteBlock(4, value));
        // Adds 5 to the value in block 4 and stores the sum in block 5, so block 5's first byte
        // becomes 100 + 5 = 105 while block 4 keeps 100.
        assertEquals(0, manager.M1CardOperateBlock('+', 4, 5, 5));
        PosByteArray recv = new PosByteArray();
        // recv is reused, and each read replaces both buffer and len.
        assertEquals(0, manager.M1CardReadBlock(4, recv));
        assertAnswer(value, recv);
        assertEquals(0, manager.M1CardReadBlock(5, recv));
        assertEquals(105, recv.buffer[0]);
    }

    @Test
    public void sidCard() {
        byte[] id = {0x11, 0x22, 0x33};
        // The id given to putCard is what SidCardGetSidInfo hands back.
        card.putCard(PICC, id);
        PosByteArray recv = new PosByteArray();
        assertEquals(0, manager.SidCardGetSidInfo(recv));
        assertAnswer(id, recv);
        byte[] cmd = {0x00, 0x36, 0x00, 0x00, 0x08};
        assertEquals(0, manager.SidCardTransmitCmd(cmd, recv));
        assertAnswer(cmd, recv);
    }

    @Test
    public void rawCommandsToOtherCards() {
        byte[] cmd = {0x30, 0x04};
        PosByteArray recv = new PosByteArray();
        // There is no card yet, so the raw command fails.
        assertNotEquals(0, manager.PiccCardTransmitCmd(cmd, recv));
        card.putCard(PICC, new byte[] {1});
        assertEquals(0, manager.PiccCardTransmitCmd(cmd, recv));
        assertAnswer(cmd, recv);
        // Although the card is PICC, the Mifare, memory and VICC commands succeed too, because the
        // service only checks that some card is present and then echoes the command.
        assertEquals(0, manager.MifareCardTransmitCmd(new byte[] {1}, recv));
        assertAnswer(new byte[] {1}, recv);
        assertEquals(0, manager.MemoryCardTransmitCmd(new byte[] {2}, recv));
        assertAnswer(new byte[] {2}, recv);
        assertEquals(0, manager.ViccCardTransmitCmd(1, new byte[] {3}, recv));
        assertAnswer(new byte[] {3}, recv);
    }

    @Test
    public void aServiceThatThrowsGivesTheFailureValue() {
        // Replaces both services after setUp fetched the manager. The manager is expected to reach
        // the new ones and to turn each RemoteException into its failure value: -1, null, false or
        // 0.
        PosTerminal.register(throwing(IPosServiceManager.class), throwing(IPosCard.class));
        assertEquals(-1, manager.open(PICC, null));
        assertEquals(-1, manager.transmitApduToCard(new byte[1], 1, new PosByteArray(),
                new PosByteArray()));
        assertNull(manager.getParameters());
        assertFalse(PosServiceManager.getDefault().isSupportHwKeypad());
        assertEquals(0, PosServiceManager.getDefault().getNumberOfSp());
    }

    /**
     * Builds an object of the given interface on which every method call throws RemoteException.
     */
    private static <T> T throwing(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> {
                    throw new RemoteException("service died");
                }));
    }
}
