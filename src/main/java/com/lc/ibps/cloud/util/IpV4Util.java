package com.lc.ibps.cloud.util;

/**
 * IPv4 segment checks.
 *
 */
public class IpV4Util {

	/**
	 * The 32-bit value of a dotted IPv4 address, or -1 for anything else.
	 */
	public static long getIpV4Value(String ip) {
		String[] parts = ip == null ? new String[0] : ip.split("\\.", -1);
		if (parts.length != 4) {
			return -1L;
		}
		long value = 0L;
		for (String part : parts) {
			if (!part.matches("\\d{1,3}") || Integer.parseInt(part) > 255) {
				return -1L;
			}
			value = (value << 8) | Integer.parseInt(part);
		}
		return value;
	}

	/**
	 * Whether both addresses are in the same segment under the mask; an address that is not
	 * dotted IPv4 is in none.
	 */
	public static boolean checkSameSegment(String ip, long mask, String otherIp) {
		long value = getIpV4Value(ip);
		long other = getIpV4Value(otherIp);
		if (value < 0L || other < 0L || mask < 0L) {
			return false;
		}
		return (value & mask) == (other & mask);
	}
}
