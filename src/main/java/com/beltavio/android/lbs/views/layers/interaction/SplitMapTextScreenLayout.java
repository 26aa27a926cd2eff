/*
 * A LinearLayout that inflates the split map and text layout into itself and acts as one Layer
 * over three child layers. drawLayer draws the category bar, the POI gallery and the popup bar, in
 * that order.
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

public class SplitMapTextScreenLayout extends LinearLayout implements Layer
{

  public SplitMapTextScreenLayout( Context context, AttributeSet attrs )
  {
    super( context, attrs );
    // The context must be an LbsActivity, because it is cast without a check.
    this.activity = (LbsActivity) context;
    LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
    View containedLayout = mInflater.inflate( Layouts.split_map_text_layout, null );
    this.addView( containedLayout );

    // Must follow addView, since initLayers finds the children inside the inflated layout. Each of
    // the three ids must exist there and be a Layer.
    initLayers();
    // set this Layout to "don't draw", as it does not draw anything
    // visible by itself, but contains the
    // layers only, which are already called by super.dispatchDraw(Canvas)
    setWillNotDraw( true );
  }

  private LbsActivity activity = null;

  private boolean visible = true;

  private List<Layer> layers = new ArrayList<Layer>();

  private void initLayers()
  {
    layers.add( (Layer) findViewById( ViewIds.categoryBar ) );
    layers.add( (Layer) findViewById( ViewIds.poiGallery ) );
    layers.add( (Layer) findViewById( ViewIds.mapPopupBar ) );
  }

  @Override
  public void drawLayer( Canvas canvas )
  {
    for ( Layer layer : layers )
    {
      layer.drawLayer( canvas );
    }

  }

  @Override
  public boolean setVisible( boolean visible )
  {
    // Only records the flag and returns it; neither the view's own visibility nor the drawing in
    // drawLayer changes.
    this.visible = visible;
    return visible;
  }

  @Override
  public boolean isVisible()
  {
    return visible;
  }

}
