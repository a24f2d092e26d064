/*
 * Stand-in for the pinpad maker's device SDK: a barcode read by the pinpad's scanner.
 */
package com.mirivo.pinpad;

public class Barcode {

	private final String type;
	private final String data;

	public Barcode(String type, String data) {
		this.type = type;
		this.data = data;
	}

	public String getTypeString() {
		return type;
	}

	public String getDataString() {
		return data;
	}
}
