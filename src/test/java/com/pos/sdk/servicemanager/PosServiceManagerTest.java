/*
 * Checks that each PosServiceManager capability query returns the matching answer of the
 * PosPlatformService registered through PosTerminal. Some flags are set and others are left false,
 * so a query wired to the wrong answer would fail.
 */
package com.pos.sdk.servicemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pos.service.PosCardService;
import com.pos.service.PosPlatformService;
import com.pos.service.PosTerminal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PosServiceManagerTest {
    @Test
    public void capabilitiesAreThePlatformsAnswers() {
        PosPlatformService platform = new PosPlatformService();
        platform.hwKeypad = true;
        // Battery voltage is set while battery level stays false, which tells those two queries
        // apart.
        platform.prtParamByBatteryVoltage = true;
        platform.bluetoothDockPrinter = true;
        // Only printer is in the feature set, so scanner must come back false.
        platform.features.add("printer");
        platform.numberOfSp = 2;
        PosTerminal.register(platform, new PosCardService());

        PosServiceManager manager = PosServiceManager.getDefault();
        assertTrue(manager.isSupportHwKeypad());
        assertFalse(manager.isSupportMultiUsersCallback());
        assertFalse(manager.isSupportSetPrtParamByBatteryLevel());
        assertTrue(manager.isSupportSetPrtParamByBatteryVoltage());
        assertFalse(manager.isSupportCardHotSwapNewKeyEvent());
        assertTrue(manager.isSupportFeature("printer"));
        assertFalse(manager.isSupportFeature("scanner"));
        assertEquals(2, manager.getNumberOfSp());
        assertTrue(manager.isSupportBluetoothDockPrinter());
    }
}
