/*
 * Walks an app through the card SDK from start to end under Robolectric and prints each result. It
 * first sets up a PosPlatformService that reports one SP and a PosCardService that holds a
 * contactless card, and registers both with PosTerminal before asking either manager anything. The
 * card calls then run in the order a reader needs: open, register a listener, detect, drain the
 * main looper so the queued detection event reaches the listener, send an APDU, close.
 */
package com.pos.sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pos.sdk.card.PosCardManager;
import com.pos.sdk.servicemanager.PosServiceManager;
import com.pos.sdk.utils.PosByteArray;
import com.pos.service.PosCardService;
import com.pos.service.PosPlatformService;
import com.pos.service.PosTerminal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * Plays an app that reads a contactless card, against the terminal's stand-ins of stubs/, under
 * Robolectric. Run it with: mvn test -Dtest=CardReaderExample
 */
@RunWith(RobolectricTestRunner.class)
public class CardReaderExample {
    @Test
    public void run() {
        PosPlatformService platform = new PosPlatformService();
        platform.numberOfSp = 1;
        PosCardService card = new PosCardService();
        // The open call below has to cover this category; otherwise PosCardService.detectCard
        // reports the card through onInfo rather than onCardDetected.
        card.putCard(PosCardManager.POSCARD_READER_CATEGORY_PICC, new byte[] {1, 2, 3, 4});
        PosTerminal.register(platform, card);

        PosServiceManager platformManager = PosServiceManager.getDefault();
        System.out.println("hardware keypad: " + platformManager.isSupportHwKeypad()
                + ", multi-user callback: " + platformManager.isSupportMultiUsersCallback()
                + ", SPs: " + platformManager.getNumberOfSp());

        PosCardManager cardManager = PosCardManager.getDefault();
        System.out.println("open: " + cardManager.open(PosCardManager.POSCARD_READER_ALL, null));
        cardManager.registerListener(new PosCardManager.EventListener() {
            public void onInfo(PosCardManager manager, int what, int extra) {
                System.out.println("info: " + what + ", " + extra);
            }

            public void onError(PosCardManager manager, int what, int extra) {
                System.out.println("error: " + what + ", " + extra);
            }

            public void onCardDetected(PosCardManager manager, int category) {
                System.out.println("card detected in category " + category);
            }
        });
        System.out.println("detectCard: " + cardManager.detectCard(null, 5000));
        // detectCard returns before the listener runs, and idling the main looper delivers the
        // queued callback.
        shadowOf(Looper.getMainLooper()).idle();

        // This is an ISO 7816 SELECT by name header with an Lc of zero. PosCardService echoes it,
        // so recv holds these same five bytes and sw holds 90 00.
        byte[] select = {0x00, (byte) 0xA4, 0x04, 0x00, 0x00};
        PosByteArray recv = new PosByteArray();
        PosByteArray sw = new PosByteArray();
        int ret = cardManager.transmitApduToCard(select, select.length, recv, sw);
        System.out.println("transmitApduToCard: " + ret + ", answer " + Arrays.toString(recv.buffer)
                + ", sw " + Arrays.toString(sw.buffer));
        System.out.println("close: " + cardManager.close());
    }
}
