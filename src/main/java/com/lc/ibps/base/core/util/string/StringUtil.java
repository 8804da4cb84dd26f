package com.lc.ibps.base.core.util.string;

import org.springframework.util.StringUtils;

/**
 * String helpers.
 *
 */
public class StringUtil {

	/**
	 * Joins the parts into one string.
	 */
	public static String build(Object... parts) {
		StringBuilder sb = new StringBuilder();
		for (Object part : parts) {
			sb.append(part);
		}
		return sb.toString();
	}

	/**
	 * Null or only white space is blank.
	 */
	public static boolean isBlank(String str) {
		return !StringUtils.hasText(str);
	}

	public static boolean isNotBlank(String str) {
		return !isBlank(str);
	}
}
