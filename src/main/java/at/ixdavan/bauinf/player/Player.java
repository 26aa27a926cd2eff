package at.ixdavan.bauinf.player;

import at.ixdavan.bauinf.utils.ConfigRegistry;
import at.ixdavan.bauinf.utils.ObserverList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class Player implements Runnable
{
    private static final Logger logger = Logger.getLogger(Player.class);
    private static final double samplesSpeedupFactor = ConfigRegistry
        .getConfig("General").getDouble("samples_speedup_factor", 1.0);

    private final ObserverList<PlayerListener> listeners;
    private List<PlayEntry> data;
    private long           playStart;
    private boolean  running         = true;
    private boolean  paused          = false;
    private long     pauseStart      = -1;
    private Thread   playThread      = null;
    private double   speed           = samplesSpeedupFactor;

    public Player(){
        final PlayerEventDispatcher eventDispatcher = new PlayerEventDispatcher(this);
        listeners = new ObserverList<PlayerListener>( eventDispatcher );
    }

    /**
     * Create a new player for the given entries list.
     *
     * @param data collected time-tagged data
     */
    public Player(List<PlayEntry> data) {
        this(data, true);
    }

    /**
     * With copy false the caller's list is played directly, so changing it during playback affects
     * what is played.
     */
    protected Player(List<PlayEntry> data, boolean copy) {
        this();
        if (copy) {
            this.data = new ArrayList<PlayEntry>(data);
        } else {
            this.data = data;
        }
    }

    public void addListener(final PlayerListener listener){
        listeners.add( listener );
    }

    public void removeListener(final PlayerListener listener){
        listeners.remove( listener );
    }


    /**
     * Activate player in separate thread.
     * @param startPaused if true: player will be in paused mode after starting the thread.
     */
    public void start(boolean startPaused)
    {
        // run() dereferences data, so starting without data fails here rather than on the play
        // thread.
        if(null == data){ throw new IllegalStateException("No data to play-back available"); }
        if(startPaused) {
            paused = true;
            // Recording pauseStart lets resume() move playStart forward by the paused time.
            pauseStart = System.currentTimeMillis();
        }
        final Thread t = new Thread(this, "Player");
        // As a daemon thread, playback does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
        // STARTED is sent from the calling thread and can arrive before run() has set playThread.
        listeners.dispatch(Player.Event.STARTED);
        if(startPaused) listeners.dispatch(Player.Event.PAUSED);
    }

    public void start()
    {
       this.start(false);
    }


    /**
     * Create a play back thread for the given entries, start it and return the Player.
     *
     * @param data
     *         collected data
     * @return the Player
     */
    public static Player playList(List<PlayEntry> data){
        final Player p = new Player(data,false);
        p.start();
        return p;
    }

    /**
     * The new speed is applied from the next delay computation onward, against the same playStart.
     */
    public void setSpeed(double speed) {
        this.speed = speed;
    }

    protected void setData(List<PlayEntry> data)
    {
        this.data = data;
    }

    @SuppressWarnings("BusyWait")
    @Override public void run()
    {
        // playThread is set only inside run(), so while it is null this check passes; it rejects a
        // second run() on a player that is still playing.
        if(!isStopped())
            throw new IllegalStateException("Player is already playing data");

        if (data.isEmpty())
        {
            logger.warn("no data available for play-back");
        } else
        {
            playThread = Thread.currentThread();
            logger.debug("start play back of data");
            // Entries are consumed in list order, so the list is expected to be sorted by
            // timestamp; a later entry with an earlier timestamp is dispatched at once.
            final Iterator<PlayEntry> entries = data.listIterator();
            playStart = System.currentTimeMillis();
            // A non-empty list is guaranteed here, so the first next() cannot throw.
            PlayEntry next = entries.next();
            // entries start at their respective timestamp but we need them to start now
            final long shift = next.getTimestamp();
            logger.debug("time shift is "+shift);
            // next holds an entry already fetched but not yet dispatched, so the loop keeps going
            // after the iterator is drained until that last entry has been sent.
            while (running && (entries.hasNext() || next != null))
            {
                if(paused){
                    awaitResume();
                    // stop() during a pause wakes the thread; continuing re-checks running and
                    // ends the loop without dispatching.
                    if(isStopped()){
                        continue;
                    }
                }
                try
                {
                    if (next == null)
                    {
                        next = entries.next();
                    }
                    // shift if correct for compressed time-lines,
                    // speed is a scaling factor to the playback time
                    final long expectedDelay = (long) ((next.getTimestamp() - shift)/speed);
                    final long expectedDelta = expectedDelay
                        - (System.currentTimeMillis() - playStart);
                    // Entries whose time has already passed are sent immediately, so a late thread
                    // catches up in a burst instead of skipping entries.
                    if (expectedDelta <= 0)
                    {
                        next.dispatch();
                        next = null;
                    } else
                    {
                        Thread.sleep(expectedDelta);
                    }
                } catch (Exception e)
                {
                    // An interrupt from stop() clears running first and is only logged at debug
                    // level; any other exception is logged and the entry is skipped, or playback
                    // ends if fetching from the iterator failed.
                    if (running && !(e instanceof InterruptedException))
                    {
                        logger.error("exception while data play back", e);
                        if (next == null)
                        {
                            running = false;
                        }
                        next = null;
                    } else
                    {
                        logger.debug("thread interrupted for dying");
                    }
                }
            }
            // FINISHED is also sent after stop(), so listeners cannot tell an abort from a normal
            // end.
            listeners.dispatch(Player.Event.FINISHED);
            running = false;
            playThread = null;
            logger.info("finished play back of data");
        }
    }

    /**
     * Stops the playing thread.
     */
    public void stop() {
        logger.debug("stop");
        if (!isStopped()) {
            running = false;
            // A paused play thread waits on its own Thread object's monitor and is woken with
            // notify; otherwise an interrupt breaks out of the sleep.
            if (paused) {
                synchronized (playThread) {
                    playThread.notify();
                }
            } else {
                playThread.interrupt();
            }
        }
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public boolean isFinished() {
        return isStopped();
    }

    /**
     * Pauses the player for later resumption.
     */
    public void pause() {
        // Pausing before playThread is set is ignored, because isStopped() is true until run()
        // begins.
        if(!paused && !isStopped()) {
            paused = true;
            pauseStart = System.currentTimeMillis();
            listeners.dispatch(Player.Event.PAUSED);
        }
    }

    public boolean isPaused(){
        return paused;
    }

    /**
     * Resumes a previously paused player.
     */
    public void resume() {
        if(isStopped())
            throw new IllegalStateException("Play-back has already ended or has been aborted.");
        if(paused){
            paused = false;
            // fix timers used in next so no unexpected bursts will occur
            playStart += System.currentTimeMillis() - pauseStart;
            synchronized (playThread) {
                playThread.notify();
            }
            listeners.dispatch(Player.Event.CONTINUED);
        }
    }

    private void awaitResume() {
        // The loop guards against spurious wakeups; it leaves only when resumed or stopped.
        synchronized (playThread) {
            while(paused && !isStopped()){
                try {
                    logger.info("pause data play back");
                    playThread.wait();
                } catch (InterruptedException e) {
                    logger.debug("data play back interrupted");
                }
            }
        }
        logger.info("continue data play back");
    }

    /**
     * Before run() sets playThread, and after playback ends, the player counts as stopped.
     */
    private boolean isStopped() {
        return (playThread == null || !running);
    }

    /**
     * Player's events.
     */
    enum Event
    {
         /**
          * Each value maps to one PlayerListener callback in PlayerEventDispatcher.
          */
         STARTED, PAUSED, CONTINUED, FINISHED
    }
}
