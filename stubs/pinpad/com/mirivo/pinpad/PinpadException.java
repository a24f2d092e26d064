/*
 * Stand-in for the pinpad maker's device SDK: the error a pinpad operation reports.
 */
package com.mirivo.pinpad;

import java.io.IOException;

public class PinpadException extends IOException {

	public PinpadException(String message) {
		super(message);
	}
}
