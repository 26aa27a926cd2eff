package at.ixdavan.bauinf.db.mapping;

/**
 * Thrown by addItem when an item already belongs to a different primary item.
 */
public final class RelatedItemList$ImmutablePrimaryItemException extends IllegalStateException {
	private static final long serialVersionUID = 7792264027450527520L;

	public RelatedItemList$ImmutablePrimaryItemException() {
		super("Changing the primary item is not allowed.");
	}
}
