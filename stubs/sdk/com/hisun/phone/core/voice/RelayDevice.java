// Stand-in for the CCP IM/voice SDK's device implementation: messages go through MessageRelay (the backend
// stand-in over HTTPS), which a background thread polls every second while the device is open; voice is
// recorded with android.media.MediaRecorder (AMR) and played with MediaPlayer. Every listener call is made
// on the main thread.
package com.hisun.phone.core.voice;

import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import com.hisun.phone.core.voice.listener.OnIMListener;
import com.hisun.phone.core.voice.model.CloopenReason;
import com.hisun.phone.core.voice.model.DownloadInfo;
import com.hisun.phone.core.voice.model.im.IMAttachedMsg;
import com.hisun.phone.core.voice.model.im.IMTextMsg;
import com.hisun.phone.core.voice.model.im.InstanceMsg;
import com.hisun.phone.core.voice.util.VoiceUtil;

import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class RelayDevice extends Device {

    static final int REASON_OK = 0;
    /** The relay refused the call: no receiver, nothing to confirm, or the account logged in elsewhere. */
    static final int REASON_BAD_REQUEST = 170001;
    /** The file to send can't be read. */
    static final int REASON_FILE = 170002;
    /** An attachment could not be fetched. */
    static final int REASON_DOWNLOAD = 170003;
    /** The recording failed, so a record-and-send message was not sent. */
    static final int REASON_RECORD = 170004;
    /** A record-and-send message was cancelled by cancelVoiceRecording. */
    static final int REASON_RECORD_CANCELLED = 230007;
    /** The relay could not be reached. */
    static final int REASON_NETWORK = 170005;

    /** How often an open device asks the relay for its messages. */
    static final long POLL_PERIOD = 1000L;

    /** Longest voice message; the recording stops by itself then and onRecordingTimeOut follows. */
    static final long MAX_RECORD_TIME = 60 * 1000L;
    private static final long AMPLITUDE_PERIOD = 100L;

    /** Bytes after the header byte of an AMR-NB frame, by frame type (RFC 4867); each frame is 20 ms. */
    private static final int[] AMR_FRAME_BYTES = {12, 13, 15, 17, 19, 20, 26, 31, 5, 0, 0, 0, 0, 0, 0, 0};

    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "ccp-relay");
        t.setDaemon(true);
        return t;
    });

    private final String account;
    private final DeviceListener deviceListener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Object loginLock = new Object();
    /** The relay's token of this device's login, once logged in. */
    private volatile String token;

    private volatile OnIMListener imListener;
    /** Received while no OnIMListener was set. */
    private final List<InstanceMsg> unheard = new ArrayList<InstanceMsg>();
    private volatile boolean closed;

    private Recording recording;
    private MediaPlayer player;

    /** One voice recording in progress. */
    private static final class Recording {
        MediaRecorder recorder;
        String msgId;
        String path;
        String receiver;
        String userData;
        boolean chunked;
    }

    RelayDevice(String account, DeviceListener deviceListener) {
        this.account = account;
        this.deviceListener = deviceListener;
    }

    void connect() {
        Thread poller = new Thread(this::poll, "ccp-relay-poll");
        poller.setDaemon(true);
        poller.start();
    }

    /** Logs out; true if the device was open until now. */
    boolean close() {
        synchronized (this) {
            if (closed) {
                return false;
            }
            closed = true;
        }
        CCPCall.forget(this);
        Recording rec = takeRecording();
        if (rec != null) {
            finish(rec);
            new File(rec.path).delete();
        }
        stopVoiceMsg();
        return true;
    }

    /** The poller thread: logs in, then takes in this account's messages every POLL_PERIOD until closed. */
    private void poll() {
        long after = 0;
        while (!closed) {
            try {
                for (MessageRelay.Received r : MessageRelay.poll(token(), after)) {
                    after = Math.max(after, r.seq);
                    deliver(r.msg);
                }
            } catch (IOException e) {
                // a kick-off closes the device; otherwise the relay is out of reach and the next round retries
                failure(e);
            }
            try {
                Thread.sleep(POLL_PERIOD);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** This device's login token; the first call logs in and reports onConnected. */
    private String token() throws IOException {
        synchronized (loginLock) {
            if (closed) {
                throw new MessageRelay.Refused("err.im.loggedOut", "the device is logged out");
            }
            if (token == null) {
                token = MessageRelay.connect(account);
                main.post(() -> {
                    if (!closed && deviceListener != null) {
                        deviceListener.onConnected();
                    }
                });
            }
            return token;
        }
    }

    /** The reason of a failed relay call; when the account has logged in elsewhere, this device is kicked off. */
    private CloopenReason failure(IOException e) {
        if (e instanceof MessageRelay.Refused) {
            if (MessageRelay.KICKED_OFF.equals(((MessageRelay.Refused) e).err)) {
                kickedOff();
            }
            return new CloopenReason(REASON_BAD_REQUEST, e.getMessage());
        }
        return new CloopenReason(REASON_NETWORK, e.getMessage());
    }

    // ---- messages ----

    @Override
    public String sendInstanceMessage(final String receiver, final String text, final String attached,
            final String userData) {
        final String msgId = newMessageId();
        WORKER.execute(() -> {
            if (attached != null) {
                sendFile(msgId, receiver, attached, userData, false);
                return;
            }
            try {
                JSONObject sent = MessageRelay.send(token(), receiver, msgId, text, userData, null, null, false);
                reportSent(new CloopenReason(REASON_OK, null),
                        new IMTextMsg(msgId, sent.optString("dateCreated"), account, receiver, text, userData));
            } catch (IOException e) {
                reportSent(failure(e), new IMTextMsg(msgId, now(), account, receiver, text, userData));
            }
        });
        return msgId;
    }

    /** Runs on WORKER. */
    private void sendFile(String msgId, String receiver, String path, String userData, boolean chunked) {
        String ext = VoiceUtil.getExtensionName(new File(path).getName());
        byte[] data;
        try {
            data = MessageRelay.read(new File(path));
        } catch (IOException e) {
            reportSent(new CloopenReason(REASON_FILE, "cannot read " + path + ": " + e.getMessage()),
                    new IMAttachedMsg(msgId, now(), account, receiver, null, ext, userData, chunked));
            return;
        }
        try {
            JSONObject sent = MessageRelay.send(token(), receiver, msgId, null, userData, data, ext, chunked);
            reportSent(new CloopenReason(REASON_OK, null), new IMAttachedMsg(msgId, sent.optString("dateCreated"),
                    account, receiver, sent.optString("fileUrl"), ext, userData, chunked));
        } catch (IOException e) {
            reportSent(failure(e), new IMAttachedMsg(msgId, now(), account, receiver, null, ext, userData, chunked));
        }
    }

    private void reportSent(final CloopenReason reason, final InstanceMsg msg) {
        main.post(() -> {
            OnIMListener l = imListener;
            if (l != null) {
                l.onSendInstanceMessage(reason, msg);
            }
        });
    }

    private void deliver(final InstanceMsg msg) {
        main.post(() -> {
            if (closed) {
                return;
            }
            OnIMListener l = imListener;
            if (l == null) {
                synchronized (unheard) {
                    unheard.add(msg);
                }
            } else {
                l.onReceiveInstanceMessage(msg);
            }
        });
    }

    /** The same account logged in somewhere else. */
    private void kickedOff() {
        if (!close()) {
            return;
        }
        main.post(() -> {
            if (deviceListener != null) {
                deviceListener.onDisconnect(DeviceListener.Reason.KICKEDOFF);
            }
        });
    }

    @Override
    public void setOnIMListener(OnIMListener listener) {
        imListener = listener;
        main.post(() -> {
            OnIMListener l = imListener;
            if (l == null || closed) {
                return;
            }
            List<InstanceMsg> held;
            synchronized (unheard) {
                held = new ArrayList<InstanceMsg>(unheard);
                unheard.clear();
            }
            for (InstanceMsg msg : held) {
                l.onReceiveInstanceMessage(msg);
            }
        });
    }

    @Override
    public void confirmIntanceMessage(final String[] msgIds) {
        WORKER.execute(() -> {
            CloopenReason reason;
            try {
                MessageRelay.confirm(token(), msgIds == null ? new String[0] : msgIds);
                reason = new CloopenReason(REASON_OK, null);
            } catch (IOException e) {
                reason = failure(e);
            }
            final CloopenReason result = reason;
            main.post(() -> {
                OnIMListener l = imListener;
                if (l != null) {
                    l.onConfirmIntanceMessage(result);
                }
            });
        });
    }

    @Override
    public void downloadAttached(ArrayList<DownloadInfo> list) {
        if (list == null) {
            return;
        }
        for (final DownloadInfo info : list) {
            WORKER.execute(() -> {
                CloopenReason reason;
                try {
                    MessageRelay.getFile(info.getUrl(), new File(info.getSavePath()));
                    reason = new CloopenReason(REASON_OK, null);
                } catch (IOException e) {
                    reason = new CloopenReason(REASON_DOWNLOAD, e.getMessage());
                }
                final CloopenReason result = reason;
                main.post(() -> {
                    OnIMListener l = imListener;
                    if (l != null) {
                        l.onDownloadAttached(result, info.getSavePath());
                    }
                });
            });
        }
    }

    // ---- voice recording ----

    @Override
    public String startVoiceRecording(String receiver, String path, boolean chunked, String userData) {
        Recording old = takeRecording();
        if (old != null) {
            finish(old);
            new File(old.path).delete();
        }
        File file = new File(path);
        File dir = file.getParentFile();
        if (dir != null && !dir.isDirectory()) {
            dir.mkdirs();
        }
        final Recording rec = new Recording();
        rec.msgId = newMessageId();
        rec.path = path;
        rec.receiver = receiver;
        rec.userData = userData;
        rec.chunked = chunked;
        rec.recorder = new MediaRecorder();
        try {
            rec.recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            rec.recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            rec.recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            rec.recorder.setOutputFile(path);
            rec.recorder.prepare();
            rec.recorder.start();
        } catch (IOException | RuntimeException e) {
            rec.recorder.release();
            file.delete();
            throw new IllegalStateException("voice recording could not start: " + e.getMessage(), e);
        }
        synchronized (this) {
            recording = rec;
        }
        main.postDelayed(new Runnable() {
            @Override
            public void run() {
                OnIMListener l = imListener;
                synchronized (RelayDevice.this) {
                    if (recording != rec) {
                        return;
                    }
                }
                double amplitude = 0;
                try {
                    amplitude = rec.recorder.getMaxAmplitude();
                } catch (RuntimeException e) {
                    // the recorder stopped meanwhile
                }
                if (l != null) {
                    l.onRecordingAmplitude(amplitude);
                }
                main.postDelayed(this, AMPLITUDE_PERIOD);
            }
        }, AMPLITUDE_PERIOD);
        main.postDelayed(() -> {
            synchronized (RelayDevice.this) {
                if (recording != rec) {
                    return;
                }
                recording = null;
            }
            complete(rec);
            OnIMListener l = imListener;
            if (l != null) {
                l.onRecordingTimeOut(MAX_RECORD_TIME);
            }
        }, MAX_RECORD_TIME);
        return rec.msgId;
    }

    @Override
    public void stopVoiceRecording() {
        Recording rec = takeRecording();
        if (rec != null) {
            complete(rec);
        }
    }

    @Override
    public void cancelVoiceRecording() {
        Recording rec = takeRecording();
        if (rec == null) {
            return;
        }
        finish(rec);
        new File(rec.path).delete();
        if (rec.chunked) {
            reportSent(new CloopenReason(REASON_RECORD_CANCELLED, "recording cancelled"),
                    new IMAttachedMsg(rec.msgId, now(), account, rec.receiver, null, "amr", rec.userData, true));
        }
    }

    private synchronized Recording takeRecording() {
        Recording rec = recording;
        recording = null;
        return rec;
    }

    /** Ends a recording that is kept: with record-and-send the file goes to its receiver. */
    private void complete(final Recording rec) {
        final boolean ok = finish(rec);
        if (!rec.chunked) {
            return;
        }
        if (ok) {
            WORKER.execute(() -> sendFile(rec.msgId, rec.receiver, rec.path, rec.userData, true));
        } else {
            new File(rec.path).delete();
            reportSent(new CloopenReason(REASON_RECORD, "nothing was recorded"),
                    new IMAttachedMsg(rec.msgId, now(), account, rec.receiver, null, "amr", rec.userData, true));
        }
    }

    /** Stops and releases the recorder; false when it had recorded nothing usable. */
    private static boolean finish(Recording rec) {
        boolean ok = true;
        try {
            rec.recorder.stop();
        } catch (RuntimeException e) {
            ok = false;
        }
        rec.recorder.release();
        return ok;
    }

    @Override
    public long getVoiceDuration(String path) {
        if (path == null) {
            return 0;
        }
        File file = new File(path);
        if (!file.isFile()) {
            return 0;
        }
        try {
            long amr = amrDuration(file);
            if (amr >= 0) {
                return amr;
            }
        } catch (IOException e) {
            return 0;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String ms = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return ms == null ? 0 : Long.parseLong(ms);
        } catch (RuntimeException e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // nothing to release
            }
        }
    }

    /** Duration of an AMR-NB file from its frames, or -1 if the file is not AMR-NB. */
    private static long amrDuration(File file) throws IOException {
        InputStream in = new BufferedInputStream(new FileInputStream(file));
        try {
            byte[] magic = "#!AMR\n".getBytes("US-ASCII");
            for (byte b : magic) {
                if (in.read() != (b & 0xff)) {
                    return -1;
                }
            }
            long frames = 0;
            int header;
            while ((header = in.read()) != -1) {
                int size = AMR_FRAME_BYTES[(header >> 3) & 0x0f];
                long skipped = 0;
                while (skipped < size) {
                    long n = in.skip(size - skipped);
                    if (n <= 0) {
                        if (in.read() == -1) {
                            return frames * 20;
                        }
                        n = 1;
                    }
                    skipped += n;
                }
                frames++;
            }
            return frames * 20;
        } finally {
            in.close();
        }
    }

    // ---- voice playback ----

    @Override
    public void playVoiceMsg(String path, boolean speakerOn) {
        stopVoiceMsg();
        final MediaPlayer mp = new MediaPlayer();
        mp.setAudioStreamType(speakerOn ? AudioManager.STREAM_MUSIC : AudioManager.STREAM_VOICE_CALL);
        mp.setOnCompletionListener(p -> playbackEnded(p));
        mp.setOnErrorListener((p, what, extra) -> {
            playbackEnded(p);
            return true;
        });
        try {
            mp.setDataSource(path);
            mp.prepare();
            mp.start();
        } catch (IOException | RuntimeException e) {
            mp.release();
            main.post(() -> {
                OnIMListener l = imListener;
                if (l != null) {
                    l.onFinishedPlaying();
                }
            });
            return;
        }
        synchronized (this) {
            player = mp;
        }
    }

    private void playbackEnded(MediaPlayer mp) {
        synchronized (this) {
            if (player != mp) {
                return;
            }
            player = null;
        }
        mp.release();
        main.post(() -> {
            OnIMListener l = imListener;
            if (l != null) {
                l.onFinishedPlaying();
            }
        });
    }

    /** Stops playback without onFinishedPlaying: the caller already knows. */
    @Override
    public void stopVoiceMsg() {
        MediaPlayer mp;
        synchronized (this) {
            mp = player;
            player = null;
        }
        if (mp != null) {
            try {
                mp.stop();
            } catch (IllegalStateException e) {
                // not started
            }
            mp.release();
        }
    }

    private static String newMessageId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }
}
