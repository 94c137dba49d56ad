package com.pos.sdk.card;

parcelable PosCardInfo;
