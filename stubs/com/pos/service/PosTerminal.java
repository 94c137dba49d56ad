/*
 * Stand-in for the POS terminal's system: registers the two service stand-ins under the names
 * that the SDK looks up. Under Robolectric ServiceManager.addService does nothing, so they go
 * through ShadowServiceManager; a call replaces what an earlier one registered.
 */
package com.pos.service;

import com.pos.sdk.card.IPosCard;
import com.pos.sdk.servicemanager.IPosServiceManager;

import org.robolectric.shadows.ShadowServiceManager;

public class PosTerminal {
    public static void register(IPosServiceManager platform, IPosCard card) {
        ShadowServiceManager.addBinderService("com.pos.service.servicemanager",
                IPosServiceManager.class, platform);
        ShadowServiceManager.addBinderService("com.pos.service.card", IPosCard.class, card);
    }
}
