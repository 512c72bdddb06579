/*
 * Holds one scanned device entry: its name, address, output id, signal strength and whether it can
 * still be picked. The adapter reads these values to draw each row and to decide which rows can be
 * selected.
 */
package io.nold.keychain.adapters;

public class Device {
	protected final String name;
	protected final String address;
	protected final int id;
	protected boolean selected;
	protected int rssi;
	private final boolean active;

	public Device(String name, String address, int id, int rssi, boolean active) {
		this.name = name;

		this.address = address;
		this.id = id;
		this.rssi = rssi;
		this.active = active;
		this.selected = false;
	}

	public String getName() {
		return name;
	}

	public void setRssi(int rssi) {
		this.rssi = rssi;
	}

	public String getAddress() {
		return address;
	}

	public int getId() {
		return id;
	}

	public int getRssi() {
		return rssi;
	}

	public boolean isActive() {
		return active;
	}

	/**
	 * Two Device objects are equal when their addresses match ignoring case and their ids are the
	 * same, so one address can give two distinct entries with different ids. A String argument is
	 * compared against the address alone.
	 */
	@Override
	public boolean equals(Object object) {
		if(object instanceof Device) {
			Device d = (Device)object;
			if(address.equalsIgnoreCase(d.getAddress()) && id == d.getId()) {
				return true;
			}
			return false;
		} else if(object instanceof String) {
			String s = object.toString();
			return address.equalsIgnoreCase(s);
		}
		return super.equals(object);
	}

	@Override
	public String toString() {
		return name;
	}
}
