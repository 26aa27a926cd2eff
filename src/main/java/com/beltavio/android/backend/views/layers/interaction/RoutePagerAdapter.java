/*
 * Feeds a pager one centered text page per route point. getCount and getPageTitle read the stored
 * list on every call. instantiateItem builds each page from the bar's activity and adds it to the
 * container, and destroyItem removes that same view again. Because the page view is also the key
 * object, isViewFromObject compares by identity.
 */
package com.beltavio.android.backend.views.layers.interaction;

import android.support.v4.view.PagerAdapter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import at.ixdavan.bauinf.db.PathPoint;
import at.ixdavan.bauinf.utils.UtmCoordinate;

import java.util.List;

/**
 * Pages of the route description bar: one page per point of the route, titled "step/count" and
 * naming the floor of the point. Tapping a page centers the map on its point.
 */
class RoutePagerAdapter extends PagerAdapter {

    private final RouteDescriptionBar bar;
    /**
     * Stored as given and read on every call, so later changes to this list change the count and
     * titles the pager sees.
     */
    private final List<PathPoint> pathPoints;

    RoutePagerAdapter(RouteDescriptionBar bar, List<PathPoint> pathPoints) {
        this.bar = bar;
        this.pathPoints = pathPoints;
    }

    @Override
    public int getCount() {
        return pathPoints.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles count from one: position 0 of 3 points gives "1/3".
        return (position + 1) + "/" + pathPoints.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Held in a final local so the click listener below centers on this page's own point.
        final UtmCoordinate point = pathPoints.get(position).getPosition();
        TextView page = new TextView(container.getContext());
        page.setGravity(Gravity.CENTER);
        String label = bar.activity.getPointLabel(point);
        // A null label gives an empty page, which still centers the map when tapped.
        page.setText(label != null ? label : "");
        page.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bar.activity.getNavigationView().centerOnPosition(point);
            }
        });
        container.addView(page);
        // Returning the page itself makes it the key that destroyItem removes and isViewFromObject
        // matches.
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
