/*
 * ScrollView that can smoothly scroll its content so that a given descendant's top edge lines up
 * with the top of the view. The offset is found by adding the top positions of the descendant and
 * of each ancestor up to, but not including, this scroll view.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ScrollView;

/**
 * Inner ScrollView which can be scrolled to a given child view.
 */
public class ChildScrollableScrollView extends ScrollView {

    public ChildScrollableScrollView(Context context) {
        super(context);
    }

    public ChildScrollableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChildScrollableScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * A null view is ignored.
     */
    public void scrollToView(View v) {
        if (v == null) return;
        scrollToChild(v);
    }

    private void scrollToChild(View child) {
        smoothScrollTo(0, getChildOffset(child));
    }

    /**
     * Example: a child at top 40 inside a layout at top 100, which sits directly in this view,
     * gives 140. The child must lie inside this view with only ViewGroup ancestors in between, or
     * the cast fails.
     */
    public int getChildOffset(View child) {
        Point accOffset = new Point();
        accumulateOffset(this, child.getParent(), child, accOffset);
        return accOffset.y;
    }

    private void accumulateOffset(ViewGroup parent, ViewParent dirtyAncestor, View accumulator, Point acc) {
        ViewGroup ancestor = (ViewGroup) dirtyAncestor;
        acc.x += accumulator.getLeft();
        acc.y += accumulator.getTop();
        if (!ancestor.equals(parent))
            accumulateOffset(parent, ancestor.getParent(), ancestor, acc);
    }
}
