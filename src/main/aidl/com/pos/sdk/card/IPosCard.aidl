package com.pos.sdk.card;

import android.os.Bundle;
import com.pos.sdk.card.IPosCardListener;
import com.pos.sdk.card.PosCardInfo;
import com.pos.sdk.utils.PosByteArray;

/** The terminal's card reader service, registered as "com.pos.service.card". */
interface IPosCard {
    int open(int category, in Bundle params, IBinder token);
    int close(IBinder token);
    void setParameters(String params);
    String getParameters();
    int getCardInfoList(out List<PosCardInfo> cardinfos);
    int getCardInfo(int category, out PosCardInfo cardinfo);
    int detectCard(in Bundle params, int timeoutMs);
    int switchCard(int cardtype, in Bundle params);
    int resetCard();
    int removeCard(in Bundle params);
    int transmitApduToCard(in byte[] apdu, out PosByteArray recvapdu, out PosByteArray sw);
    int M1CardKeyAuth(int keytype, int lbNbr, in byte[] key, in byte[] sncode);
    int M1CardReadBlock(int lbNbr, out PosByteArray recv);
    int M1CardWriteBlock(int lbNbr, in byte[] buf);
    int M1CardOperateBlock(int opt, int lbNbr, int value, int dstBlock);
    int SidCardGetSidInfo(out PosByteArray sid);
    int SidCardTransmitCmd(in byte[] apdu, out PosByteArray recv);
    void registerListener(IPosCardListener listener);
    int openEx(int category, String json, IBinder token);
    int detectCardEx(String json, int timeoutMs);
    int switchCardEx(int cardtype, String json);
    int removeCardEx(String json);
    int closeEx(int category, IBinder token);
    int ViccCardTransmitCmd(int cmdtype, in byte[] apdu, out PosByteArray recvapdu);
    int MemoryCardTransmitCmd(in byte[] apdu, out PosByteArray recvapdu);
    int resetCardEx(String params);
    int PiccCardTransmitCmd(in byte[] apdu, out PosByteArray recvapdu);
    int MifareCardTransmitCmd(in byte[] apdu, out PosByteArray recvapdu);
    int getCurrentOperation();
}
