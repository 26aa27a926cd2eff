/*
 * Runs one routing request with the activity's waypoint router and passes the route to the
 * navigation view under routeName. With bestOfAlternatives the router returns the nearest path,
 * and targets is reduced to that path's end point. Otherwise the route goes through all waypoints,
 * and targets is passed on unchanged.
 */
package com.beltavio.android.backend;

import android.util.Log;

import at.ixdavan.bauinf.db.Path;
import at.ixdavan.bauinf.sensor.TimestampedPosition;
import at.ixdavan.bauinf.utils.UtmCoordinate;

import java.util.List;

/**
 * Computes a route from the start position through the waypoints and hands it, with the targets,
 * to the navigation view.
 */
class RouteTask
  implements Runnable
{
  final NavigationActivity activity;
  final TimestampedPosition startPosition;
  final List waypoints;
  final boolean bestOfAlternatives;
  final List targets;
  final String routeName;

  RouteTask(NavigationActivity activity, TimestampedPosition startPosition, List waypoints, boolean bestOfAlternatives, List targets, String routeName)
  {
    this.activity = activity;
    this.startPosition = startPosition;
    this.waypoints = waypoints;
    this.bestOfAlternatives = bestOfAlternatives;
    this.targets = targets;
    this.routeName = routeName;
  }
  
  public void run()
  {
    Log.i(NavigationActivity.TAG, "Start Routing from " + startPosition + " to waypoints: " + waypoints.size() + " best of alternatives: " + bestOfAlternatives);
    Path route;
    if (bestOfAlternatives)
    {
      // waypointRouter must be set before this task runs, since every run sets it to null at the
      // end.
      route = activity.waypointRouter.findNearestPath(startPosition, waypoints);
      // The targets list is cleared in place, so the caller's list is changed too; an empty best
      // route leaves it empty.
      targets.clear();
      if (route.getPointCount() > 0)
      {
        // the chosen alternative's end point becomes the only target
        UtmCoordinate endPoint = route.getPositions().get(route.getPointCount() - 1);
        targets.add(endPoint);
      }
    }
    else
    {
      route = activity.waypointRouter.routeThroughWaypoints(startPosition, waypoints);
    }
    // The router is released and set to null after one use, so every routing run needs a new
    // router.
    activity.waypointRouter.clear();
    activity.waypointRouter = null;
    // setRoute receives the same targets list object the caller passed in, already reduced in the
    // best-of case.
    activity.navigationView.setRoute(routeName, targets, route);
  }
}
