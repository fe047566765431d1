// Stand-in for the CCP IM/voice SDK's CloopenReason: the status of an SDK operation (0 = success).
package com.hisun.phone.core.voice.model;

public class CloopenReason {

    private final int reasonCode;
    private final String message;

    public CloopenReason(int reasonCode, String message) {
        this.reasonCode = reasonCode;
        this.message = message;
    }

    public boolean isError() {
        return reasonCode != 0;
    }

    public int getReasonCode() {
        return reasonCode;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "CloopenReason[" + reasonCode + (message == null ? "" : ", " + message) + "]";
    }
}
