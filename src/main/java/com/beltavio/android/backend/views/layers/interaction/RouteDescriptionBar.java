/*
 * Shows the active route as a popup bar, where a ViewPager with a tab strip pages through the
 * route. Two buttons clear the route or jump back to its start. setRouteDetails stores the path
 * points, the start and end positions and the title, then builds a RoutePagerAdapter for the pager
 * on the UI thread. setVisible here also switches the view between VISIBLE and GONE.
 */
package com.beltavio.android.backend.views.layers.interaction;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import at.ixdavan.bauinf.db.PathPoint;
import at.ixdavan.bauinf.utils.UtmCoordinate;

import com.beltavio.android.backend.NavigationActivity;
import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.backend.views.layers.Layer;
import com.beltavio.android.resources.ColorResources;
import com.beltavio.android.resources.Id;
import com.beltavio.android.resources.Layout;

import java.util.List;

public class RouteDescriptionBar extends PopupView implements Layer {
	
	NavigationActivity activity = null;
	ViewPager pager;
	String routeName;
	private List<PathPoint> pathPoints;
	
	private boolean active = true;
	UtmCoordinate startPoint = null; 
	private UtmCoordinate endPoint = null; 

	public RouteDescriptionBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The context must be a NavigationActivity; both buttons act on its navigation view.
		this.activity = (NavigationActivity) context;
		
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(Layout.route_description_bar, null);
        addView(view);
        
        initViews(context, attrs);
        this.setWillNotDraw(true);
	}
	
	private void initViews(Context context, AttributeSet attrs) {
		pager = (ViewPager) findViewById(Id.titleStripViewPager);
		PagerTabStrip pagerTabStrip = (PagerTabStrip) findViewById(Id.tabStrip);
		pagerTabStrip.setDrawFullUnderline(true);
		pagerTabStrip.setTabIndicatorColor(AppHelper.getColorRes(ColorResources.route_track_color));

	    Button clearActiveRouteBtn = (Button) findViewById(Id.clearActiveRouteBtn);
	    clearActiveRouteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
            	activity.getNavigationView().clearRoute();
            }
        });
	    
	    Button showRouteBtn = (Button) findViewById(Id.showRoute);
	    showRouteBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v)
            {
        		// Centres on the start position stored by the latest setRouteDetails and returns
        		// the pager to its first page.
        		activity.getNavigationView().centerOnPosition(startPoint);
        		pager.setCurrentItem(0);
            }
        });
	}
	
	/**
	 * pathPoints must hold at least one point: an empty list throws on get(0), and with one point
	 * the start and end are the same.
	 */
	public void setRouteDetails(final List<PathPoint> pathPoints, String title)
	{
		this.pathPoints = pathPoints;
		this.startPoint = pathPoints.get(0).getPosition();
		this.endPoint = pathPoints.get(pathPoints.size() - 1).getPosition();
		this.routeName = title;

		// Fields are set on the caller's thread, but the adapter is installed on the UI thread
		// because the pager is a view; the adapter gets this bar and the same list.
		AppHelper.runOnUiThread(new Runnable() {
			
			@Override
			public void run()
			{
				pager.setAdapter(new RoutePagerAdapter(RouteDescriptionBar.this, pathPoints));
				postInvalidate();
			}
		});
	}

	@Override
	public boolean setVisible(boolean visible)
	{
		// GONE removes the bar from layout rather than just hiding it.
		setVisibility(visible ? View.VISIBLE : View.GONE);
		active = visible;
		return active;
	}

    @Override
    public boolean isVisible()
    {
        return active;
    }
    
    @Override
	public void drawLayer(Canvas canvas) {
		// nothing to do here
	}
}
