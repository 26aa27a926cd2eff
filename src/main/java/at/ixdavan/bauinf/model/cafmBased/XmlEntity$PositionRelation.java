package at.ixdavan.bauinf.model.cafmBased;

/**
 * Tells how an entity lies relative to a room; entities default to NOT_RELATED.
 */
public enum XmlEntity$PositionRelation {
    CURRENT_ROOM,
    ADJACENT_TO_ROOM,
    NOT_RELATED
}
