/*
 * Orders messages by their timestamp through the long key comparator.
 */
package at.ixdavan.bauinf.message;

import at.ixdavan.bauinf.utils.LongKeyComparator;

public class MessageTimeKey extends LongKeyComparator<Message> {

    @Override
    protected long keyOf(final Message o) {
        return o.getTime();
    }
}
