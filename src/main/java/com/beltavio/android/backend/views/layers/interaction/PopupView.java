/*
 * A relative layout that records which ViewGroup it was added to through setNewParent, so it can
 * detach itself later; isAttached reflects only that record.
 */
package com.beltavio.android.backend.views.layers.interaction;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class PopupView extends RelativeLayout {
	
	private ViewGroup parentView = null;
	
	public PopupView(Context context, AttributeSet attrs) {
		super(context, attrs);

	}
		
	public void removeFromParent() {
		
		if (isAttached()) {
			parentView.removeView(this);
			parentView = null;
		}
	}
	
	public boolean isAttached() {
		return parentView!=null;
	}
	
	public ViewGroup getParentView() {
		return parentView;
	}
	
	public void setNewParent(ViewGroup newParent) {
		// Detaching first avoids adding a view that already has a parent, which Android rejects.
		removeFromParent();
		newParent.addView(this);
		parentView = newParent;
	}

}
