/*
 * Lets a list take its full content height while nested in a scrolling container, and brings a
 * chosen row into view once it has been drawn. setExpanded switches onMeasure between normal and
 * full-height measurement. setNextScrollTargetItem looks for a ScrollView ancestor and stores the
 * row index. Each onDraw checks that index and, when the row exists, selects it and scrolls. It
 * scrolls the ScrollView when one was found, otherwise the list itself.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ListView;
import android.widget.ScrollView;

public class ExpandableListView extends ListView {
	private static final String TAG = ExpandableListView.class.getSimpleName();

    private ScrollView scrollParent = null;
    
    private int nextScrollTargetItem = -1;
    
    private boolean expanded = false;
    
	public ExpandableListView(Context context) {
		super(context);
	}

	public ExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ExpandableListView(Context context, AttributeSet attrs, int defStyle) {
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
	    	// Storing the measured height in the layout params makes the parent give the list its
	    	// whole content height on later layouts.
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
			// getChildAt counts only attached rows, so the index refers to visible children; an
			// index too large for now is kept for a later draw.
			if (getChildCount() > nextScrollTargetItem)
			{
				View v = this.getChildAt(nextScrollTargetItem);
				
				// A row that is already selected triggers no scroll, but the target is still
				// cleared below.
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
        	// The ancestor search runs only while scrollParent is null, so once a ScrollView is
        	// found it is reused for every later target.
        	this.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	    	ViewParent parent = getParent();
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
        // Only the summed vertical offset is used; the ScrollView scrolls so the row's top lands
        // at its top edge.
        scrollViewParent.smoothScrollTo(0, childOffset.y);
    }
    

    private void accumulateOffset(ViewGroup scrollViewParent, ViewParent tempParent,
            View child, Point offset) 
    {
    	// Each call adds the child's position in its parent, then repeats one level up until the
    	// parent is the ScrollView itself.
    	ViewGroup newParent = (ViewGroup) tempParent;

        offset.x += child.getLeft();
        offset.y += child.getTop();

        if( !newParent.equals(scrollViewParent) ){
            accumulateOffset(scrollViewParent, newParent.getParent(), newParent, offset);
        }
    }
}
