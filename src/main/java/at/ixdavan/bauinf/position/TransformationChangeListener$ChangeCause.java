package at.ixdavan.bauinf.position;

public enum TransformationChangeListener$ChangeCause
{
    /**
     * The cause tells a listener where a change came from; REACTION_TO_CHANGE_EVENT marks a change
     * made in response to another one.
     */
    GPS, RFID, USER, REACTION_TO_CHANGE_EVENT, BIM_BASED_PLAUSIBILITY
}
