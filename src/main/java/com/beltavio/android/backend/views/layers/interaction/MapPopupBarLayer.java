/*
 * Shows the navigation controller's current popup in a bar backed by a ViewFlipper. Child 0 of the
 * flipper is an empty placeholder, and the popup attaches itself as the next child. showNext
 * switches between the two, so with exactly two children each call flips from one to the other.
 * drawLayer polls the controller on each draw and shows or hides the bar so it matches whether a
 * popup is present.
 */
package com.beltavio.android.backend.views.layers.interaction;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.beltavio.android.backend.NavigationActivity;
import com.beltavio.android.backend.views.BELTAVIONavigationViewController;
import com.beltavio.android.backend.views.layers.Layer;
import com.beltavio.android.resources.Id;
import com.beltavio.android.resources.Layout;

@SuppressWarnings("deprecation")
public class MapPopupBarLayer extends RelativeLayout implements Layer {
  private static final int			SHOW_DELAY		= 100;
  private static final int			HOME_CHILD		= 0;
  private NavigationActivity		host					= null;
  private BELTAVIONavigationViewController	navigationController	= null;
  private boolean								layerVisible	= true;
  private LayoutInflater				inflater			= null;
  private View									barView				= null;
  private ViewFlipper						flipper				= null;
  private View									emptyView			= null;
  private TranslateAnimation	showAnimation	= null;
  private TranslateAnimation	hideAnimation	= null;

  /**
   * The context is cast to NavigationActivity, so this view can only be inflated inside that
   * activity.
   */
  public MapPopupBarLayer(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    host = (NavigationActivity) context;
    inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    barView = inflater.inflate(Layout.map_popup_bar, null);
    this.addView(barView);
    emptyView = new View(context);
    initFlipper();
    setPopupView(null);
    setWillNotDraw(true);
  }

  private void initFlipper()
  {
    flipper = (ViewFlipper) findViewById(Id.mapPopupFlipper);
  }

  /**
   * Rebuilds the flipper so it starts with only the empty placeholder, then hands the popup the
   * flipper as its new parent. The flipper is reset to the placeholder, and the bar is removed and
   * re-added around the rebuild.
   */
  private void setPopupView(PopupView nv)
  {
    removeView(barView);
    flipper.removeAllViews();
    flipper.addView(emptyView);

    if (nv != null) {
      nv.setNewParent(flipper);
    }
    flipper.setDisplayedChild(HOME_CHILD);
    flipper.postInvalidate();
    addView(barView);

  }

  /**
   * The flipper is rebuilt first so that showNext moves from the placeholder to the popup's view.
   */
  public void showPopup(PopupView popup)
  {
    flipper.setClickable(true);
    setPopupView(popup);
    flipper.showNext();
  }

  /**
   * With the placeholder and one popup child, showNext wraps back to child 0. The popup view stays
   * attached until the next setPopupView.
   */
  public void hidePopup()
  {
    flipper.setClickable(false);
    if (isPopupShowing()) {
      flipper.showNext();
    }
  }

  public boolean isPopupShowing()
  {
    return flipper.getDisplayedChild() != HOME_CHILD;
  }

  @Override
  public void drawLayer(Canvas g)
  {
    // The controller is fetched on the first draw and fetched again on later draws until the host
    // returns one.
    if (navigationController == null) {
      navigationController = host.getNavigationView();
    }
    if (navigationController != null) {
      PopupView currentPopup = navigationController.getPopup();
      boolean popupPresent = currentPopup != null;
      // Only the presence of a popup is compared, so a different popup replacing the one already
      // shown leaves the displayed view as it is.
      if (!isPopupShowing() && popupPresent) {
        showPopup(currentPopup);
      } else if (isPopupShowing() && !popupPresent) {
        hidePopup();
      }
    }
  }

  @Override
  public boolean setVisible(boolean visible)
  {
    // INVISIBLE keeps the bar's layout space while it is hidden, unlike GONE.
    setVisibility(visible ? VISIBLE : INVISIBLE);
    layerVisible = visible;
    return visible;
  }

  @Override
  public boolean isVisible()
  {
    return layerVisible;
  }
}
