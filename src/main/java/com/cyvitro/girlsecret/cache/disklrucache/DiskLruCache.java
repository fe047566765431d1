package com.cyvitro.girlsecret.cache.disklrucache;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * A size-bounded cache of files in one directory. Each entry has a key and valueCount values; value
 * i of key k is the file "k.i". When the values together pass maxSize, the least recently used
 * entries are removed.
 * <p>
 * There is no journal: the entries are found again by listing the directory on open, ordered by
 * the files' modification times, which get() refreshes. A value is written to "k.i.tmp" and only
 * replaces "k.i" on commit, so readers never see a half-written value. A file "cache.version"
 * holds the app version and value count; when they change the directory is cleared on open.
 */
public final class DiskLruCache implements Closeable {

    private static final String VERSION_FILE = "cache.version";
    private static final String TMP_SUFFIX = ".tmp";
    private static final Pattern KEY_PATTERN = Pattern.compile("[a-zA-Z0-9_-]{1,120}");

    private final File directory;
    private final int valueCount;
    private final long maxSize;
    private long size = 0;
    private boolean closed = false;
    /** In access order, so the first entry is the least recently used. */
    private final LinkedHashMap<String, Entry> lruEntries = new LinkedHashMap<String, Entry>(0, 0.75f, true);

    private DiskLruCache(File directory, int valueCount, long maxSize) {
        this.directory = directory;
        this.valueCount = valueCount;
        this.maxSize = maxSize;
    }

    /**
     * Opens the cache in directory, creating it when needed.
     *
     * @param appVersion a different version than the one stored clears the cache
     * @param valueCount the number of values per entry, at least 1
     * @param maxSize    the most bytes the values may use together
     */
    public static DiskLruCache open(File directory, int appVersion, int valueCount, long maxSize)
            throws IOException {
        if (maxSize <= 0) {
            throw new IllegalArgumentException("maxSize <= 0");
        }
        if (valueCount <= 0) {
            throw new IllegalArgumentException("valueCount <= 0");
        }
        directory.mkdirs();
        if (!directory.isDirectory()) {
            throw new IOException("not a directory: " + directory);
        }
        String version = appVersion + "," + valueCount;
        File versionFile = new File(directory, VERSION_FILE);
        if (!version.equals(readText(versionFile))) {
            deleteContents(directory);
            writeText(versionFile, version);
        }
        DiskLruCache cache = new DiskLruCache(directory, valueCount, maxSize);
        cache.readEntries();
        cache.trimToSize();
        return cache;
    }

