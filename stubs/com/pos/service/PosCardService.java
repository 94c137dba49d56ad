/*
 * Stand-in for the POS terminal's card reader service ("com.pos.service.card"), which belongs to
 * the device and is not rebuilt here. One set of readers, and at most one card in front of them,
 * which its creator puts there with putCard and takes away with removeCard. The card answers each
 * command with the command's own bytes.
 */
package com.pos.service;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.pos.sdk.card.IPosCard;
import com.pos.sdk.card.IPosCardListener;
import com.pos.sdk.card.PosCardInfo;
import com.pos.sdk.card.PosCardManager;
import com.pos.sdk.utils.PosByteArray;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class PosCardService extends IPosCard.Stub {
    private static final int[] CARD_TYPES = {PosCardManager.SWITCH_CARD_TYPE_ICC_SLOT0,
            PosCardManager.SWITCH_CARD_TYPE_PICC, PosCardManager.SWITCH_CARD_TYPE_MAG,
            PosCardManager.SWITCH_CARD_TYPE_MEMORY};
    private static final byte[] M1_KEY = {-1, -1, -1, -1, -1, -1};

    private int openCategories;
    /* parameters per category, indexed by the category's bit */
    private final Bundle[] openParams = new Bundle[CARD_TYPES.length];
    private IPosCardListener listener;
    private String parameters = "";
    private int cardCategory;
    private byte[] cardId;
    private int currentOperation = -1;
    private final byte[][] m1Blocks = new byte[64][16];

    public void putCard(int category, byte[] id) {
        cardCategory = category;
        cardId = id;
    }

    private static int cardTypeOf(int category) {
        return CARD_TYPES[Integer.numberOfTrailingZeros(category)];
    }

    private static Bundle toBundle(String json) throws JSONException {
        Bundle bundle = new Bundle();
        JSONObject object = new JSONObject(json);
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = object.get(key);
            if (value instanceof Integer) {
                bundle.putInt(key, (Integer) value);
            } else if (value instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) value);
            } else {
                bundle.putString(key, String.valueOf(value));
            }
        }
        return bundle;
    }

    private int answer(byte[] bytes, PosByteArray recv) {
        if (cardCategory == 0) {
            return -1;
        }
        recv.buffer = bytes.clone();
        recv.len = bytes.length;
        return 0;
    }

    public int open(int category, Bundle params, IBinder token) {
        openCategories |= category;
        for (int bit = 0; bit < openParams.length; bit++) {
            if ((category & (1 << bit)) != 0) {
                openParams[bit] = params;
            }
        }
        return 0;
    }

    public int openEx(int category, String json, IBinder token) {
        try {
            return open(category, toBundle(json), token);
        } catch (JSONException e) {
            return -1;
        }
    }

    public int close(IBinder token) {
        return closeEx(openCategories, token);
    }

    public int closeEx(int category, IBinder token) {
        openCategories &= ~category;
        return 0;
    }

    public void registerListener(IPosCardListener listener) {
        this.listener = listener;
    }

    public void setParameters(String params) {
        parameters = params;
    }

    public String getParameters() {
        return parameters;
    }

    public int getCardInfoList(List<PosCardInfo> cardinfos) {
        for (int bit = 0; bit < openParams.length; bit++) {
            if ((openCategories & (1 << bit)) != 0) {
                PosCardInfo info = new PosCardInfo();
                getCardInfo(1 << bit, info);
                cardinfos.add(info);
            }
        }
        return 0;
    }

    public int getCardInfo(int category, PosCardInfo cardinfo) {
        if ((openCategories & category) == 0) {
            return -1;
        }
        cardinfo.category = category;
        cardinfo.cardType = cardTypeOf(category);
        cardinfo.params = openParams[Integer.numberOfTrailingZeros(category)];
        return 0;
    }

    public int detectCard(Bundle params, int timeoutMs) throws RemoteException {
        if (cardCategory == 0) {
            listener.onError(PosCardManager.POSCARD_ERROR_DETECT_TIMEOUT, 0);
        } else if ((openCategories & cardCategory) != 0) {
            listener.onCardDetected(cardCategory);
        } else {
            listener.onInfo(PosCardManager.PICCCARD_INFO_OTHER_CARD_DETECTED, cardCategory);
        }
        return 0;
    }

    public int detectCardEx(String json, int timeoutMs) throws RemoteException {
        return detectCard(null, timeoutMs);
    }

    public int switchCard(int cardtype, Bundle params) {
        if (cardCategory == 0 || cardTypeOf(cardCategory) != cardtype) {
            return -1;
        }
        currentOperation = cardtype;
        return 0;
    }

    public int switchCardEx(int cardtype, String json) {
        return switchCard(cardtype, null);
    }

    public int getCurrentOperation() {
        return currentOperation;
    }

    public int resetCard() {
        return cardCategory == 0 ? -1 : 0;
    }

    public int resetCardEx(String params) {
        return resetCard();
    }

    public int removeCard(Bundle params) {
        cardCategory = 0;
        cardId = null;
        return 0;
    }

    public int removeCardEx(String json) {
        return removeCard(null);
    }

    public int transmitApduToCard(byte[] apdu, PosByteArray recvapdu, PosByteArray sw) {
        if (answer(apdu, recvapdu) != 0) {
            return -1;
        }
        return answer(new byte[] {(byte) 0x90, 0x00}, sw);
    }

    public int PiccCardTransmitCmd(byte[] apdu, PosByteArray recvapdu) {
        return answer(apdu, recvapdu);
    }

    public int MifareCardTransmitCmd(byte[] apdu, PosByteArray recvapdu) {
        return answer(apdu, recvapdu);
    }

    public int MemoryCardTransmitCmd(byte[] apdu, PosByteArray recvapdu) {
        return answer(apdu, recvapdu);
    }

    public int ViccCardTransmitCmd(int cmdtype, byte[] apdu, PosByteArray recvapdu) {
        return answer(apdu, recvapdu);
    }

    public int SidCardTransmitCmd(byte[] apdu, PosByteArray recv) {
        return answer(apdu, recv);
    }

    public int SidCardGetSidInfo(PosByteArray sid) {
        return answer(cardId, sid);
    }

    public int M1CardKeyAuth(int keytype, int lbNbr, byte[] key, byte[] sncode) {
        return Arrays.equals(key, M1_KEY) ? 0 : -1;
    }

    public int M1CardReadBlock(int lbNbr, PosByteArray recv) {
        recv.buffer = m1Blocks[lbNbr].clone();
        recv.len = recv.buffer.length;
        return 0;
    }

    public int M1CardWriteBlock(int lbNbr, byte[] buf) {
        m1Blocks[lbNbr] = Arrays.copyOf(buf, 16);
        return 0;
    }

    public int M1CardOperateBlock(int opt, int lbNbr, int value, int dstBlock) {
        if (opt != '+' && opt != '-') {
            return -1;
        }
        int stored = ByteBuffer.wrap(m1Blocks[lbNbr]).order(ByteOrder.LITTLE_ENDIAN).getInt(0);
        ByteBuffer.wrap(m1Blocks[dstBlock]).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(0, opt == '+' ? stored + value : stored - value);
        return 0;
    }
}
