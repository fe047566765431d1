// Stand-in for the CCP IM/voice SDK's OnIMListener: IM, attachment and voice callbacks of a Device.
package com.hisun.phone.core.voice.listener;

import com.hisun.phone.core.voice.model.CloopenReason;
import com.hisun.phone.core.voice.model.im.InstanceMsg;

public interface OnIMListener {

    /** Result of a send; the message is the one that went out. */
    void onSendInstanceMessage(CloopenReason reason, InstanceMsg msg);

    /** An attachment asked for with Device.downloadAttached is now at filePath (or failed). */
    void onDownloadAttached(CloopenReason reason, String filePath);

    void onReceiveInstanceMessage(InstanceMsg msg);

    void onConfirmIntanceMessage(CloopenReason reason);

    /** Recording reached its time limit and was stopped; time is the limit in ms. */
    void onRecordingTimeOut(long time);

    void onFinishedPlaying();

    /** Peak level of the microphone since the last report (MediaRecorder.getMaxAmplitude, 0..32767). */
    void onRecordingAmplitude(double amplitude);
}
