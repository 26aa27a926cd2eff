package at.ixdavan.bauinf.network.payload.types;

/**
 * Init walk: the control device reports that it is calibrating to find its initial position; received as an {@link InitialPositionCommandPayload}.
 */
public class CalibratingPayload extends InitialPositionCommandPayload {
}
