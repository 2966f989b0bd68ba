/*
 * Stores string responses as files in a network_cache folder under a given parent, one file per
 * key, named by the MD5 hex of the key. store, load, hasEntry and clear share one read-write lock,
 * so writing and clearing exclude each other and all readers, while loads and existence checks may
 * run together. An entry counts only while its file's modification time plus the validity interval
 * lies in the future; stale files stay on disk until clear removes them, and load reports them as
 * misses.
 */
package com.prinorix.network.cache;

import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import okio.BufferedSource;
import okio.ByteString;
import okio.Okio;

import timber.log.Timber;

/**
 * Cache for network content.
 */
public class LocalCache {

    private static final String LOCAL_CACHE_FOLDER = "network_cache";

    private final File cacheFolder;

    private final long validityInterval;

    private final Lock readLock;

    private final Lock writeLock;

    /**
     * Creates the folder here and fails fast with IllegalStateException when it neither exists nor
     * can be made, so later file operations can assume it is there.
     */
    public LocalCache(File cacheParent, long validityInterval) {
        cacheFolder = new File(cacheParent, LOCAL_CACHE_FOLDER);
        if (!cacheFolder.exists() && !cacheFolder.mkdirs()) {
            throw new IllegalStateException("cache folder is not available");
        }
        this.validityInterval = validityInterval;

        ReadWriteLock readWriteLock = new ReentrantReadWriteLock();
        readLock = readWriteLock.readLock();
        writeLock = readWriteLock.writeLock();
    }

    /**
     * Hashing turns any key, such as a full URL, into a fixed 32-character lowercase hex file
     * name; MD5 and UTF-8 must be supported on every Java platform, so the catch is treated as
     * impossible.
     */
    private static String getCacheKey(String key) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = key.getBytes("UTF-8");
            byte[] md5 = digest.digest(bytes);
            return ByteString.of(md5).hex();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    private File getCacheFile(String key) {
        return new File(cacheFolder, getCacheKey(key));
    }

    public boolean store(String key, String data) {
        File cacheFile = getCacheFile(key);
        writeLock.lock();
        try {
            return internalStore(key, data, cacheFile);
        } finally {
            writeLock.unlock();
        }
    }

    private boolean internalStore(String key, String data, File cacheFile) {
        // FileOutputStream truncates an existing file, so storing under a known key replaces the
        // entry and resets its modification time, which restarts its validity.
        try (OutputStream outputStream = new FileOutputStream(cacheFile)) {
            byte[] bytes = data.getBytes();
            outputStream.write(bytes);
            Timber.i("cached %1$d bytes from %2$s", bytes.length, Uri.parse(key).getPath());
        } catch (IOException e) {
            Timber.e(e);
            return false;
        }
        return true;
    }

    public String load(String key) throws CacheMissException {
        readLock.lock();
        try {
            return internalLoad(key);
        } finally {
            readLock.unlock();
        }
    }

    private String internalLoad(String key) throws CacheMissException {
        // hasEntry takes the read lock again; the read lock is reentrant, so this nested
        // acquisition under load succeeds.
        if (!hasEntry(key)) {
            throw new CacheMissException("entry for key " + key + " was not found");
        }

        File cacheFile = getCacheFile(key);
        try (BufferedSource bufferedSource = Okio.buffer(Okio.source(cacheFile))) {
            byte[] content = bufferedSource.readByteArray();
            Timber.i("serving cached %1$d bytes from %2$s", content.length, Uri.parse(key).getPath());
            return new String(content);
        } catch (IOException e) {
            Timber.e(e);
            // A read failure is also reported as a miss, so callers handle one exception for
            // absent, stale and unreadable entries.
            throw new CacheMissException(e);
        }
    }

    public void clear() {
        Timber.i("clearing local data cache");
        writeLock.lock();
        try {
            internalClear();
        } finally {
            writeLock.unlock();
        }
    }

    private void internalClear() {
        // listFiles returns null when the folder is missing or cannot be listed, which makes this
        // a no-op; files that fail to delete are logged and left in place.
        if (cacheFolder != null && cacheFolder.listFiles() != null) {
            for (File file : cacheFolder.listFiles()) {
                if (!file.delete()) {
                    Timber.d("couldn't delete cache file " + file.getAbsolutePath());
                }
            }
        }
    }

    public boolean hasEntry(String key) {
        readLock.lock();
        try {
            File file = getCacheFile(key);
            return file.exists() && isUpToDate(file);
        } finally {
            readLock.unlock();
        }
    }

    private boolean isUpToDate(File f) {
        // Example: with an interval of 60000 and a file written at time 1000, the entry is valid
        // while the clock reads below 61000 and stale from 61000 on.
        return f.lastModified() + validityInterval > System.currentTimeMillis();
    }
}
