/*
 * Collects messages in a synchronized hash set and tells registered listeners about each message
 * that is newly added.
 */
package at.ixdavan.bauinf.message;

import at.ixdavan.bauinf.utils.ObserverList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MessageRegistry {

    private static final MessageTimeKey timeComparator = new MessageTimeKey();

    private final ObserverList<MessageListener> listeners;

    private final Set<Message> messages = Collections.synchronizedSet(new HashSet<Message>());

    public MessageRegistry() {
        final MessageListenerNotifier notifier = new MessageListenerNotifier();
        listeners = new ObserverList<MessageListener>(notifier);
    }

    public void addListener(final MessageListener listener) {
        listeners.add(listener);
    }

    public boolean removeListener(final MessageListener listener) {
        return listeners.remove(listener);
    }

    public boolean addMessage(final Message message) {
        // Set semantics drop a message equal to one already held. Listeners hear only about new
        // messages, and the call returns false for duplicates.
        final boolean success = messages.add(message);
        if(success) {
            listeners.dispatch(message);
        }
        return success;
    }

    public List<Message> getMessages(final boolean sort) {
        final List<Message> result = new ArrayList<Message>(messages.size());
        // Iterating a synchronized set needs the set's own lock, so the copy is taken under it.
        // The size read above only sets the list's starting capacity.
        synchronized(messages) {
            result.addAll(messages);
        }
        if(sort) {
            Collections.sort(result, timeComparator);
        }
        return result;
    }
}
