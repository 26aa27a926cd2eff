package at.ixdavan.bauinf.db.mapping;

/**
 * Thrown when an operation would change the primary item of a one-to-many set.
 */
public final class OneToManyItemSet$ImmutablePrimaryItemException extends IllegalStateException {
	private static final long serialVersionUID = 7792264027450527520L;

	public OneToManyItemSet$ImmutablePrimaryItemException() {
		super("Changing the primary item is not allowed.");
	}
}
