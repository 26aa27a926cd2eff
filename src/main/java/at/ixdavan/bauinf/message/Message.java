/*
 * Models a message with a mandatory type and originator, a timestamp, optional UTM coordinates and
 * a reported object. Equality compares all five fields. The hash uses only time and originator,
 * which equal messages share, so messages can be kept in hash-based sets such as
 * MessageRegistry's.
 */
package at.ixdavan.bauinf.message;

import at.ixdavan.bauinf.utils.ApplicationState;
import at.ixdavan.bauinf.utils.UtmCoordinate;

import java.util.UUID;

/**
 * Simple data model for a message.
 */
public class Message {

    public enum MessageType {

        COMMAND, OBSERVATION;

        /**
         * Searches the constants one by one: 0 gives COMMAND, 1 gives OBSERVATION, and any other
         * value throws IllegalArgumentException.
         */
        public static MessageType fromOrdinal(final int ordinal) {
            for(final MessageType type : MessageType.values()) {
                if(type.ordinal() == ordinal) {
                    return type;
                }
            }
            throw new IllegalArgumentException("no constant with ordinal " + ordinal);
        }
    }

    private final MessageType type;

    private UUID originator;

    private long time;

    private UtmCoordinate coordinates;

    private MessageObject object;

    public Message(final MessageType type) {
        // Takes the device id from ApplicationState and the current wall-clock time. Coordinates
        // and object stay null, so isValid is false until both are set.
        this(type, ApplicationState.getDeviceId(), System.currentTimeMillis(), null, null);
    }

    public Message(final MessageType type, final UUID originator, final long time, final UtmCoordinate coordinates,
            final MessageObject object) {
        // Rejecting a null originator here is what lets equals and hashCode call methods on it
        // without a check.
        if(type == null || originator == null) {
            throw new IllegalArgumentException("not allowed null values");
        }
        this.type = type;
        this.originator = originator;
        this.time = time;
        this.coordinates = coordinates;
        this.object = object;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if(obj instanceof Message) {
            Message other = (Message)obj;
            if((type == other.type) && (object == other.object) && (time == other.time)) {
                // Coordinates may be null; two null coordinates count as equal.
                if(originator.equals(other.originator) && (coordinates == null ? other.coordinates == null
                        : coordinates.equals(other.coordinates))) {
                    result = true;
                }
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit time into 32 bits by XOR of its two halves, then mixes in the
        // originator's hash. Time and originator can be changed through setters, and changing them
        // while the message sits in a hash set leaves it filed under its old hash.
        return (int)(time ^ (time >>> 32)) ^ originator.hashCode();
    }

    @Override
    public String toString() {
        return type + ", " + object + ", time: " + time + ", originator: " + originator + ", coord: " +
                coordinates.toLatLonString();
    }

    /**
     * @return true, if the message contains necessary data, otherwise false.
     */
    public boolean isValid() {
        return (originator != null) && (time >= 0) && (coordinates != null) && (object != null);
    }

    public MessageType getType() {
        return type;
    }

    public UUID getOriginator() {
        return originator;
    }

    public void setOriginator(final UUID originator) {
        this.originator = originator;
    }

    public long getTime() {
        return time;
    }

    public void setTime(final long time) {
        this.time = time;
    }

    public UtmCoordinate getCoordinates() {
        return coordinates;
    }

    public void setCoordinates(final UtmCoordinate coordinates) {
        this.coordinates = coordinates;
    }

    public MessageObject getObject() {
        return object;
    }

    public void setObject(final MessageObject object) {
        this.object = object;
    }
}
