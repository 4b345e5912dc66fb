/*
 * Turns an empty or four-character PIN into a ten-character code that changes with the clock; any
 * other length gives an empty string.
 */
package com.dalratix.pa.wirelessdcp;

public class TimedPinEncoder{

	private static byte generateKey() {
		long msec = System.currentTimeMillis();
		// msec % 11 gives 0 to 10, and 10 becomes -1 (0xFF), so the key lies in -1..9.
		byte key = (byte)(msec % 11);
		if (key == 10) {
			key = (byte) 0xFF;
		}
		return key;
	}

	/**
	 * Steps by 11 until the value lies in -1..9, e.g. -2 becomes 9 and 12 becomes 1.
	 */
	private static byte normalize(byte code) {
		byte target;
		target = code;

		while (target > 9) {
			target = (byte)(target - 11);
		}

		while (target < -1) {
			target = (byte)(target + 11);
		}

		return target;
	}

	public static String encode(String pin) {
		int len = pin.length();
		if (len != 0 && len != 4) {
			return "";
		}

		// Generate key
		byte key = generateKey();

		byte diff1 = 0;
		byte diff2 = 0;
		byte diff3 = 0;
		byte diff4 = 0;

		final byte ONE  = 1;
		final byte TWO  = 2;
		final byte MONE = -1;
		final byte MTWO = -2;

		// Generate differences
		if (len == 0) {
			diff1 = (byte)(-1 - key * MONE);
			diff2 = (byte)(-1 - key * ONE);
			diff3 = (byte)(-1 - key * MTWO);
			diff4 = (byte)(-1 - key * TWO);
		} else if (len == 4) {
			// E.g. key 3 and "1234" give 1+3=4, 2-3=-1, 3+6=9 and 4-6=-2, so the code is
			// "0304FF0909".
			diff1 = (byte)((pin.charAt(0) - 0x30) - key * MONE);
			diff2 = (byte)((pin.charAt(1) - 0x30) - key * ONE );
			diff3 = (byte)((pin.charAt(2) - 0x30) - key * MTWO);
			diff4 = (byte)((pin.charAt(3) - 0x30) - key * TWO );
		} else {
			return "";
		}

		String code = "";

		// Normalize key
		byte tmpval = normalize(key);
		// -1 is written as "FF" and any other value as "0" plus its digit, so every part is two
		// characters.
		code += (tmpval != (byte) 0xFF) ? String.format("0%d", tmpval) : "FF";

		tmpval = normalize(diff1);
		code += (tmpval != (byte) 0xFF) ? String.format("0%d", tmpval) : "FF";
		tmpval = normalize(diff2);
		code += (tmpval != (byte) 0xFF) ? String.format("0%d", tmpval) : "FF";
		tmpval = normalize(diff3);
		code += (tmpval != (byte) 0xFF) ? String.format("0%d", tmpval) : "FF";
		tmpval = normalize(diff4);
		code += (tmpval != (byte) 0xFF) ? String.format("0%d", tmpval) : "FF";

		return code;
	}
}
