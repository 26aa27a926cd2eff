/*
 * Lists the kinds of object a message can report. fromOrdinal maps a stored ordinal back to its
 * constant or throws IllegalArgumentException.
 */
package at.ixdavan.bauinf.message;

public enum MessageObject {

    TANK, TRUCK, SOLDIER, HELICOPTER, ARTILLERY;

    public static MessageObject fromOrdinal(final int ordinal) {
        for(final MessageObject object : MessageObject.values()) {
            if(object.ordinal() == ordinal) {
                return object;
            }
        }
        throw new IllegalArgumentException("no constant with ordinal " + ordinal);
    }
}
