// Stand-in for the CCP IM/voice SDK's DeviceListener: connection callbacks of a Device.
package com.hisun.phone.core.voice;

public interface DeviceListener {

    /** Why a device lost its connection. */
    enum Reason {
        /** The same account logged in on another device. */
        KICKEDOFF("account logged in elsewhere"),
        /** The proxy address the device was given is not valid. */
        INVALIDPROXY("invalid proxy address");

        private final String value;

        Reason(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /** Device events outside the IM traffic. */
    enum CCPEvents {
        /** A system (GSM) call is coming in. */
        SYSCallComing
    }

    void onConnected();

    void onDisconnect(Reason reason);

    void onFirewallPolicyEnabled();

    void onReceiveEvents(CCPEvents event);
}
