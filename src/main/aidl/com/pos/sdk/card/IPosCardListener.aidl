package com.pos.sdk.card;

/** The card service's callback to a client: PosCardManager's CardListener. */
interface IPosCardListener {
    void onInfo(int what, int extra);
    void onError(int what, int extra);
    void onCardDetected(int cardType);
}
