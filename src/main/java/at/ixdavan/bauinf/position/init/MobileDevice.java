/*
 * Declares the init-walk events the control side can deliver to a mobile device, one callback per
 * protocol step, plus its UUID and shutdown.
 */
package at.ixdavan.bauinf.position.init;

import java.util.UUID;

/**
 * The mobile device of the init-walk protocol as the control device sees it: either the device
 * itself ({@link MobileDeviceLocal}) or its stand-in on the control side that forwards each event
 * over the modem ({@link MobileDeviceProxy}).
 */
public interface MobileDevice {

	UUID getUuid();

	void onRegistrationConfirmed();

	void onInitialPositionRequested();

	void onInitWalkStartCommand();

	void onFinalInitWalkRequested();

	void onInitWalkCompleted();

	void onStartWithoutInitWalk();

	void shutdown();
}
