// Stand-in for the CCP IM/voice SDK's CCPCall: SDK entry point. The IM service can't be had, so the devices
// it creates log in to the backend stand-in through MessageRelay and answer the app's callbacks as a live
// connection does.
package com.hisun.phone.core.voice;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class CCPCall {

    public interface InitListener {
        void onInitialized();

        void onError(Exception exception);
    }

    private static Context sContext;
    private static final List<RelayDevice> sDevices = new ArrayList<RelayDevice>();

    private CCPCall() {
    }

    /** Initialises the SDK; the listener is answered on the main thread. */
    public static void init(Context context, final InitListener listener) {
        Handler main = new Handler(Looper.getMainLooper());
        if (context == null) {
            main.post(() -> listener.onError(new IllegalArgumentException("context is null")));
            return;
        }
        synchronized (CCPCall.class) {
            Context app = context.getApplicationContext();
            sContext = app != null ? app : context;
        }
        main.post(listener::onInitialized);
    }

    /**
     * Logs in the account named by params' "ccp_key_sid" (the voip account). The device reports
     * onConnected to the listener once it is connected.
     */
    public static Device createDevice(DeviceListener listener, Map<String, String> params) {
        String account = params == null ? null : params.get("ccp_key_sid");
        RelayDevice device;
        synchronized (CCPCall.class) {
            if (sContext == null) {
                throw new IllegalStateException("CCPCall.init has not been called");
            }
            if (TextUtils.isEmpty(account)) {
                throw new IllegalArgumentException("ccp_key_sid (voip account) is missing");
            }
            device = new RelayDevice(account, listener);
            sDevices.add(device);
        }
        device.connect();
        return device;
    }

    /** Logs out every device and releases the SDK; init must be called again before createDevice. */
    public static void shutdown() {
        List<RelayDevice> devices;
        synchronized (CCPCall.class) {
            devices = new ArrayList<RelayDevice>(sDevices);
            sDevices.clear();
            sContext = null;
        }
        for (RelayDevice device : devices) {
            device.close();
        }
    }

    static synchronized void forget(RelayDevice device) {
        sDevices.remove(device);
    }
}
