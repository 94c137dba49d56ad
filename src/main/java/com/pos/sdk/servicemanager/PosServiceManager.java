package com.pos.sdk.servicemanager;

import android.os.RemoteException;
import android.os.ServiceManager;

import com.pos.sdk.PosConstants;
import com.pos.sdk.utils.PosUtils;

/**
 * To management platform special attribute.
 * 
 * 对外开放的提供平台特殊属性的管理者
 */
public class PosServiceManager {

    /**
     * Debug information switch
     * 调试开关
     */
    private static final boolean DEBUG = PosConstants.DEBUG;
    /**
     * Tag
     */
    private static final String TAG = "PosServiceManager";

    /**
     * ServiceManager proxy
     * 平台属性管理服务的代理
     */
    private static PosServiceManager mInstance = new PosServiceManager();

    private PosServiceManager() {
        // Runs once, when the class is first loaded, because the single instance is created
        // eagerly in the static field.
        PosUtils.checkVersion(TAG);
    }

    /**
     * Get ServiceManager proxy
     * 得到平台属性管理服务的代理
     *
     * @return {@link PosServiceManager}
     */
    public static PosServiceManager getDefault() {
        // Always the same instance; it holds no state, so every call goes to the service afresh.
        return mInstance;
    }

    private IPosServiceManager getService() {
        // The binder is looked up on every call and never cached, so a restarted service is picked
        // up. If "com.pos.service.servicemanager" is not registered, the proxy is null and callers
        // get a NullPointerException, which these methods do not catch.
        return IPosServiceManager.Stub.asInterface(
                ServiceManager.getService("com.pos.service.servicemanager"));
    }

    /**
     * true if support keypad of hardware
     * 判断是否支持硬键盘
     *
     * @return boolean
     */
    public boolean isSupportHwKeypad() {
        // False here means either "not supported" or "the remote call failed"; callers cannot tell
        // which.
        boolean bSupport = false;
        try {
            bSupport = getService().isSupportHwKeypad();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return bSupport;
    }

    /**
     * true if support multi-users call back
     */
    public boolean isSupportMultiUsersCallback() {
        boolean bSupport = false;
        try {
            bSupport = getService().isSupportMultiUsersCallback();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return bSupport;
    }

    /**
     * true if support set print parameter by current battery level
     */
    public boolean isSupportSetPrtParamByBatteryLevel() {
        boolean bSupport = false;
        try {
            bSupport = getService().isSupportSetPrtParamByBatteryLevel();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return bSupport;
    }

    /**
     * If true, the support set print parameter
     * by current battery voltage.
     */
    public boolean isSupportSetPrtParamByBatteryVoltage() {
        boolean bSupport = false;
        try {
            bSupport = getService().isSupportSetPrtParamByBatteryVoltage();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return bSupport;
    }

    /**
     * If true, it support the feature of new key event for card hot swap.
     */
    public boolean isSupportCardHotSwapNewKeyEvent() {
        boolean bSupport = false;
        try {
            bSupport = getService().isSupportCardHotSwapNewKeyEvent();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return bSupport;
    }

    /**
     * If true, then support the given feature.
     * @param feature
     */
    public boolean isSupportFeature(String feature) {
        boolean bSupport = false;
        try {
            // The feature string is passed through unchanged; its meaning is decided by the
            // service.
            bSupport = getService().isSupportFeature(feature);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return bSupport;
    }

    /**
     * return the number of the sp, or 0 on failure.
     */
    public int getNumberOfSp() {
        // Zero covers both "no sp" and a failed remote call.
        int iMaxNum = 0;
        try {
            iMaxNum = getService().getNumberOfSp();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return iMaxNum;
    }

    /**
     * if true, then support Bluetooth docking printing.
     */
    public boolean isSupportBluetoothDockPrinter() {
        boolean bSupport = false;
        try {
            bSupport = getService().isSupportBluetoothDockPrinter();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return bSupport;
    }
}
