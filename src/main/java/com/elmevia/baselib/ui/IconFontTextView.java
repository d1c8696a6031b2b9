package com.elmevia.baselib.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A text view whose text is an icon; layouts inflate it.
 */
public class IconFontTextView extends TextView
{
    /**
     * Constructor.
     *
     * @param context The context.
     * @param attrs   The attribute set.
     */
    public IconFontTextView(Context context, AttributeSet attrs)
    {
        // Only the two-argument constructor, the one layout inflation calls, is provided.
        super(context, attrs);
    }
}
