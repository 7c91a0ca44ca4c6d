package com.pelrofen.pelrofen;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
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
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean holds = condition.getAsBoolean();
            if (holds || System.currentTimeMillis() > end) return holds;
            Thread.sleep(20);
        }
    }

    /**
     * Waits for the app's start-up work: the deck import and what follows it.
     */
    static void started() throws InterruptedException {
        runUntil(() -> PelroFenApp.getInt("db.init", 0) == 90, 60000);
        runFor(300);
    }

    static void runFor(long millis) throws InterruptedException {
        runUntil(() -> false, millis);
    }

    /**
     * Draws the view as a PNG (NATIVE graphics).
     */
    static void savePng(View view, String file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
