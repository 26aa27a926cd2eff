/*
 * Adapts MessageListener to ObserverNotifier: dispatch expects exactly one argument, a Message,
 * and passes it to onMessage.
 */
package at.ixdavan.bauinf.message;

import at.ixdavan.bauinf.utils.ObserverNotifier;

class MessageListenerNotifier implements ObserverNotifier<MessageListener> {

    @Override
    public void dispatch(final MessageListener listener, final Object... arguments) {
        assert arguments.length == 1;
        listener.onMessage((Message)arguments[0]);
    }
}
