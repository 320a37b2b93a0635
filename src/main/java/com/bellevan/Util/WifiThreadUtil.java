/*
 * Formats bytes as space-separated, two-digit, upper-case hex; for example {10, -1} becomes "0A
 * FF", since masking with 0xFF stops the sign from extending.
 */
package com.bellevan.Util;

public class WifiThreadUtil {

	public static String byteToHexString(byte[] data) {
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < data.length; i++) {
			buffer.append(String.format("%02X ", data[i] & 0xFF));
		}
		return buffer.toString().trim();
	}
}
