package com.pos.sdk.utils;

import android.os.SystemProperties;
import android.util.Log;

public class PosUtils {
    /**
     * Version of the service interfaces that this SDK is built for
     */
    private static final int SDK_VERSION = 1;
    /**
     * System property that holds the version of the terminal's services
     */
    private static final String PROP_PLATFORM_VERSION = "ro.pos.sdk.version";

    /**
     * Warns under tag when the platform's version is missing or older than the SDK's.
     * It never throws and never stops the caller.
     */
    public static void checkVersion(String tag) {
        int platformVersion = SystemProperties.getInt(PROP_PLATFORM_VERSION, 0);
        if (platformVersion < SDK_VERSION) {
            Log.w(tag, "platform version " + platformVersion + " is older than the SDK's "
                    + SDK_VERSION);
        }
    }
}
