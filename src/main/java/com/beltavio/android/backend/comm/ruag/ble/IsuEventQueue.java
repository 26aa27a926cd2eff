/*
 * Wraps lib events, errors and battery states from an IsuProxy into typed IsuEvent objects and
 * passes each one to ObserverAdapter.onAdd. Delivery to EventListeners goes through an
 * ObserverList built with an IsuEventDispatcher. Instances come only from create(), which also
 * names the queue. Because the posting methods are synchronized, concurrent posts reach onAdd one
 * at a time.
 */
package com.beltavio.android.backend.comm.ruag.ble;

import at.ixdavan.bauinf.utils.ObserverAdapter;
import at.ixdavan.bauinf.utils.ObserverList;

class IsuEventQueue extends ObserverAdapter<IsuEventQueue.IsuEvent, EventListener>
{

    /**
     * The payload's class follows the type: a LibEvent for EVENT_RECEIVED, an Error for
     * ERROR_RECEIVED, and a BatteryState for BATTERY_STATE_RECEIVED.
     */
    public static class IsuEvent
    {
        enum EventType
        {
            EVENT_RECEIVED, ERROR_RECEIVED, BATTERY_STATE_RECEIVED;
        }

        final IsuProxy proxy;
        final EventType type;
        final Object payload;


        IsuEvent(IsuProxy p, EventType t, Object payload)
        {
            proxy = p;
            type = t;
            this.payload = payload;
        }
    }


    public static IsuEventQueue create()
    {
        IsuEventQueue q = (IsuEventQueue) new IsuEventQueue().setName("ISU lib-event/eror queue");
        return q;
    }


    private IsuEventQueue()
    {
        super(new ObserverList<EventListener>(new IsuEventDispatcher()));
    }


    public synchronized void postLibEvent(IsuProxy proxy, LibEvent ev)
    {
        onAdd(new IsuEvent(proxy, IsuEvent.EventType.EVENT_RECEIVED, ev));
    }


    public synchronized void postError(IsuProxy proxy, Error e)
    {
        onAdd(new IsuEvent(proxy, IsuEvent.EventType.ERROR_RECEIVED, e));
    }

    public synchronized void postBatteryState(IsuProxy proxy, BatteryState s)
    {
        onAdd(new IsuEvent(proxy, IsuEvent.EventType.BATTERY_STATE_RECEIVED, s));
    }
}
