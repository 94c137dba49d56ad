/*
 * Client-side singleton that forwards card-reader requests (open, detect, switch, reset, remove,
 * APDU and block commands) to a binder service looked up by the name "com.pos.service.card", and
 * turns that service's callbacks into events for app listeners. Each request method resolves the
 * service afresh and passes its arguments through. It returns the service's result, or -1 when the
 * binder call throws RemoteException. Callbacks arrive in CardListener, are posted as messages to
 * EventHandler on a looper chosen at construction, and are then delivered to every registered
 * EventListener. The shared mListeners list is guarded by synchronizing on the list itself, both
 * in registration and in dispatch.
 */
package com.pos.sdk.card;

import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.ServiceManager;

import com.pos.sdk.PosConstants;
import com.pos.sdk.PosLog;
import com.pos.sdk.servicemanager.PosServiceManager;
import com.pos.sdk.utils.PosByteArray;
import com.pos.sdk.utils.PosParameters;
import com.pos.sdk.utils.PosUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PosCardManager {
    private static final String TAG = "PosCardManager";
    private static final boolean DEBUG = PosConstants.DEBUG;
    /**
     * Binder stub handed to the service. It is registered once in the constructor and again by
     * registerListener whenever the listener list grows to exactly one entry.
     */
    private CardListener mCardListener;
    /**
     * Listeners that receive dispatched events. Every read and write happens while holding this
     * list's own monitor.
     */
    private ArrayList<EventListener> mListeners = new ArrayList<EventListener>();
    /**
     * Posts service callbacks onto a looper thread. When it is null, CardListener drops every
     * callback without delivering it.
     */
    private EventHandler mEventHandler;
    /**
     * A single token created once per process-wide instance. The same object is passed to open,
     * openEx, close and closeEx.
     */
    private IBinder mICallBack;

    /*
     * card reader categoies
     */
    public static final int POSCARD_READER_CATEGORY_ICC = 1;
    /**
     * Reader categories are distinct bits, so they can be OR-ed together in the category argument
     * of open.
     */
    public static final int POSCARD_READER_CATEGORY_PICC = 2;
    public static final int POSCARD_READER_CATEGORY_MAG = 4;
    public static final int POSCARD_READER_CATEGORY_MEMORY = 8;
    /**
     * 1 | 2 | 4 = 7, so this covers ICC, PICC and magnetic readers but leaves out the memory
     * reader bit (8).
     */
    public static final int POSCARD_READER_ALL = POSCARD_READER_CATEGORY_ICC
            | POSCARD_READER_CATEGORY_PICC | POSCARD_READER_CATEGORY_MAG;

    /*
     * card reader parameter keys and value definitions
     */
    /* Icc Card parameter data */
    public static final String ICCCARD_READER_KEY_SLOT = "icccard-slot";
    public static final String ICCCARD_READER_KEY_BAUDRATE = "icccard-baudrate";
    public static final String ICCCARD_READER_KEY_VOLTAGE = "icccard-voltage";
    public static final String ICCCARD_READER_KEY_PARAMETERS = "icccard-parameters";
    public static final String ICCCARD_READER_RESET_AFTER_DETECT = "icccard-reset-after-detect";
    /* picc card parameter data */
    public static final String PICCCARD_READER_KEY_MODE = "picccard-mode";
    public static final String PICCCARD_READER_KEY_LOGICAL_CHANNEL = "picccard-logic-channel";
    /* mag card parameter data */
    public static final String MAGCARD_READER_KEY_FETCH_DATA_TYPE = "magcard-fetch-data-type";
    public static final String MAGCARD_READER_KEY_ENCRYPT_DATA_TTKIDX = "magcard-encrypt-data-ttkidx";
    public static final String MAGCARD_READER_KEY_ENCRYPT_DATA_MODE = "magcard-encrypt-data-mode";
    /* memory card parameter data */
    public static final String MEMORYCARD_READER_KEY_CARD_TYPE = "memorycard-type";

    /*
     * parameters value
     */
    public static final int PICCCARD_READER_DETECT_CARD_MODE_ISO14443 = 0;
    public static final int PICCCARD_READER_DETECT_CARD_MODE_EMV = 1;
    /**
     * Mode values here are the character codes of the letters in the trailing comments, for
     * example 0x41 is 'A' and 0x4D is 'M'.
     */
    public static final int PICCCARD_READER_DETECT_CARD_MODE_A = 0x41;//A
    public static final int PICCCARD_READER_DETECT_CARD_MODE_B = 0x42;//B
    public static final int PICCCARD_READER_DETECT_CARD_MODE_M1 = 0x4D;//M
    public static final int PICCCARD_READER_DETECT_CARD_MODE_N = 0x4E;//N
    public static final int PICCCARD_READER_DETECT_CARD_MODE_S = 0x53;//S
    public static final int PICCCARD_READER_DETECT_CARD_MODE_X = 0x58;//X

    public static final int PICCCARD_READER_REMOVE_CARD_MODE_HALT = 0x48;
    public static final int PICCCARD_READER_REMOVE_CARD_MODE_REMOVE = 0x52;

    public static final int PICCCARD_READER_REMOVE_CARD_MODE_EMV = 0x45;
    /**
     * Shares the value 0x53 with PICCCARD_READER_DETECT_CARD_MODE_S, so the meaning of 0x53
     * depends on which call receives it.
     */
    public static final int PICCCARD_READER_REMOVE_CARD_MODE_STOP = 0x53;//S

    public static final int POSCARD_ERROR_DETECT_TIMEOUT = 1;
    public static final int POSCARD_ERROR_DETECT_ERROR = 2;

    public static final int MAGCARD_DATA_TYPE_PLAIN = 1;
    public static final int MAGCARD_DATA_TYPE_ENCRYPT = 2;

    public static final int MAGCARD_TRACK_TLV_TAG_0 = 0;
    public static final int MAGCARD_TRACK_TLV_TAG_1 = 1;
    public static final int MAGCARD_TRACK_TLV_TAG_2 = 2;
    public static final int MAGCARD_TRACK_TLV_TAG_3 = 3;

    public static final int ICCCARD_READER_BAUDRATE_9600 = 0x11;
    public static final int ICCCARD_READER_BAUDRATE_19200 = 0x12;
    public static final int ICCCARD_READER_BAUDRATE_38400 = 0x13;
    public static final int ICCCARD_READER_BAUDRATE_76800 = 0x14;

    public static final int ICCCARD_READER_VOLTAGE_50V = 0;
    public static final int ICCCARD_READER_VOLTAGE_18V = 1;
    public static final int ICCCARD_READER_VOLTAGE_33V = 2;

    public static final int SWITCH_CARD_TYPE_ICC_SLOT0 = 0;
    public static final int SWITCH_CARD_TYPE_ICC_SLOT1 = 1;
    public static final int SWITCH_CARD_TYPE_ICC_SLOT2 = 2;

    public static final int SWITCH_CARD_TYPE_PICC = 3;
    public static final int SWITCH_CARD_TYPE_MAG = 4;
    public static final int SWITCH_CARD_TYPE_MEMORY = 5;
    public static final int MEMORYCARD_TYPE_UNKNOW = 0;
    public static final int MEMORYCARD_TYPE_AT88SC101 = 1;
    public static final int MEMORYCARD_TYPE_AT88SC102 = 2;
    public static final int MEMORYCARD_TYPE_AT88SC1604 = 3;
    public static final int MEMORYCARD_TYPE_AT88SC153 = 4;
    public static final int MEMORYCARD_TYPE_AT88SC1608 = 5;
    public static final int MEMORYCARD_TYPE_SLE4428 = 6;
    public static final int MEMORYCARD_TYPE_SLE4442 = 7;
    public static final int MEMORYCARD_TYPE_AT24C01 = 0x10;
    public static final int MEMORYCARD_TYPE_AT24C02 = 0x11;
    public static final int MEMORYCARD_TYPE_AT24C04 = 0x12;
    public static final int MEMORYCARD_TYPE_AT24C08 = 0x13;
    public static final int MEMORYCARD_TYPE_AT24C16 = 0x14;
    public static final int MEMORYCARD_TYPE_AT24C32 = 0x15;
    public static final int MEMORYCARD_TYPE_AT24C64 = 0x16;
    public static final int MEMORYCARD_TYPE_AT24C128 = 0x17;
    public static final int MEMORYCARD_TYPE_AT24C256 = 0x18;
    public static final int MEMORYCARD_TYPE_AT24C512 = 0x19;


    /* picc card information */
    public static final int PICCCARD_INFO_OTHER_CARD_DETECTED = 1;

    /**
     * Message codes that link each CardListener callback to its matching case in
     * EventHandler.handleMessage.
     */
    private static final int CARD_MSG_ONINFO = 1;
    private static final int CARD_MSG_ONERROR = 2;
    private static final int CARD_MSG_DETECTED = 3;

    /**
     * Created eagerly when the class initializes. The constructor therefore runs on whichever
     * thread first touches this class, and that thread decides which looper events are delivered
     * on.
     */
    private static PosCardManager mInstance = new PosCardManager();

    private PosCardManager() {
        Looper looper;
        // Prefers the current thread's looper, so events come back on the thread that initialized
        // the class. Only if that thread has no looper does it fall back to the main looper.
        if ((looper = Looper.myLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else {
            // Reached only when neither looper exists. From then on, every service callback is
            // ignored.
            mEventHandler = null;
        }

        mICallBack = new Binder();
        mCardListener = new CardListener();

        // Registers the callback stub with the service up front, before any EventListener exists.
        // A RemoteException here is only printed, and construction carries on.
        try {
            getService().registerListener(mCardListener);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        PosUtils.checkVersion(TAG);
    }

    /**
     * Looked up again on every call rather than cached, so each request goes to whatever binder is
     * registered under that name at that moment.
     */
    private IPosCard getService() {
        return IPosCard.Stub.asInterface(ServiceManager.getService("com.pos.service.card"));
    }

    public static PosCardManager getDefault() {
        return mInstance;
    }

    /**
     * Open a new object of PosCard, maintained the cards who's type are included in category.
     *
     * @param category the category of card types to be supported,
     *                 which can be specified by (POSCARD_READER_CATEGORY_ICC
     *                 | POSCARD_READER_CATEGORY_PICC | POSCARD_READER_CATEGORY_MAG).
     * @param params   the parameters used for initial configuration
     * @return zero if success, otherwise failed.
     */
    public int open(int category, Bundle params) {
        // The service's return value is passed back unchanged. The -1 fallback can also be a
        // service result, so -1 alone does not show whether the binder call failed.
        try {
            return getService().open(category, params, mICallBack);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Passes the same mICallBack token that open sent.
     */
    public int close() {
        try {
            return getService().close(mICallBack);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /* to parser the parameters used to operate the card reader */
    public class Parameters extends PosParameters {
        /** integer parameters */
        public static final String KEY_ICCCARD_APDU_TIMEOUT = "icccard-apdu-timeout";
        public static final String KEY_ICCCARD_GET_RESPONSE = "icccard-get-response";
        /** boolean parameter */
        public static final String KEY_PICCCARD_DETECT_OPTIMIZATION = "picccard-detect-optimization";

        /**
         * config apdu timeout
         * @param timeoutMs timeout value.
         */
        public void IccCardSetApduTimeout(int timeoutMs) {
            set(KEY_ICCCARD_APDU_TIMEOUT, timeoutMs);
        }

        public int IccCardGetApduTimeout() {
            return getInt(KEY_ICCCARD_APDU_TIMEOUT);
        }

        /**
         * config the get-response mode
         * @param rsp the get-response value passed to the service
         */
        public void IccCardSetGetResponse(int rsp) {
            set(KEY_ICCCARD_GET_RESPONSE, rsp);
        }

        public int IccCardGetGetResponse() {
            return getInt(KEY_ICCCARD_GET_RESPONSE);
        }

        /**
         * enable or disable the picc detect optimization.
         * @param enabled true to enable.
         */
        public void PiccCardSetDetectOptimization(boolean enabled) {
            set(KEY_PICCCARD_DETECT_OPTIMIZATION, enabled);
        }

        public boolean PiccCardGetDetectOptimization() {
            return getBoolean(KEY_PICCCARD_DETECT_OPTIMIZATION);
        }
    }

    /* after opening the card, this function help to config parameters */
    public void setParameters(Parameters params) {
        // Sends the whole parameter set as one string. Only exceptions of type RemoteException are
        // caught here.
        try {
            getService().setParameters(params.flatten());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public Parameters getParameters() {
        try {
            // A new Parameters object is built on every call. Changing it has no effect on the
            // reader until it is passed to setParameters.
            Parameters params = new Parameters();
            String parametersStr = getService().getParameters();
            // Parses the service's string into the new object's key/value pairs.
            params.unflatten(parametersStr);

            return params;
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        // Returned only when the binder call throws RemoteException, so callers must check for
        // null before reading values.
        return null;
    }

    /**
     * get cards information, which could have been used for card detected.
     *
     * @param cardinfos the list of card information objects, including valid cards' contacted type,
     *                  reader category, and initial config parameters.
     * @return zero if success, otherwise failed.
     */
    public int getCardInfoList(List<PosCardInfo> cardinfos) {
        try {
            // The caller's list object is passed straight to the service call. The return code
            // indicates success.
            return getService().getCardInfoList(cardinfos);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * get card information for specified card type
     *
     * @param category indicates which card reader information should be obtained
     * @param cardinfo will be filled by the service.
     * @return zero if success, otherwise failed.
     */
    public int getCardInfo(int category, PosCardInfo cardinfo) {
        try {
            // Same pattern as getCardInfoList: the caller supplies the PosCardInfo object and
            // reads it after a zero return.
            return getService().getCardInfo(category, cardinfo);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * detect the card, wait for the next detected card
     *
     * @param params parameters used for detect card.
     * @param timeoutMs is the timeout value for detect card in ms.
     * @return zero if success, otherwise failed
     */
    public int detectCard(Bundle params, int timeoutMs) {
        try {
            // Returns the service's result for the detect request. Any events the service raises
            // come back through CardListener and EventHandler.
            return getService().detectCard(params, timeoutMs);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     *	request to switch to the specified card.
     *	Call this function after the SDK has found a card.
     *
     *	@param params is used to specify the arguments and parameters of this card.
     *	@return zero if success, otherwise failed.
     */
    public int switchCard(int cardtype, Bundle params) {
        try {
            // The cardtype value goes to the service unchanged.
            return getService().switchCard(cardtype, params);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    public int resetCard() {
        try {
            return getService().resetCard();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * @param params parameters used for removing the card.
     * @return zero if success, otherwise failed.
     */
    public int removeCard(Bundle params) {
        try {
            return getService().removeCard(params);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }


    /*** IccCard Specific Functions below. ***/
    /**
     * transmit the specified apdu
     *
     * @param apdu  apdu to be transmited
     * @param size  number of bytes of apdu to send
     * @param recvapdu received apdu
     * @param sw     status word
     * @return zero if success, otherwise failed or error.
     */
    public int transmitApduToCard(byte[] apdu, int size, PosByteArray recvapdu,
                                  PosByteArray sw) {
        try {
            // Only the first size bytes are sent. For example, a 10-byte buffer with size 5 sends
            // bytes 0–4, and a size larger than the buffer pads the copy with zero bytes. A
            // negative size throws NegativeArraySizeException before the service is reached, and
            // that exception is not caught.
            return getService().transmitApduToCard(Arrays.copyOf(apdu, size), recvapdu, sw);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**** PiccCard Specific Functions ******/
    public int M1CardKeyAuth(int keytype, int lbNbr, byte[] key, byte[] sncode) {
        // Arguments are passed through unchanged. Any checking of the key and serial-number bytes
        // happens in the service.
        try {
            return getService().M1CardKeyAuth(keytype, lbNbr, key, sncode);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    public int M1CardReadBlock(int lbNbr, PosByteArray recv) {
        // The block contents come back in recv. The int result is the status.
        try {
            return getService().M1CardReadBlock(lbNbr, recv);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    public int M1CardWriteBlock(int lbNbr, byte[] buf) {
        try {
            return getService().M1CardWriteBlock(lbNbr, buf);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * opt, value and dstBlock go to the service unchanged. This class does not interpret them.
     */
    public int M1CardOperateBlock(int opt, int lbNbr, int value, int dstBlock) {
        try {
            return getService().M1CardOperateBlock(opt, lbNbr, value, dstBlock);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    public int SidCardGetSidInfo(PosByteArray sid) {
        // The result is written into sid. The int is the status code.
        try {
            return getService().SidCardGetSidInfo(sid);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    public int SidCardTransmitCmd(byte[] apdu, PosByteArray recv) {
        try {
            return getService().SidCardTransmitCmd(apdu, recv);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Receives the service's callbacks and does no work itself beyond posting a message. Doing so
     * moves handling off the binder call onto the handler's looper thread. what and extra travel
     * as arg1 and arg2.
     */
    private class CardListener extends IPosCardListener.Stub {
        public void onInfo(int what, int extra) {
            if (mEventHandler != null) {
                mEventHandler.sendMessage(mEventHandler.obtainMessage(CARD_MSG_ONINFO, what, extra));
            }

        }

        public void onError(int what, int extra) {
            if (mEventHandler != null) {
                mEventHandler.sendMessage(mEventHandler.obtainMessage(CARD_MSG_ONERROR, what, extra));
            }
        }

        public void onCardDetected(int cardType) {
            if (mEventHandler != null) {
                // Only one value is carried for a detected card, so arg2 is fixed at 0 and
                // handleMessage reads just arg1.
                mEventHandler.sendMessage(mEventHandler.obtainMessage(CARD_MSG_DETECTED, cardType, 0));
            }
        }
    }

    /**
     * Runs on the looper chosen in the constructor. It fans each message out to the current
     * listeners, passing along the manager it was built with.
     */
    private class EventHandler extends Handler {
        private PosCardManager mCardManager;

        public EventHandler(PosCardManager c, Looper looper) {
            super(looper);
            mCardManager = c;
        }

        @Override
        public void handleMessage(Message msg) {
            // Any message code other than the three CARD_MSG values is ignored.
            switch (msg.what) {
                case CARD_MSG_ONINFO:
                    synchronized (mListeners) {
                        // Iterates over a copy of the list. A listener can then register or
                        // unregister from inside its callback without a
                        // ConcurrentModificationException. The monitor is re-entrant, so a
                        // callback on this thread can take it again.
                        for (EventListener l : new ArrayList<EventListener>(mListeners)) {
                            try {
                                if (DEBUG)
                                    PosLog.d(TAG, "onInfolistener= " + l);
                                l.onInfo(mCardManager, msg.arg1, msg.arg2);
                            } catch (Exception ex) {
                                PosLog.e(TAG, "Listener for onInfo failed", ex);
                            }
                        }
                    }
                    break;
                case CARD_MSG_ONERROR:
                    synchronized (mListeners) {
                        for (EventListener l : new ArrayList<EventListener>(mListeners)) {
                            try {
                                if (DEBUG)
                                    PosLog.d(TAG, "onError listener= " + l);

                                // arg1 and arg2 carry the what and extra values that the service
                                // passed to onError.
                                l.onError(mCardManager, msg.arg1, msg.arg2);
                            } catch (Exception ex) {
                                PosLog.e(TAG, "Listener for onError failed", ex);
                            }
                        }
                    }
                    break;
                case CARD_MSG_DETECTED:
                    synchronized (mListeners) {
                        for (EventListener l : new ArrayList<EventListener>(mListeners)) {
                            try {
                                if (DEBUG)
                                    PosLog.d(TAG, "onCardDetected listener= " + l);
                                // arg1 holds the value the service passed to onCardDetected.
                                l.onCardDetected(mCardManager, msg.arg1);
                            } catch (Exception ex) {
                                PosLog.e(TAG, "Listener for onCardDetected failed", ex);
                            }
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Callbacks are invoked on the EventHandler looper thread, never directly on the binder
     * thread.
     */
    public interface EventListener {
        /**
         * Notifies the client when some notification or warning happened.
         */
        void onInfo(PosCardManager cardManager, int what, int extra);

        /**
         * Notifies the client when some error occurred.
         */
        void onError(PosCardManager cardManager, int what, int extra);

        /**
         * Notifies the client when some cards are detected.
         *
         * @param category indicates which type of card is detected.
         */
        void onCardDetected(PosCardManager cardManager, int category);
    }

    /**
     * JSON-string variant of open. It uses the same mICallBack token, so close and closeEx refer
     * to the same client.
     */
    public int openEx(int category, String json) {
        try {
            return getService().openEx(category, json, mICallBack);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * JSON-string variant of detectCard. It returns the service's code, or -1 on RemoteException.
     */
    public int detectCardEx(String json, int timeoutMs) {
        try {
            return getService().detectCardEx(json, timeoutMs);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Same contract as switchCard, with the parameters given as a JSON string.
     */
    public int switchCardEx(int cardtype, String json) {
        try {
            return getService().switchCardEx(cardtype, json);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    public int removeCardEx(String json) {
        try {
            return getService().removeCardEx(json);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Unlike close, this passes a category along with the token.
     */
    public int closeEx(int category) {
        try {
            return getService().closeEx(category, mICallBack);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * cmdtype is forwarded alongside the command bytes. The reply is written into recvapdu.
     */
    public int ViccCardTransmitCmd(int cmdtype, byte[] apdu, PosByteArray recvapdu) {
        try {
            return getService().ViccCardTransmitCmd(cmdtype, apdu, recvapdu);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    public int MemoryCardTransmitCmd(byte[] apdu, PosByteArray recvapdu) {
        try {
            return getService().MemoryCardTransmitCmd(apdu, recvapdu);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * The string is forwarded as is. Its format is decided by the service.
     */
    public int resetCardEx(String params) {
        try {
            return getService().resetCardEx(params);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    public int PiccCardTransmitCmd(byte[] apdu, PosByteArray recvapdu) {
        try {
            return getService().PiccCardTransmitCmd(apdu, recvapdu);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    public int MifareCardTransmitCmd(byte[] apdu, PosByteArray recvapdu) {
        try {
            return getService().MifareCardTransmitCmd(apdu, recvapdu);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * The -1 fallback overlaps the value range the service may return, like every other method
     * here.
     */
    public int getCurrentOperation() {
        try {
            return getService().getCurrentOperation();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }


    /**
     * A null listener and one that is already in the list are both ignored.
     */
    public void registerListener(EventListener listener) {
        if (DEBUG)
            PosLog.d(TAG, "registerListener listener= " + listener);
        synchronized (mListeners) {
            if (listener != null) {
                if (!mListeners.contains(listener)) {
                    // When the service manager reports no multi-user callback support, the list is
                    // cleared first, so only the newest listener remains.
                    if (!PosServiceManager.getDefault().isSupportMultiUsersCallback()) {
                        mListeners.clear();
                    }
                    mListeners.add(listener);
                    // Registers the stub again whenever the list ends up with exactly one entry.
                    // With multi-user support, adding A triggers it but adding B next does not.
                    // Without that support, every new listener clears the list back to one, so
                    // each registration triggers it.
                    if (mListeners.size() == 1) {
                        try {
                            getService().registerListener(mCardListener);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Only removes the listener from the list. The stub stays registered with the service, so
     * callbacks keep being posted and are dispatched to whatever listeners remain. Removing null
     * or an unknown listener changes nothing.
     */
    public void unregisterListener(EventListener listener) {
        if (DEBUG)
            PosLog.d(TAG, "unregisterListener listener= " + listener);
        synchronized (mListeners) {
            mListeners.remove(listener);
        }
    }
}
