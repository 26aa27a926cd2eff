/*
 * Pairs a mobile device proxy with a local control device and orders the pairs by creation
 * sequence. compareTo delegates to compareOrder, which compares the number taken from a static
 * counter at construction, so earlier registrations sort first. The active flag is held separately
 * and does not affect ordering.
 */
package at.ixdavan.bauinf.position.init;

/**
 * Contains meta-data associated with the registration of a mobile device at a particular
 * computing device.
 */
public class DeviceRegistration implements Comparable<DeviceRegistration>
{
	/**
	 * Shared by all instances; each constructor takes the current value and then increments it, so
	 * the first registration gets 0 and the next gets 1.
	 */
	private static int nextOrdinal = 0;
	
	public final MobileDeviceProxy  mobileDevice;
	public final ControlDeviceLocal controlDevice;
	
	private final Integer order;
	
	private boolean			active = false;

	DeviceRegistration(MobileDeviceProxy mobileDevice, ControlDeviceLocal controlDevice) {
		this.mobileDevice  = mobileDevice;
		this.controlDevice = controlDevice;
		this.order	       = nextOrdinal++;
	}

	@Override
	public int compareTo(DeviceRegistration other) 
	{
		return compareOrder(other);
	}

	final boolean isActive() 
	{
		return active;
	}

	void setActive(boolean active) 
	{
		this.active = active;
	}	
	
	public int compareOrder(DeviceRegistration other)
	{
		return order.compareTo(other.order);
	}
	
}
