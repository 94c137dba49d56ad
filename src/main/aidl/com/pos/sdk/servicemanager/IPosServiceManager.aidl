package com.pos.sdk.servicemanager;

/** The terminal's platform service, registered as "com.pos.service.servicemanager". */
interface IPosServiceManager {
    boolean isSupportHwKeypad();
    boolean isSupportMultiUsersCallback();
    boolean isSupportSetPrtParamByBatteryLevel();
    boolean isSupportSetPrtParamByBatteryVoltage();
    boolean isSupportCardHotSwapNewKeyEvent();
    boolean isSupportFeature(String feature);
    int getNumberOfSp();
    boolean isSupportBluetoothDockPrinter();
}
