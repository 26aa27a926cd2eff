/*
 * Holds the name, address, type, state and id shown for one device row; showDeviceList fills it
 * from DeviceInfo, and DeviceItemView reads the name, address and id.
 */
package com.beltavio.android.backend.utils.bluetooth;

public class DeviceEntry {

	private String name;
	private String address;
	private int type;
	private int state;
	/**
	 * Becomes the row's view id, which is DEVICE_ID_BASE plus the device's index when
	 * showDeviceList builds the entry.
	 */
	private int id;

	public DeviceEntry(String name, String address, int type, int state, int id) {
		this.name = name;
		this.address = address;
		this.type = type;
		this.state = state;
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}
}
