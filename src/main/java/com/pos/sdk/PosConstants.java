package com.pos.sdk;

public class PosConstants {
    /**
     * Debug information switch of the SDK
     */
    public static final boolean DEBUG = false;
}
