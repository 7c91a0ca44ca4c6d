/*
 * A Robolectric shadow for Fresco's Bitmaps that replaces copyBitmap with a pixel copy done in
 * Java.
 */
package com.pelrofen.pelrofen;

import android.graphics.Bitmap;

import com.facebook.imagepipeline.nativecode.Bitmaps;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part: Fresco copies a bitmap for a postprocessor (CardImageView's grayscale) with its
 * native code, which is built for Android and can't load here; this copies the pixels in Java.
 * Registered in robolectric.properties.
 */
@Implements(value = Bitmaps.class, isInAndroidSdk = false)
public class ShadowBitmaps {
    /**
     * Reads src row by row into one array (with a stride equal to the width) and writes it to the
     * same region of dest, so dest must be mutable and at least as large as src.
     */
    @Implementation
    protected static void copyBitmap(Bitmap dest, Bitmap src) {
        int width = src.getWidth();
        int height = src.getHeight();
        int[] pixels = new int[width * height];
        src.getPixels(pixels, 0, width, 0, 0, width, height);
        dest.setPixels(pixels, 0, width, 0, 0, width, height);
    }
}
