package com.bradanix.beacon.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Custom {@link android.widget.TextView} which always returns true in
 * {@link #isFocused()} to allow the marquee effect.
 */
public class FocusedTextView extends TextView {

    public FocusedTextView(Context context) {
        super(context);
    }

    public FocusedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FocusedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Marquee scrolling only runs while the view reports focus, so this override makes it scroll
     * without real focus.
     */
    @Override
    public boolean isFocused() {
        /*
         * Forcing the textview to believe it's always focused in order to allow
         * the marquee effect to work
         */
        return true;
    }
}
