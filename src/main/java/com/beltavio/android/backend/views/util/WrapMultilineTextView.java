/*
 * Measures normally, then checks the laid-out text. If it spans more than one line, it measures
 * again with the width capped at the widest line plus the compound padding.
 */
package com.beltavio.android.backend.views.util;

import android.content.Context;
import android.text.Layout;
import android.widget.TextView;

/**
 * A TextView whose width shrinks to its longest line when the text wraps over several lines, so
 * that it takes no more room than the text needs (e.g. as a label in a FlexboxLayout).
 */
public class WrapMultilineTextView extends TextView {

    public WrapMultilineTextView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        Layout layout = getLayout();
        if (layout != null && layout.getLineCount() > 1) {
            float longestLine = 0;
            for (int i = 0; i < layout.getLineCount(); i++) {
                longestLine = Math.max(longestLine, layout.getLineWidth(i));
            }
            // Example: lines of 180.2 and 150 px with 8 px compound padding on each side give
            // ceil(180.2) + 16 = 197.
            int width = (int) Math.ceil(longestLine) + getCompoundPaddingLeft() + getCompoundPaddingRight();
            // The second pass runs only when the cap is narrower, so single lines and views that
            // are already tight keep the first result.
            if (width < getMeasuredWidth()) {
                super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), heightMeasureSpec);
            }
        }
    }
}
