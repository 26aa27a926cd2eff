package at.ixdavan.bauinf.network.payload.types;

/**
 * Init walk: the mobile device's command to start the init walk; received as an {@link InitWalkStartPayload}.
 */
public class StartInitWalkPayload extends InitWalkStartPayload {
}
