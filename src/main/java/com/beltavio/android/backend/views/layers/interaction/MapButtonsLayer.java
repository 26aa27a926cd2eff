/*
 * Lays the map control buttons over the map: current position, zoom to all content, route
 * description, a coordinate readout and the floor selection buttons. The constructor inflates and
 * wires the buttons once. Each drawLayer call then sets which buttons are visible from the host's
 * current state and forwards the draw to the floor selection layer and the route button. Route
 * state lives in routeScreen: showRouteDescription sets it and hideRouteDescription clears it.
 * While it is set, drawLayer shows the route button only when the host's current screen equals
 * that screen.
 */
package com.beltavio.android.backend.views.layers.interaction;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.ixdavan.bauinf.db.PathPoint;
import at.ixdavan.bauinf.db.screen.Screen;
import at.ixdavan.bauinf.utils.ConfigRegistry;
import at.ixdavan.bauinf.utils.UtmCoordinate;

import com.beltavio.android.backend.NavigationActivity;
import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.backend.views.layers.Layer;
import com.beltavio.android.resources.ColorResources;
import com.beltavio.android.resources.Id;
import com.beltavio.android.resources.Layout;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class MapButtonsLayer extends LinearLayout implements Layer {

  /**
   * The context is cast to NavigationActivity, so this view can only be inflated inside that
   * activity.
   */
  NavigationActivity	host					= null;
  private boolean			layerVisible	= true;
  /**
   * Sub-layers that receive drawLayer from this layer, in this order: floor selection, then the
   * route button.
   */
  private List<Layer>	layers				= new ArrayList<Layer>();

  View								positionButton	= null;
  private TextView		coordinatesView	= null;

  RouteDescriptionButton	routeButton			= null;

  private View					zoomAllButton		= null;
  /**
   * The screen the current route belongs to. It is non-null exactly while a route description is
   * active.
   */
  Screen								routeScreen			= null;

  public MapButtonsLayer(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    host = (NavigationActivity) context;
    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    addView(inflater.inflate(Layout.map_buttons, null));
    initButtons();
    setWillNotDraw(false);
  }

  private void initButtons()
  {
    positionButton = findViewById(Id.buttonShowPositionFrame);
    positionButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v)
      {
        host.refreshNavigation();
      }
    });

    positionButton.setOnLongClickListener(new View.OnLongClickListener() {
      public boolean onLongClick(View v)
      {
        // A long press toggles follow mode on the host and colours the button to match. Returning
        // true keeps the normal click from firing as well.
        boolean mode = !host.isFollowingPosition(); // change mode
        host.setFollowPosition(mode);
        // set color:
        if (mode) {
          // activated color
          positionButton.setBackgroundColor(AppHelper.getColorRes(ColorResources.app_color_transparent_primary));
        } else {
          // normal color
          positionButton.setBackgroundColor(AppHelper.getColorRes(ColorResources.transparent_gray));
        }
        return true;
      }
    });

    zoomAllButton = findViewById(Id.buttonZoomAllContentFrame);
    zoomAllButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v)
      {
        host.getNavigationView().zoomToMap(true);
      }
    });
    routeButton = (RouteDescriptionButton) findViewById(Id.routeDescriptionButton);
    // Hidden at start; the change is posted to the UI thread.
    hideRouteButton();

    coordinatesView = (TextView) findViewById(Id.coordinatesText);
    // The coordinate text is shown only when this config flag is set, and drawLayer updates its
    // text only while it is visible.
    int vis = ConfigRegistry.getConfig("General").getBoolean("show_current_position_coordinate", false) ? VISIBLE : GONE;
    coordinatesView.setVisibility(vis);

    // The floor selection view in map_buttons must be a FloorSelectionButtonsLayer, or this cast
    // fails.
    layers.add((FloorSelectionButtonsLayer) findViewById(Id.floorSelectionButtons));
    layers.add(routeButton);
  }

  /**
   * May be called from any thread, because all state changes are posted to the UI thread. The
   * button is made visible right away, and a later drawLayer hides it again if s is not the
   * current screen.
   */
  public void showRouteDescription(final List<PathPoint> routePoint, final List<UtmCoordinate> fullPath, final String targetName, final Screen s)
  {
    AppHelper.runOnUiThread(new Runnable() {
      @Override
      public void run()
      {
        routeScreen = s;
        routeButton.setRouteDetails(routePoint, fullPath, targetName);
        routeButton.setVisibility(View.VISIBLE);
        postInvalidate();
      }
    });
  }

  /**
   * @return true while a route description is shown
   */
  public boolean isRouteDescriptionShown()
  {
    return routeScreen != null;
  }

  /**
   * Clearing routeScreen means later drawLayer calls keep the route button hidden.
   */
  public void hideRouteDescription()
  {
    routeScreen = null;
    hideRouteButton();
  }

  /**
   * Checking the current visibility first means repeated calls from drawLayer post a change and an
   * invalidate only when the state differs.
   */
  private void hideRouteButton()
  {
    if (routeButton.getVisibility() != View.GONE) {
      AppHelper.runOnUiThread(new Runnable() {
        @Override
        public void run()
        {
          routeButton.setVisibility(View.GONE);
          postInvalidate();
        }
      });
    }
  }

  private void showRouteButton()
  {
    if (routeButton.getVisibility() != View.VISIBLE) {
      AppHelper.runOnUiThread(new Runnable() {
        @Override
        public void run()
        {
          routeButton.setVisibility(View.VISIBLE);
          postInvalidate();
        }
      });
    }
  }

  @Override
  public void drawLayer(Canvas g)
  {
    // if current screen is the route screen, show the button, else hide it.
    if (routeScreen != null && routeScreen.equals(host.getCurrentScreen())) {
      showRouteButton();
    } else {
      hideRouteButton();
    }

    // Zoom to all is offered only on geo screens, and the position button only once a position is
    // known.
    zoomAllButton.setVisibility(host.isGeoScreen() ? VISIBLE : GONE);
    positionButton.setVisibility(host.getLatestPosition() != null ? VISIBLE : GONE);
    if (coordinatesView != null && coordinatesView.getVisibility() == VISIBLE) {
      final UtmCoordinate c = host.getLatestPosition();
      if (c != null) {
        coordinatesView.setText(c.toString());
      }
    }
    for (Layer l : layers) {
      l.drawLayer(g);
    }
  }

  @Override
  public boolean setVisible(boolean visible)
  {
    layerVisible = visible;
    return visible;
  }

  @Override
  public boolean isVisible()
  {
    return layerVisible;
  }

}
