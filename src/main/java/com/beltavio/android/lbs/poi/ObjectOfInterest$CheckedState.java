package com.beltavio.android.lbs.poi;

public enum ObjectOfInterest$CheckedState {
    UNCHECKED,
    CHECKED,
    UNKNOWN,
    UNCHECKABLE;

    /**
     * Lists each state's name together with its ordinal.
     * @return one line per state
     */
    public static String describeAll() {
        String s = "";
        for (ObjectOfInterest$CheckedState checkState : ObjectOfInterest$CheckedState.values()) {
            // Because toString returns the ordinal, each line reads like "CHECKED = 1".
            s += checkState.name() + " = " + checkState.toString() + "\n";
        }
        return s;
    }

    /**
     * The ordinal is the persisted form used as the state file name, so reordering the constants
     * changes how stored states are read.
     */
    public String toString() {
        return "" + ordinal();
    }

    public static ObjectOfInterest$CheckedState fromOrdinal(int ordinal) {
        // Unknown ordinals map to UNKNOWN.
        ObjectOfInterest$CheckedState result = UNKNOWN;
        for (ObjectOfInterest$CheckedState checkState : ObjectOfInterest$CheckedState.values()) {
            if (checkState.ordinal() == ordinal) {
                result = checkState;
                break;
            }
        }
        return result;
    }
}
