/*
 * Stand-in for the POS terminal's platform service ("com.pos.service.servicemanager"), which
 * belongs to the device and is not rebuilt here. Every answer is what its creator sets.
 */
package com.pos.service;

import com.pos.sdk.servicemanager.IPosServiceManager;

import java.util.HashSet;
import java.util.Set;

public class PosPlatformService extends IPosServiceManager.Stub {
    public boolean hwKeypad;
    public boolean multiUsersCallback;
    public boolean prtParamByBatteryLevel;
    public boolean prtParamByBatteryVoltage;
    public boolean cardHotSwapNewKeyEvent;
    public boolean bluetoothDockPrinter;
    public final Set<String> features = new HashSet<String>();
    public int numberOfSp;

    public boolean isSupportHwKeypad() {
        return hwKeypad;
    }

    public boolean isSupportMultiUsersCallback() {
        return multiUsersCallback;
    }

    public boolean isSupportSetPrtParamByBatteryLevel() {
        return prtParamByBatteryLevel;
    }

    public boolean isSupportSetPrtParamByBatteryVoltage() {
        return prtParamByBatteryVoltage;
    }

    public boolean isSupportCardHotSwapNewKeyEvent() {
        return cardHotSwapNewKeyEvent;
    }

    public boolean isSupportFeature(String feature) {
        return features.contains(feature);
    }

    public int getNumberOfSp() {
        return numberOfSp;
    }

    public boolean isSupportBluetoothDockPrinter() {
        return bluetoothDockPrinter;
    }
}
