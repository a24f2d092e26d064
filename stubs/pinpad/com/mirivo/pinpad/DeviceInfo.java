/*
 * Stand-in for the pinpad maker's device SDK: the identity a pinpad reports.
 */
package com.mirivo.pinpad;

public class DeviceInfo {

	private final String deviceSerialNumber;
	private final String cpuSerialNumber;

	public DeviceInfo(String deviceSerialNumber, String cpuSerialNumber) {
		this.deviceSerialNumber = deviceSerialNumber;
		this.cpuSerialNumber = cpuSerialNumber;
	}

	public String getDeviceSerialNumber() {
		return deviceSerialNumber;
	}

	public String getCPUSerialNumber() {
		return cpuSerialNumber;
	}
}
