/*
 * Floating action button that, each time it is measured, sets equal negative left and right
 * margins of a third of its larger horizontal padding before the normal measurement. All three
 * constructors call the empty init hook.
 */
package com.pelrofen.pelrofen;

import android.content.Context;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.view.ViewGroup;

public class SmallFloatingActionButton extends FloatingActionButton
{
    public SmallFloatingActionButton(Context context)
    {
        super(context);
        init();
    }

    public SmallFloatingActionButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public SmallFloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init()
    {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // pull the side margins in by a third of the larger horizontal padding

        ViewGroup.LayoutParams lp = getLayoutParams();

        if (lp instanceof ViewGroup.MarginLayoutParams)
        {
            ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams)lp;

            // Unary minus applies before the division, and integer division truncates toward zero:
            // padding 24 and 12 gives -8, and padding 25 also gives -8. Only margin-capable layout
            // params are changed.
            margins.leftMargin = margins.rightMargin = - Math.max(getPaddingLeft(), getPaddingRight()) / 3;
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
