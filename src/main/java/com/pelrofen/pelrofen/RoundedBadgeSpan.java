/*
 * A text span that paints a rounded, filled rectangle behind its characters and then draws the
 * characters, with the fill color chosen from a level number.
 */
package com.pelrofen.pelrofen;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

/**
 * Draws the text over a rounded, colored background.
 */
class RoundedBadgeSpan extends ReplacementSpan {

    private final Rect textBounds = new Rect();
    private final RectF rect = new RectF();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int color;

    /**
     * Picks the background color from {@code expLevel}.
     */
    RoundedBadgeSpan(int expLevel) {
        // Levels 2, 3 and 4 each get their own color; any other value, including 0, 1 or a
        // negative number, gets the default color.
        switch (expLevel) {
            case 2:
                color = 0xFFFFCC80;
                break;
            case 3:
                color = 0xFFE1BEE7;
                break;
            case 4:
                color = 0xFFE0E0E0;
                break;
            default:
                color = 0xFF90CAF9;
                break;
        }
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        Paint.FontMetricsInt fmi = paint.getFontMetricsInt();
        // Copies the paint's font metrics into fm, so the line keeps the height of unstyled text.
        if (fm != null) {
            fm.ascent = fmi.ascent;
            fm.bottom = fmi.bottom;
            fm.descent = fmi.descent;
            fm.leading = fmi.leading;
            fm.top = fmi.top;
        }
        // The reported width is the bare text width, so the badge adds no horizontal padding.
        return (int) paint.measureText(text, start, end);
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        int width = (int) paint.measureText(text, start, end);
        paint.getTextBounds(text.toString(), start, end, textBounds);

        // The line top and bottom passed in are replaced by the font's top and bottom around the
        // baseline, so the badge height does not depend on line spacing.
        top = y + paint.getFontMetricsInt().top;
        bottom = y + paint.getFontMetricsInt().bottom;

        this.paint.setStyle(Paint.Style.FILL);
        this.paint.setColor(color);
        rect.set(x, top, x + width, bottom);
        // The corner radius is a third of the glyph bounds height in integer math: a height of 20
        // gives 6.
        canvas.drawRoundRect(rect, textBounds.height() / 3, textBounds.height() / 3, this.paint);

        // Draws the text 2 px above the baseline with the caller's paint, not the fill paint.
        canvas.drawText(text, start, end, x, y - 2, paint);
    }
}
