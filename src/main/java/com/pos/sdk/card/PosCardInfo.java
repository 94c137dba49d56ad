package com.pos.sdk.card;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * What a card reader is: its category (a POSCARD_READER_CATEGORY_*), the card type that it
 * handles (a SWITCH_CARD_TYPE_*) and the parameters that it was opened with.
 */
public class PosCardInfo implements Parcelable {
    public int category;
    public int cardType;
    public Bundle params;

    public PosCardInfo() {
    }

    public void readFromParcel(Parcel in) {
        category = in.readInt();
        cardType = in.readInt();
        params = in.readBundle(getClass().getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(category);
        dest.writeInt(cardType);
        dest.writeBundle(params);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PosCardInfo> CREATOR = new Creator<PosCardInfo>() {
        public PosCardInfo createFromParcel(Parcel in) {
            PosCardInfo info = new PosCardInfo();
            info.readFromParcel(in);
            return info;
        }

        public PosCardInfo[] newArray(int size) {
            return new PosCardInfo[size];
        }
    };
}
