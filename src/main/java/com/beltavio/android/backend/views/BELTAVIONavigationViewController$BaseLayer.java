package com.beltavio.android.backend.views;

/**
 * getTimestamp returns the bit mask and isAnimating and setAnimating hold the shouldBeUsed flag;
 * the Animatable method names do not describe these values.
 */
public enum BELTAVIONavigationViewController$BaseLayer implements Animatable {
   IMAGE_LAYER,
   PLAN_LAYER,
   ROUTING_LAYER,
   POSITION_LAYER,
   QUIT_APP_BUTTON_LAYER,
   MAP_BUTTONS_LAYER,
   SENSOR_CONDITION_SELECTION_LAYER,
   STATUS_BAR_LAYER,
   SPLASH_SCREEN_UI_LAYOUT_LAYER,
   MANAGE_DATA_CONTEXT_BUTTON_LAYER,
   MANAGE_DATA_CONTEXT_LAYER,
   ROTATION_LAYER,
   TOUCH_FEEDBACK_LAYER,
   /**
    * Combinations must come after every layer they name, because enum constants are built in order
    * and a later one would not exist yet.
    */
   ALL_CONTENT_BASE_LAYERS_COMBINATION(IMAGE_LAYER, PLAN_LAYER, TOUCH_FEEDBACK_LAYER, ROUTING_LAYER, POSITION_LAYER, SENSOR_CONDITION_SELECTION_LAYER, STATUS_BAR_LAYER),
   MINIMAL_NAVIGATION_UI_LAYERS_COMBINATION(ALL_CONTENT_BASE_LAYERS_COMBINATION, MAP_BUTTONS_LAYER, QUIT_APP_BUTTON_LAYER);

   private boolean shouldBeUsed = true;
   private final long mask;

   // Single layers get their own bit by ordinal; combinations OR the masks of their parts.
   private BELTAVIONavigationViewController$BaseLayer(Animatable... layers) {
      if(layers != null && layers.length != 0) {
         this.mask = combineMasks(layers);
      } else {
         // Ordinal 3 gives mask 8; a long holds bits for ordinals up to 62 only.
         this.mask = (long)Math.pow(2.0D, ordinal());
      }
   }

   /**
    * Returns the largest single bit found in any mask, e.g. masks 5 and 8 give 8; an empty array
    * gives 0.
    */
   public static long maxHighestBit(Animatable[] layers) {
      long highest = 0L;
      int count = layers.length;

      for(int i = 0; i < count; ++i) {
         long layerMask = layers[i].getTimestamp();
         highest = Math.max(highest, Long.highestOneBit(layerMask));
      }

      return highest;
   }

   /**
    * Duplicate or overlapping layers are harmless because OR sets each bit once.
    */
   public static long combineMasks(Animatable... layers) {
      int count = layers.length;
      long combined = 0L;

      for(int i = 0; i < count; ++i) {
         combined |= layers[i].getTimestamp();
      }

      return combined;
   }

   @Override
   public long getTimestamp() {
      return this.mask;
   }

   @Override
   public boolean isAnimating() {
      return this.shouldBeUsed;
   }

   @Override
   public void setAnimating(boolean shouldBeUsed) {
      this.shouldBeUsed = shouldBeUsed;
   }
}
