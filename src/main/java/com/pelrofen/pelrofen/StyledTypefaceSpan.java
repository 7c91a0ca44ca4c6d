/*
 * A span that sets a given typeface and color on the text paint. It does so for both measuring and
 * drawing, so measured widths match the drawn text.
 */
package com.pelrofen.pelrofen;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

@SuppressLint("ParcelCreator")
class StyledTypefaceSpan extends TypefaceSpan {

    private final Typeface typeface;
    private final int color;

    StyledTypefaceSpan(Typeface typeface, int color) {
        super("");
        this.typeface = typeface;
        this.color = color;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        applyStyle(ds);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        applyStyle(paint);
    }

    private void applyStyle(TextPaint paint) {
        if (typeface != null) {
            Typeface oldTypeface = paint.getTypeface();
            int oldStyle = oldTypeface == null ? 0 : oldTypeface.getStyle();
            // Styles the current typeface has but the new one lacks are faked. An old bold
            // typeface replaced by a regular one gives fake bold, and an old italic one gives a
            // -0.25 skew.
            int fakeStyle = oldStyle & ~typeface.getStyle();
            if ((fakeStyle & Typeface.BOLD) != 0) {
                paint.setFakeBoldText(true);
            }
            if ((fakeStyle & Typeface.ITALIC) != 0) {
                paint.setTextSkewX(-0.25f);
            }
            if (oldTypeface != typeface) {
                paint.setTypeface(typeface);
            }
        }
        // A color of 0 leaves the paint's color unchanged.
        if (color != 0) {
            paint.setColor(color);
        }
    }

}
