/*
 * Keeps every SharedPreferences entry in an in-memory map so that reads never touch the
 * preferences, and writes the map back one key at a time. Each put updates the map at once and
 * queues a save on a single-thread executor, so saves run in the order they were submitted. A save
 * task reads the key's map value at the moment it runs, not the value given to the put. It removes
 * the key from the preferences when the map has no value for it.
 */
package com.pelrofen.pelrofen;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PrefsCache {
    /**
     * A single thread keeps queued saves and prefix removals in submission order.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(1);
    private static final ConcurrentSkipListMap<String, Object> cache = new ConcurrentSkipListMap<>();

    private static final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PelroFenApp.instance);

    private static final Object lock;

    static {
        // The map is filled from the stored preferences when the class is first used, so reads see
        // values saved in earlier runs.
        loadFromPrefs();
        lock = new Object();
    }

    public static int getInt(String key, int def) {
        Object value = cache.get(key);
        // A missing key or a value of another type gives the default; for example, a Long stored
        // under "x" makes getInt("x", 5) return 5.
        return (value instanceof Integer) ? (Integer) value : def;
    }

    public static void putInt(final String key, int value) {
        cache.put(key, value);
        saveAsync(key);
    }

    public static long getLong(String key, long def) {
        Object value = cache.get(key);
        return (value instanceof Long) ? (Long) value : def;
    }

    public static void putLong(final String key, long value) {
        cache.put(key, value);
        saveAsync(key);
    }

    public static String getString(final String key, String def) {
        Object value = cache.get(key);
        return (value instanceof String) ? (String) value : def;
    }

    public static void putString(final String key, final String value) {
        // An empty or null string removes the key from the map, and the queued save then removes
        // it from the preferences as well.
        if (TextUtils.isEmpty(value)) {
            cache.remove(key);
        } else {
            cache.put(key, value);
        }
        saveAsync(key);
    }

    /**
     * The keys leave the cache at once, so a put right after this call keeps its value. They leave
     * SharedPreferences on the executor, before any save submitted after this call.
     */
    public static void removeWithPrefix(final String prefix) {
        for (String key : cache.keySet()) {
            if (key != null && key.startsWith(prefix)) {
                cache.remove(key);
            }
        }
        executor.submit(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    SharedPreferences.Editor ed = prefs.edit();
                    try {
                        Set<String> keys = prefs.getAll().keySet();
                        for (String key : keys) {
                            if (key != null && key.startsWith(prefix)) {
                                ed.remove(key);
                            }
                        }
                    } catch (Exception e) {
                        PelroFenApp.logError("DBA", "DBA: saveToSharedPref ERROR: " + e.getMessage(), e);
                    }
                    ed.apply();
                }
            }
        });
    }

    private static void saveAsync(final String key) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    persist(prefs, key);
                } catch (Exception e) {
                    PelroFenApp.logError("DBA", "DBA: saveToSharedPref ERROR: " + e.getMessage(), e);
                }
            }
        });
    }

    private static void persist(SharedPreferences prefs, String key) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        // The shared lock keeps this write and a prefix removal from interleaving their editors.
        synchronized (lock) {
            SharedPreferences.Editor ed = prefs.edit();
            Object value = cache.get(key);
            if (value == null) {
                ed.remove(key);
            } else if (value instanceof String) {
                ed.putString(key, (String) value);
            } else if (value instanceof Boolean) {
                ed.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                ed.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                ed.putLong(key, (Long) value);
            } else {
                // Values that are not a String, Boolean, Integer or Long are not written, and
                // nothing is committed.
                return;
            }
            // commit writes synchronously on the executor thread, so the next queued task starts
            // only after this key is stored.
            ed.commit();
        }
    }

    private static void loadFromPrefs() {
        Map<String, ?> all = prefs.getAll();
        Set<String> keys = all.keySet();
        for (String key : keys) {
            cache.put(key, all.get(key));
        }
    }
}