    /**
     * Takes the complete entries found in the directory, oldest first; leftovers of unfinished
     * edits and incomplete entries are deleted.
     */
    private void readEntries() throws IOException {
        File[] files = directory.listFiles();
        if (files == null) {
            throw new IOException("cannot list " + directory);
        }
        Map<String, long[]> found = new LinkedHashMap<String, long[]>();
        Map<String, Long> lastUsed = new LinkedHashMap<String, Long>();
        for (File file : files) {
            String name = file.getName();
            if (name.equals(VERSION_FILE)) {
                continue;
            }
            int dot = name.lastIndexOf('.');
            int index = -1;
            if (!name.endsWith(TMP_SUFFIX) && dot > 0) {
                try {
                    index = Integer.parseInt(name.substring(dot + 1));
                } catch (NumberFormatException e) {
                    index = -1;
                }
            }
            String key = dot > 0 ? name.substring(0, dot) : name;
            if (index < 0 || index >= valueCount || !KEY_PATTERN.matcher(key).matches()) {
                deleteIfExists(file);
                continue;
            }
            long[] lengths = found.get(key);
            if (lengths == null) {
                lengths = new long[valueCount];
                Arrays.fill(lengths, -1);
                found.put(key, lengths);
                lastUsed.put(key, file.lastModified());
            }
            lengths[index] = file.length();
            lastUsed.put(key, Math.max(lastUsed.get(key), file.lastModified()));
        }

        List<String> keys = new ArrayList<String>(found.keySet());
        final Map<String, Long> times = lastUsed;
        Collections.sort(keys, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                long ta = times.get(a);
                long tb = times.get(b);
                return ta < tb ? -1 : (ta == tb ? 0 : 1);
            }
        });
        for (String key : keys) {
            long[] lengths = found.get(key);
            boolean complete = true;
            for (long length : lengths) {
                if (length < 0) {
                    complete = false;
                }
            }
            Entry entry = new Entry(key);
            if (!complete) {
                entry.deleteFiles();
                continue;
            }
            entry.lengths = lengths;
            entry.readable = true;
            for (long length : lengths) {
                size += length;
            }
            lruEntries.put(key, entry);
        }
    }

    /**
     * A snapshot of the entry's values, or null when there is no complete entry for key. The
     * values stay readable through the snapshot even if the entry is changed afterwards.
     */
    public synchronized Snapshot get(String key) throws IOException {
        checkNotClosed();
        validateKey(key);
        Entry entry = lruEntries.get(key);
        if (entry == null || !entry.readable) {
            return null;
        }
        InputStream[] ins = new InputStream[valueCount];
        try {
            for (int i = 0; i < valueCount; i++) {
                ins[i] = new FileInputStream(entry.getCleanFile(i));
            }
        } catch (FileNotFoundException e) {
            // a value file was removed behind our back: the entry is gone
            for (InputStream in : ins) {
                closeQuietly(in);
            }
            remove(key);
            return null;
        }
        long now = System.currentTimeMillis();
        for (int i = 0; i < valueCount; i++) {
            entry.getCleanFile(i).setLastModified(now);
        }
        return new Snapshot(ins);
    }

    /**
     * An editor for the entry of key, or null while another edit of it is still open.
     */
    public synchronized Editor edit(String key) throws IOException {
        checkNotClosed();
        validateKey(key);
        Entry entry = lruEntries.get(key);
        if (entry == null) {
            entry = new Entry(key);
            lruEntries.put(key, entry);
        } else if (entry.currentEditor != null) {
            return null;
        }
        Editor editor = new Editor(entry);
        entry.currentEditor = editor;
        return editor;
    }

    public File getDirectory() {
        return directory;
    }

    /**
     * Bytes used by the committed values.
     */
    public synchronized long size() {
        return size;
    }

    /**
     * Removes the entry of key unless it is being edited; true if an entry was removed.
     */
    public synchronized boolean remove(String key) throws IOException {
        checkNotClosed();
        validateKey(key);
        Entry entry = lruEntries.get(key);
        if (entry == null || entry.currentEditor != null) {
            return false;
        }
        entry.deleteFiles();
        if (entry.readable) {
            for (long length : entry.lengths) {
                size -= length;
            }
        }
        lruEntries.remove(key);
        return true;
    }

    /**
     * Brings the cache back within its size. Values are written straight to their files, so there
     * is nothing else to write out.
     */
    public synchronized void flush() throws IOException {
        checkNotClosed();
        trimToSize();
    }

    /**
     * Closes the cache; open edits are aborted. Later calls other than close throw
     * IllegalStateException.
     */
    @Override
    public synchronized void close() throws IOException {
        if (closed) {
            return;
        }
        for (Entry entry : new ArrayList<Entry>(lruEntries.values())) {
            if (entry.currentEditor != null) {
                entry.currentEditor.abort();
            }
        }
        trimToSize();
        closed = true;
    }

    /**
     * Closes the cache and deletes its directory with everything in it.
     */
    public void delete() throws IOException {
        close();
        deleteContents(directory);
        deleteIfExists(directory);
    }

    private void trimToSize() throws IOException {
        Iterator<Map.Entry<String, Entry>> it = lruEntries.entrySet().iterator();
        while (size > maxSize && it.hasNext()) {
            Entry entry = it.next().getValue();
            if (entry.currentEditor != null || !entry.readable) {
                continue;
            }
            entry.deleteFiles();
            for (long length : entry.lengths) {
                size -= length;
            }
            it.remove();
        }
    }

    private synchronized void completeEdit(Editor editor, boolean success) throws IOException {
        Entry entry = editor.entry;
        if (entry.currentEditor != editor) {
            throw new IllegalStateException("edit already finished");
        }
        if (success && !entry.readable) {
            // a new entry needs every value
            for (int i = 0; i < valueCount; i++) {
                if (!entry.getDirtyFile(i).exists()) {
                    editor.abort();
                    throw new IllegalStateException("new entry has no value for index " + i);
                }
            }
        }
        for (int i = 0; i < valueCount; i++) {
            File dirty = entry.getDirtyFile(i);
            if (success && dirty.exists()) {
                File clean = entry.getCleanFile(i);
                deleteIfExists(clean);
                if (!dirty.renameTo(clean)) {
                    throw new IOException("cannot rename " + dirty + " to " + clean);
                }
                long newLength = clean.length();
                if (entry.readable) {
                    size -= entry.lengths[i];
                }
                entry.lengths[i] = newLength;
                size += newLength;
            } else {
                deleteIfExists(dirty);
            }
        }
        entry.currentEditor = null;
        if (success) {
            entry.readable = true;
        } else if (!entry.readable) {
            lruEntries.remove(entry.key);
        }
        trimToSize();
    }

    private void checkNotClosed() {
        if (closed) {
            throw new IllegalStateException("cache is closed");
        }
    }

    private static void validateKey(String key) {
        if (key == null || !KEY_PATTERN.matcher(key).matches()) {
            throw new IllegalArgumentException("keys must match [a-zA-Z0-9_-]{1,120}: \"" + key + "\"");
        }
    }

    private static String readText(File file) {
        if (!file.isFile()) {
            return null;
        }
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            byte[] buf = new byte[(int) file.length()];
            int off = 0;
            int n;
            while (off < buf.length && (n = in.read(buf, off, buf.length - off)) != -1) {
                off += n;
            }
            return new String(buf, 0, off, "UTF-8");
        } catch (IOException e) {
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    private static void writeText(File file, String text) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(text.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    private static void deleteContents(File dir) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                deleteContents(file);
            }
            deleteIfExists(file);
        }
    }

    private static void deleteIfExists(File file) throws IOException {
        if (file.exists() && !file.delete()) {
            throw new IOException("cannot delete " + file);
        }
    }

    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }

    private final class Entry {
        final String key;
        long[] lengths = new long[valueCount];
        boolean readable;
        Editor currentEditor;

        Entry(String key) {
            this.key = key;
        }

        File getCleanFile(int i) {
            return new File(directory, key + "." + i);
        }

        File getDirtyFile(int i) {
            return new File(directory, key + "." + i + TMP_SUFFIX);
        }

        void deleteFiles() throws IOException {
            for (int i = 0; i < valueCount; i++) {
                deleteIfExists(getCleanFile(i));
                deleteIfExists(getDirtyFile(i));
            }
        }
    }

    /**
     * Writes the values of one entry; nothing is visible to get() before commit().
     */
    public final class Editor {
        private final Entry entry;

        private Editor(Entry entry) {
            this.entry = entry;
        }

        /**
         * A stream that writes value index; values not written keep their old content.
         */
        public OutputStream newOutputStream(int index) throws IOException {
            synchronized (DiskLruCache.this) {
                if (entry.currentEditor != this) {
                    throw new IllegalStateException("edit already finished");
                }
                return new FileOutputStream(entry.getDirtyFile(index));
            }
        }

        /**
         * Publishes the written values. A new entry must have had every value written.
         */
        public void commit() throws IOException {
            completeEdit(this, true);
        }

        /**
         * Drops the written values; the entry keeps what it had before the edit.
         */
        public void abort() throws IOException {
            completeEdit(this, false);
        }
    }

    /**
     * The values of an entry as they were when get() was called.
     */
    public final class Snapshot implements Closeable {
        private final InputStream[] ins;

        private Snapshot(InputStream[] ins) {
            this.ins = ins;
        }

        public InputStream getInputStream(int index) {
            return ins[index];
        }

        @Override
        public void close() {
            for (InputStream in : ins) {
                closeQuietly(in);
            }
        }
    }
}
