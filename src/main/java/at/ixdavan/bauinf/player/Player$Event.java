package at.ixdavan.bauinf.player;

/**
 * Player's events.
 */
enum Player$Event
{
     /**
      * Each value maps to one PlayerListener callback in PlayerEventDispatcher.
      */
     STARTED, PAUSED, CONTINUED, FINISHED
}
