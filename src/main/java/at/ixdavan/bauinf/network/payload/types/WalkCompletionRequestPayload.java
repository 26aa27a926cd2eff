package at.ixdavan.bauinf.network.payload.types;

/**
 * Init walk: the mobile device takes the walk as completed and asks to go on without it; received as a {@link StartWithoutInitWalkPayload}.
 */
public class WalkCompletionRequestPayload extends StartWithoutInitWalkPayload {
}
