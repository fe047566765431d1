// Stand-in for the CCP IM/voice SDK's Device: one logged-in IM account (send and receive messages and their
// files, record and play voice). CCPCall.createDevice hands it out; RelayDevice is the implementation.
package com.hisun.phone.core.voice;

import com.hisun.phone.core.voice.listener.OnIMListener;
import com.hisun.phone.core.voice.model.DownloadInfo;

import java.util.ArrayList;

public abstract class Device {

    /**
     * Sends a text message (attached == null) or a file message (attached = path of the file) to receiver.
     * Returns the new message's id at once; the result comes later to OnIMListener.onSendInstanceMessage.
     */
    public abstract String sendInstanceMessage(String receiver, String text, String attached, String userData);

    public abstract void setOnIMListener(OnIMListener listener);

    /** Tells the server that these received messages were taken in; answered by onConfirmIntanceMessage. */
    public abstract void confirmIntanceMessage(String[] msgIds);

    /** Fetches attachments of received messages; each one is answered by onDownloadAttached. */
    public abstract void downloadAttached(ArrayList<DownloadInfo> list);

    /**
     * Starts recording an AMR voice message into path and returns its message id. With chunked
     * (record-and-send) the message goes to receiver when the recording stops.
     */
    public abstract String startVoiceRecording(String receiver, String path, boolean chunked, String userData);

    public abstract void stopVoiceRecording();

    /** Stops recording and drops the file; a record-and-send message is not sent. */
    public abstract void cancelVoiceRecording();

    /** Length of a voice file in ms (0 when unknown). */
    public abstract long getVoiceDuration(String path);

    /** Plays a voice file; onFinishedPlaying follows when it has played to the end. */
    public abstract void playVoiceMsg(String path, boolean speakerOn);

    public abstract void stopVoiceMsg();
}
