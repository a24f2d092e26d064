/*
 * Stand-in for the pinpad maker's device SDK: a BER-TLV tag number.
 */
package com.mirivo.pinpad.tlv;

public class Tag {

	private final int id;

	public Tag(int id) {
		this.id = id;
	}

	/** The tag number's bytes, most significant first, e.g. 0x9F26 gives 9F 26. */
	public byte[] getBytes() {
		int length = 1;
		while (length < 4 && (id >>> (8 * length)) != 0)
			length++;
		byte[] bytes = new byte[length];
		for (int i = 0; i < length; i++)
			bytes[i] = (byte) (id >>> (8 * (length - 1 - i)));
		return bytes;
	}
}
