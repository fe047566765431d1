// Stand-in for the CCP IM/voice SDK's device implementation: messages go through MessageRelay, voice is
// recorded with android.media.MediaRecorder (AMR) and played with MediaPlayer. Every listener call is made
// on the main thread.
package com.hisun.phone.core.voice;

import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.hisun.phone.core.voice.listener.OnIMListener;
import com.hisun.phone.core.voice.model.CloopenReason;
import com.hisun.phone.core.voice.model.DownloadInfo;
import com.hisun.phone.core.voice.model.im.IMAttachedMsg;
import com.hisun.phone.core.voice.model.im.IMTextMsg;
import com.hisun.phone.core.voice.model.im.InstanceMsg;
import com.hisun.phone.core.voice.util.VoiceUtil;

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

final class RelayDevice extends Device implements MessageRelay.Inbox {

    static final int REASON_OK = 0;
    /** No receiver, or nothing to confirm. */
    static final int REASON_BAD_REQUEST = 170001;
    /** The file to send can't be read. */
    static final int REASON_FILE = 170002;
    /** An attachment could not be fetched. */
    static final int REASON_DOWNLOAD = 170003;
    /** The recording failed, so a record-and-send message was not sent. */
    static final int REASON_RECORD = 170004;
    /** A record-and-send message was cancelled by cancelVoiceRecording. */
    static final int REASON_RECORD_CANCELLED = 230007;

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
        MessageRelay.connect(account, this);
        main.post(() -> {
            if (!closed && deviceListener != null) {
                deviceListener.onConnected();
            }
        });
    }

    void close() {
        if (closed) {
            return;
        }
        closed = true;
        MessageRelay.disconnect(account, this);
        CCPCall.forget(this);
        Recording rec = takeRecording();
        if (rec != null) {
            finish(rec);
            new File(rec.path).delete();
        }
        stopVoiceMsg();
    }

    // ---- messages ----

    @Override
    public String sendInstanceMessage(final String receiver, final String text, final String attached,
            final String userData) {
        final String msgId = newMessageId();
        final String date = now();
        WORKER.execute(() -> {
            if (attached == null) {
                send(receiver, new IMTextMsg(msgId, date, account, receiver, text, userData));
            } else {
                sendFile(msgId, date, receiver, attached, userData, false);
            }
        });
        return msgId;
    }

    /** Runs on WORKER. */
    private void sendFile(String msgId, String date, String receiver, String path, String userData,
            boolean chunked) {
        File file = new File(path);
        String ext = VoiceUtil.getExtensionName(file.getName());
        String url;
        try {
            url = MessageRelay.putFile(file, ext.length() == 0 ? msgId : msgId + "." + ext);
        } catch (IOException e) {
            reportSent(new CloopenReason(REASON_FILE, "cannot read " + path + ": " + e.getMessage()),
                    new IMAttachedMsg(msgId, date, account, receiver, null, ext, userData, chunked));
            return;
        }
        send(receiver, new IMAttachedMsg(msgId, date, account, receiver, url, ext, userData, chunked));
    }

    /** Runs on WORKER. */
    private void send(String receiver, InstanceMsg msg) {
        if (TextUtils.isEmpty(receiver)) {
            reportSent(new CloopenReason(REASON_BAD_REQUEST, "no receiver"), msg);
            return;
        }
        MessageRelay.send(receiver, msg);
        reportSent(new CloopenReason(REASON_OK, null), msg);
    }

    private void reportSent(final CloopenReason reason, final InstanceMsg msg) {
        main.post(() -> {
            OnIMListener l = imListener;
            if (l != null) {
                l.onSendInstanceMessage(reason, msg);
            }
        });
    }

    @Override
    public void deliver(final InstanceMsg msg) {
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

    @Override
    public void kickedOff() {
        close();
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
    public void confirmIntanceMessage(String[] msgIds) {
        final CloopenReason reason = msgIds == null || msgIds.length == 0
                ? new CloopenReason(REASON_BAD_REQUEST, "no message ids")
                : new CloopenReason(REASON_OK, null);
        main.post(() -> {
            OnIMListener l = imListener;
            if (l != null) {
                l.onConfirmIntanceMessage(reason);
            }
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
        final String date = now();
        if (ok) {
            WORKER.execute(() -> sendFile(rec.msgId, date, rec.receiver, rec.path, rec.userData, true));
        } else {
            new File(rec.path).delete();
            reportSent(new CloopenReason(REASON_RECORD, "nothing was recorded"),
                    new IMAttachedMsg(rec.msgId, date, account, rec.receiver, null, "amr", rec.userData, true));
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
