/*
 * The application object, which other code reaches through static helpers. It stores itself in a
 * static instance at construction, and the font, clipboard and network helpers go through that
 * instance. onCreate sets up crash reporting, analytics, the image pipeline and the deck database
 * on the main thread, then hands slower work to a shared cached thread pool. That work clears the
 * stored quotas when the stored version differs, initializes the deck database and billing, and
 * loads the current player. Other code can queue work on the same pool through execute, with no
 * ordering between tasks.
 */
package com.pelrofen.pelrofen;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.pelrofen.pelrofen.billing.BillingManager;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.fabric.sdk.android.Fabric;

import java.security.MessageDigest;
import java.util.Hashtable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PelroFenApp extends Application {
    /**
     * Cached pool: tasks run on new or idle threads, so submitted tasks may run at the same time
     * and in any order.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Set in the constructor, before onCreate runs; the helpers that use it assume the application
     * object already exists.
     */
    public static PelroFenApp instance;
    /**
     * Assigned in onCreate before the startup task is queued, so that task never sees it null.
     */
    private static DeckDatabaseHelper deckDatabase;
    private FirebaseAnalytics analytics;

    public PelroFenApp() {
        super();
        DebugLog.log("app startup #0");
        PelroFenApp.instance = this;
    }

    /**
     * Logs only when analytics is ready and both the id and the name are non-null; an empty
     * content type is left out of the bundle.
     */
    public static void logSelectContent(String itemId, String itemName, String contentType) {
        if (PelroFenApp.instance != null && PelroFenApp.instance.analytics != null) {
            if (itemId != null) {
                if (itemName != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("item_id", itemId);
                    bundle.putString("item_name", itemName);
                    if (!TextUtils.isEmpty(contentType)) {
                        bundle.putString("content_type", contentType);
                    }

                    PelroFenApp.instance.analytics.logEvent("select_content", bundle);
                }
            }
        }
    }

    public void onCreate() {
        super.onCreate();
        DebugLog.log("app startup #1");
        // Crash reporting is set up first, because logError reports through it if a later step
        // fails.
        Fabric.with(this, new Crashlytics());
        DebugLog.log("app startup #2");
        // Must be assigned before the task below, which logs app_start through it.
        this.analytics = FirebaseAnalytics.getInstance(this);
        DebugLog.log("app startup #3");
        DebugLog.log("app startup #4");
        // The image pipeline must be initialized before any CardImageView is created.
        com.facebook.drawee.backends.pipeline.Fresco.initialize(this);
        DebugLog.log("app startup #5");
        PelroFenApp.deckDatabase = new DeckDatabaseHelper(this);
        DebugLog.log("app startup #6");
        PelroFenApp.executor.submit(new Runnable() {
            public void run() {
                DebugLog.log("app startup THREAD #1");
                PelroFenApp.this.analytics.logEvent("app_start", null);
                int oldVer = PelroFenApp.getInt("_ver_", 0);
                // With nothing stored, the default 0 differs from 90, so a first run also clears
                // the quotas and stores 90.
                int curVer = 90;
                // a new app version clears the stored quotas
                if (oldVer != curVer) {
                    ApiQuota.clearAll();
                    PelroFenApp.putInt("_ver_", curVer);
                }

                DebugLog.log("app startup THREAD #2");
                // deckDatabase is assigned on the main thread before this task, but initialize runs
                // here, so getDeckDatabase can return it before initialization ends.
                PelroFenApp.deckDatabase.initialize(PelroFenApp.this);

                // A billing failure is logged and startup continues, so the current player is
                // still loaded.
                try {
                    BillingManager.initialize();
                } catch (Exception e) {
                    PelroFenApp.logError("ABC1", "init ERROR: " + e.getMessage(), e);
                }
                DebugLog.log("app startup THREAD #3");
                // Runs after the database initialize call on the same thread.
                PelroFenApp.deckDatabase.loadCurrentPlayer(false);
                DebugLog.log("app startup THREAD #4");
            }
        });
        DebugLog.log("app startup #8");
        DebugLog.log("app created.");
    }

    public static void execute(Runnable runnable) {
        PelroFenApp.executor.submit(runnable);
    }

    public static DeckDatabaseHelper getDeckDatabase() {
        return PelroFenApp.deckDatabase;
    }

    public static Typeface getBackbeatFont() {
        // Cached by asset path; returns null when the font cannot be loaded.
        return TypefaceCache.loadTypeface(PelroFenApp.instance, "fonts/Backbeat-Regular.ttf");
    }

    public static Typeface getMaterialIconsFont() {
        return TypefaceCache.loadTypeface(PelroFenApp.instance, "fonts/MaterialIcons-Regular.ttf");
    }

    public static Typeface getRobotoBoldFont() {
        return TypefaceCache.loadTypeface(PelroFenApp.instance, "fonts/Roboto-Bold.ttf");
    }

    public static Typeface getRobotoLightFont() {
        return TypefaceCache.loadTypeface(PelroFenApp.instance, "fonts/Roboto-Light.ttf");
    }

    public static int getInt(String key, int def) {
        return PrefsCache.getInt(key, def);
    }

    public static void putInt(String key, int value) {
        PrefsCache.putInt(key, value);
    }

    public static long getLong(String key, long def) {
        return PrefsCache.getLong(key, def);
    }

    public static void putLong(String key, long value) {
        PrefsCache.putLong(key, value);
    }

    public static String getString(String key, String def) {
        return PrefsCache.getString(key, def);
    }

    public static void putString(String key, String value) {
        PrefsCache.putString(key, value);
    }

    /**
     * Uses the text as both the clip label and the content; a null or empty toast shows nothing,
     * and any failure is logged instead of thrown.
     */
    public static void copyToClipboard(CharSequence text, String toast) {
        try {
            ((ClipboardManager) PelroFenApp.instance.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText(text, text));
            if (TextUtils.isEmpty(toast) == false) {
                Toaster.show(toast);
            }
        } catch (Exception e) {
            PelroFenApp.logError(null, "setClipboardText failed: " + e.getMessage(), e);
        }
    }

    public static boolean isOnline() {
        try {
            NetworkInfo info = ((ConnectivityManager) PelroFenApp.instance.getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            // No active network, or one that is not connected, counts as offline; an exception
            // also gives false.
            return info != null && info.isConnected();
        } catch (Exception e) {
            PelroFenApp.logError("ABC1:", "ABC1: isOnline ERROR: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Sizes the bitmap to the text: width is measureText truncated and height is ascent plus
     * descent. The baseline sits at -ascent, so the tallest glyphs start at the top row. Empty
     * text measures 0 wide, and createBitmap rejects that with an exception.
     */
    public static Bitmap createTextBitmap(String text, float size, int color, Typeface typeface) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setTypeface(typeface);
        p.setTextSize(size);
        p.setColor(color);
        p.setTextAlign(Paint.Align.LEFT);

        float baseline = -p.ascent();
        int width = (int) p.measureText(text);
        int height = (int) (baseline + p.descent());
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);

        canvas.drawText(text, 0, baseline, p);

        return image;
    }

    public static void logError(String tag, String msg, Throwable error) {
        Crashlytics.logException(error);
    }

    /**
     * Returns the MD5 of the UTF-8 bytes as 32 lowercase hex digits, or an empty string if hashing
     * throws.
     */
    public static String md5(String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] messageDigest = digest.digest(s.getBytes("UTF-8"));
            StringBuilder hexString = new StringBuilder(messageDigest.length * 2);

            for (byte aMessageDigest : messageDigest) {
                // Masking with 255 turns the signed byte into 0..255. Values under 16 get a
                // leading zero so each byte gives two digits; for example, 0x0A gives 0a.
                int value = aMessageDigest & 255;
                if (value < 16) {
                    hexString.append('0');
                }
                hexString.append(Integer.toHexString(value));
            }

            return hexString.toString();
        } catch (Exception e) {
            return "";
        }
    }

    private static final class TypefaceCache {
        /**
         * Lookups and loads happen inside one synchronized block, so several threads can ask for
         * fonts and a path already cached is never reloaded.
         */
        private static final Hashtable<String, Typeface> cache = new Hashtable<>();

        static Typeface loadTypeface(Context context, String name) {
            synchronized (TypefaceCache.cache) {
                if (!TypefaceCache.cache.containsKey(name)) {
                    try {
                        Typeface typeface = Typeface.createFromAsset(context.getAssets(), name);
                        TypefaceCache.cache.put(name, typeface);
                    } catch (Exception e) {
                        PelroFenApp.logError("ABC1", "ABC1: Could not get typeface \'" + name + "\': " + e.getMessage(), e);
                        // A failed load is not cached, so the next call for the same path tries
                        // again.
                        return null;
                    }
                }

                return TypefaceCache.cache.get(name);
            }
        }
    }
}
