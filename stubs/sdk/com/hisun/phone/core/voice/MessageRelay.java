// Stand-in for the CCP IM service: carries IM messages and their files between accounts. For now it is an
// in-process registry keyed by account (voip) id; this is the one class to swap for a relay over HTTP.
package com.hisun.phone.core.voice;

import com.hisun.phone.core.voice.model.im.InstanceMsg;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class MessageRelay {

    /** The receiving end of one logged-in account. */
    interface Inbox {
        void deliver(InstanceMsg msg);

        /** The same account logged in somewhere else. */
        void kickedOff();
    }

    private static final String FILE_URL = "relay://ccp/file?fileName=";

    private static final Map<String, Inbox> sOnline = new HashMap<String, Inbox>();
    /** Messages for accounts that are not logged in, handed over when they log in. */
    private static final Map<String, List<InstanceMsg>> sWaiting = new HashMap<String, List<InstanceMsg>>();
    private static final Map<String, byte[]> sFiles = new HashMap<String, byte[]>();

    private MessageRelay() {
    }

    static void connect(String account, Inbox inbox) {
        Inbox old;
        List<InstanceMsg> waiting;
        synchronized (MessageRelay.class) {
            old = sOnline.put(account, inbox);
            waiting = sWaiting.remove(account);
        }
        if (old != null && old != inbox) {
            old.kickedOff();
        }
        if (waiting != null) {
            for (InstanceMsg msg : waiting) {
                inbox.deliver(msg);
            }
        }
    }

    static synchronized void disconnect(String account, Inbox inbox) {
        if (sOnline.get(account) == inbox) {
            sOnline.remove(account);
        }
    }

    static void send(String receiver, InstanceMsg msg) {
        Inbox inbox;
        synchronized (MessageRelay.class) {
            inbox = sOnline.get(receiver);
            if (inbox == null) {
                List<InstanceMsg> waiting = sWaiting.get(receiver);
                if (waiting == null) {
                    waiting = new ArrayList<InstanceMsg>();
                    sWaiting.put(receiver, waiting);
                }
                waiting.add(msg);
            }
        }
        if (inbox != null) {
            inbox.deliver(msg);
        }
    }

    /** Stores a message's file under name and returns the URL the receiver fetches it from. */
    static String putFile(File file, String name) throws IOException {
        byte[] data;
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream((int) Math.max(0, file.length()));
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            data = out.toByteArray();
        } finally {
            in.close();
        }
        synchronized (MessageRelay.class) {
            sFiles.put(name, data);
        }
        return FILE_URL + name;
    }

    /** Writes the file behind url (as given by putFile) to target. */
    static void getFile(String url, File target) throws IOException {
        byte[] data = null;
        if (url != null && url.startsWith(FILE_URL)) {
            synchronized (MessageRelay.class) {
                data = sFiles.get(url.substring(FILE_URL.length()));
            }
        }
        if (data == null) {
            throw new FileNotFoundException("no such file on the relay: " + url);
        }
        File dir = target.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        OutputStream out = new FileOutputStream(target);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }
}
