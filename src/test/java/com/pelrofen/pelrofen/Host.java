/*
 * Lets tests wait on the app. Each pass runs the main looper's posted work, then sleeps briefly so
 * background threads can progress, until a condition holds or time runs out. started, runFor and
 * savePng's capture all rest on that looper.
 */
package com.pelrofen.pelrofen;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.PixelCopy;
import android.view.View;
import android.view.Window;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's waiting: the app works on its own threads and posts back to the main looper.
 */
final class Host {
    private Host() {
    }

    /**
     * Runs the main looper until the condition holds, at most for the given time; returns the
     * condition.
     */
    static boolean runUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        // A wall-clock deadline, since background threads run in real time while the looper's
        // clock moves only when told.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            // Runs every task already due on the main looper, so results that other threads posted
            // back are seen before the check.
            shadowOf(Looper.getMainLooper()).idle();
            boolean holds = condition.getAsBoolean();
            // The value is returned rather than a timeout error, so callers must assert it
            // themselves.
            if (holds || System.currentTimeMillis() > end) return holds;
            Thread.sleep(20);
        }
    }

    /**
     * Waits for the app's start-up work: the deck import and what follows it.
     */
    static void started() throws InterruptedException {
        // db.init reaching 90 is taken as the end of the import; the extra 300 ms lets posts that
        // follow it run.
        runUntil(() -> PelroFenApp.getInt("db.init", 0) == 90, 60000);
        runFor(300);
    }

    static void runFor(long millis) throws InterruptedException {
        // A condition that never holds makes this run the looper for the whole time.
        runUntil(() -> false, millis);
    }

    /**
     * Saves the window as a PNG, drawn as Android's renderer draws it (PixelCopy, which Robolectric
     * renders in its default "hardware" robolectric.pixelCopyRenderMode; NATIVE graphics). Fresco
     * fades an image in from its first draw by the main looper's clock: the window is drawn once,
     * the clock moved on, and then drawn for the picture.
     */
    static void savePng(Window window, String file) throws Exception {
        View view = window.getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // The -1 stays if no callback ran, so a copy that never reported also throws below.
        int[] result = {-1};
        for (int draw = 0; draw < 2; draw++) {
            PixelCopy.request(window, bitmap, r -> result[0] = r, new Handler(Looper.getMainLooper()));
            // Idling delivers the copy's callback, and only the result of the second draw is
            // checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        if (result[0] != PixelCopy.SUCCESS) throw new IllegalStateException("PixelCopy: " + result[0]);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
