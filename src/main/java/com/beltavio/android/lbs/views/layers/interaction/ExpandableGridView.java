/*
 * Lets a grid grow to its full content height so it can sit inside a scrolling container, and
 * scrolls to a chosen child after the next draw. setNextScrollTargetItem stores the child index
 * and looks for the nearest ScrollView ancestor. onDraw then selects that child, scrolls that
 * ancestor or the grid itself, and clears the index.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.GridView;
import android.widget.ScrollView;

public class ExpandableGridView  extends GridView {
	private static final String TAG = ExpandableGridView.class.getSimpleName();

	private ScrollView scrollParent = null;
	
	/**
	 * Index among the currently attached children, not an adapter position; -1 means no scroll is
	 * pending.
	 */
	private int nextScrollTargetItem = -1;
	
	private boolean expanded = false;
	
	
	public ExpandableGridView(Context context) {
		super(context);
	}

	public ExpandableGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ExpandableGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public boolean isExpanded()
	{
		return this.expanded;
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (this.isExpanded())
		{
			// measure with the largest possible height so all items are laid out
			int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
	    	super.onMeasure(widthMeasureSpec, expandSpec);

	    	ViewGroup.LayoutParams params = this.getLayoutParams();
	    	params.height = this.getMeasuredHeight();
		}
		else
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
	
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (this.nextScrollTargetItem >= 0 )
		{
			// With too few children attached yet, the target stays pending and is retried on the
			// next draw.
			if (getChildCount() > nextScrollTargetItem)
			{
				View v = this.getChildAt(nextScrollTargetItem);
				if (v.isSelected() == false)
				{
					v.setSelected(true);
					
					if (this.scrollParent != null)
					{
						scrollToView(this.scrollParent, v);
					}
					else
					{
						this.smoothScrollToPosition(nextScrollTargetItem);
					}
				}
				
				// clear the target so it is only scrolled to once
				this.setNextScrollTargetItem(-1);
			}
		}
	}
	
	
	public void setExpanded(boolean expanded)
	{
		this.expanded = expanded;
	}
	
	public void setNextScrollTargetItem(int targetItem)
	{
		if (this.scrollParent == null)
		{
			this.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
			ViewParent parent = getParent();
			// The loop stops at the first ScrollView ancestor, or at null when there is none; in
			// that case scrollParent stays null and the search repeats on the next call.
			while( !( parent instanceof ScrollView ) && parent != null ){ 
				parent = parent.getParent();
	    	}    
	
			if (null != parent)
			{
				this.scrollParent = (ScrollView) parent;
			}
			else
			{
				this.scrollParent = null;
			}
		}
		
		this.nextScrollTargetItem = targetItem;
		
	}
	
	private void scrollToView(ScrollView scrollViewParent, View view)
	{
	    Point childOffset = new Point();
	    accumulateOffset(scrollViewParent, view.getParent(), view, childOffset);
	    scrollViewParent.smoothScrollTo(0, childOffset.y);
	}
	

	private void accumulateOffset(ViewGroup scrollViewParent, ViewParent tempParent,
			View child, Point offset) 
	{
		ViewGroup newParent = (ViewGroup) tempParent;

		// A child at top 40 in a grid at top 300 within a content layout at top 0 gives y = 340.
		offset.x += child.getLeft();
		offset.y += child.getTop();

		if( !newParent.equals(scrollViewParent) ){
			accumulateOffset(scrollViewParent, newParent.getParent(), newParent, offset);
		}
	}
}
