package com.lc.ibps.base.core.util.string;

import java.util.regex.Pattern;

/**
 * Regular expression checks.
 *
 */
public class StringValidator {

	/**
	 * Whether the pattern is found anywhere in the input.
	 */
	public static boolean valid(String regex, String input) {
		return Pattern.compile(regex).matcher(input).find();
	}
}
