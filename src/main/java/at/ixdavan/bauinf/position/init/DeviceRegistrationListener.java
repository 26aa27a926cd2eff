package at.ixdavan.bauinf.position.init;

/**
 * An interface for notifications about added/removed {@link DeviceRegistration}s.
 */
public interface DeviceRegistrationListener
{
	/**
	 * Called after a mobile device has been registered at a computing device.
	 */
	void onDeviceRegistered(DeviceRegistration registration);
	
	void onDeviceRemoved(DeviceRegistration removed);
}
