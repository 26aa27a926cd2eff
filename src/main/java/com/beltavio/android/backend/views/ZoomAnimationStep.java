/*
 * Drives an animated zoom on BELTAVIONavigationViewController by comparing getRightBoundInContent
 * with the requested zoom value. A normal step scales at the view center by 15% or 3%, pans part
 * of the way toward the position, and calls animateToScaleIfValid for the next step. A final
 * ratio, or a step that crosses the requested value, ends the animation with animateToPosition.
 * The target object is passed unchanged to every controller call that takes it.
 */
package com.beltavio.android.backend.views;

import at.ixdavan.bauinf.db.screen.Screen;
import at.ixdavan.bauinf.utils.UtmCoordinate;
import at.ixdavan.bauinf.utils.Vector2D;

/**
 * Each run performs at most one zoom step and reschedules itself through animateToScaleIfValid, so
 * the captured values stay fixed for the whole animation.
 */
class ZoomAnimationStep implements Runnable {
   final BELTAVIONavigationViewController controller;
   final Object target;
   final double zoom;
   final UtmCoordinate position;
   final Screen screen;

   ZoomAnimationStep(BELTAVIONavigationViewController controller, Object target, double zoom, UtmCoordinate position, Screen screen) {
      this.controller = controller;
      this.target = target;
      this.zoom = zoom;
      this.position = position;
      this.screen = screen;
   }

   // Performs one step of an animated zoom towards the requested value and schedules the next step
   // until the remaining factor is small enough to finish with a plain move to the position.
   @Override
   public void run() {
      // In this branch nothing is zoomed: the lock for target is released and no further step is
      // scheduled.
      if(this.controller.isSurfaceReady() && this.controller.isViewInitialized()) {
         this.controller.releaseLock(this.target);
      } else {
         double current = this.controller.getRightBoundInContent();
         // Within 20% of the requested value the steps shrink to 3%; further away they are 15%.
         double tolerance = 0.2D * this.zoom;
         double difference = current - this.zoom;
         boolean targetBelowCurrent;
         if(this.zoom < current) {
            targetBelowCurrent = true;
         } else {
            targetBelowCurrent = false;
         }

         // Example: zoom 100 gives a tolerance of 20; current 115 is close (difference 15), while
         // current 130 is not.
         boolean closeToTarget = Math.abs(difference) < tolerance;

         // The factor is flipped to be at least 1 in either direction, so one threshold covers
         // zooming in and out.
         double factor = this.zoom / current;
         if(targetBelowCurrent) {
            factor = 1.0D / factor;
         }

         // Example: current 102 and zoom 100 give a factor of 1.02, so that ratio is applied
         // unchanged as the last step.
         boolean finalStep;
         // A ratio under 1.03 means one 3% step would overshoot, so the remaining ratio itself is
         // applied as the last step.
         if(factor < 1.03D) {
            finalStep = true;
         } else {
            finalStep = false;
         }

         // Near the target only small steps are taken, far away larger ones.
         if(closeToTarget) {
            if(!finalStep) {
               factor = 1.03D;
            }
         } else {
            factor = 1.15D;
         }

         // Zooming to a smaller value applies the factor, a larger one its inverse.
         this.controller.zoomAtCenter(targetBelowCurrent ? factor : 1.0D / factor);
         // The bound is read again after zooming. For example, from 130 toward 100 the call was
         // zoomAtCenter(1.15), and a new bound still above 100 keeps the same sign.
         double newDifference = this.controller.getRightBoundInContent() - this.zoom;
         // A sign change of the difference means the step crossed the target, so the animation
         // ends with a plain move instead of another step.
         if(!finalStep && Math.signum(newDifference) == Math.signum(difference)) {
            UtmCoordinate center;
            if(this.controller.isViewInitialized()) {
               center = this.controller.getVisibleCenterPosition();
            } else {
               center = this.controller.getDefaultCenterPosition();
            }

            // offset points from the current center to the requested position.
            Vector2D offset = center.offsetTo(this.position);
            // Scaling the offset by 1/factor moves the center only part of the way, e.g. with
            // factor 1.15 about 87% of the offset.
            double inverseFactor = 1.0D / factor;
            double easting = center.getEasting() + offset.x * inverseFactor;
            double northing = offset.y * inverseFactor + center.getNorthing();
            // The zone letter and number come from the current center, so the pan stays in that
            // UTM zone.
            this.controller.scrollToPosition(new UtmCoordinate(easting, northing, center.getZoneLetter(), center.getZoneNumber()));
            this.controller.animateToScaleIfValid(this.zoom, this.position, this.screen, this.target);
         } else {
            // Both a final ratio step and a crossing end here, and this task schedules nothing
            // further.
            this.controller.animateToPosition(this.position, this.screen, this.target);
         }
      }

   }
}
