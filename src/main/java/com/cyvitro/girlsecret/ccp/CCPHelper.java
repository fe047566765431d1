package com.cyvitro.girlsecret.ccp;

import android.content.Context;
import android.os.Handler;

import com.hisun.phone.core.voice.Device;

/**
 * Holds the chat SDK Device created by CcpDaemonService, and the Handler of the chat screen in
 * front, which receives the SDK callbacks the service forwards.
 */
public class CCPHelper {

    /**
     * Created on first request; getInstance is synchronized, so threads share one helper.
     */
    private static CCPHelper mInstance;

    private Device mDevice;
    private Handler mHandler;

    private CCPHelper() {
    }

    public static synchronized CCPHelper getInstance() {
        if (mInstance == null) {
            mInstance = new CCPHelper();
        }
        return mInstance;
    }

    /**
     * The service passes itself; the helper keeps nothing of the context.
     */
    public static CCPHelper getInstance(Context context) {
        // The context is ignored; every caller gets the same instance.
        return getInstance();
    }

    public Device getDevice() {
        return mDevice;
    }

    public void setDevice(Device device) {
        mDevice = device;
    }

    public Handler getHandler() {
        return mHandler;
    }

    public void setHandler(Handler handler) {
        // Only one handler is held; setting one replaces the previous screen's, and null stops
        // forwarding to any.
        mHandler = handler;
    }

    /**
     * True while a Device exists, that is after the service created it and until the chat
     * session is torn down.
     */
    public boolean isOnLine() {
        // This reflects only whether a Device object is held, not any state reported by the SDK.
        return mDevice != null;
    }

    public interface RegistCallBack {
        void onRegistResult(int reason, String msg);
    }
}
