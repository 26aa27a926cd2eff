/*
 * A full-map screen layer that inflates the full map layout and draws the category bar and map
 * popup bar as child layers. Its visibility flag is only recorded and reported, not used in
 * drawing.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.beltavio.android.backend.views.layers.Layer;
import com.beltavio.android.lbs.Layouts;
import com.beltavio.android.lbs.ViewIds;
import com.beltavio.android.lbs.activities.LbsActivity;

import java.util.ArrayList;
import java.util.List;

public class FullMapScreenLayout extends LinearLayout implements Layer {

	private LbsActivity activity = null;
	private boolean enabled = true;
	private List<Layer> layers = new ArrayList<Layer>();

	public FullMapScreenLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		activity = (LbsActivity) context;

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(Layouts.full_map_layout, null);
		addView(v);
		initChildLayers();

		setWillNotDraw(true);
	}

	/**
	 * Both views must implement Layer or the cast fails; list order is the drawing order.
	 */
	private void initChildLayers() {
		layers.add((Layer) findViewById(ViewIds.categoryBar));
		layers.add((Layer) findViewById(ViewIds.mapPopupBar));
	}

	@Override
	public void drawLayer(Canvas canvas) {
		// Draws every child layer regardless of the enabled flag.
		for (Layer l : layers) {
			l.drawLayer(canvas);
		}
	}

	@Override
	public boolean setVisible(boolean b) {
		enabled = b;
		return b;
	}

	@Override
	public boolean isVisible() {
		return enabled;
	}

}
