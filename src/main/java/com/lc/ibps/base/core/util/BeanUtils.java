package com.lc.ibps.base.core.util;

import org.springframework.util.ObjectUtils;

/**
 * Emptiness checks.
 *
 */
public class BeanUtils {

	/**
	 * Null, and an empty string, collection, map or array, are empty.
	 */
	public static boolean isEmpty(Object o) {
		return ObjectUtils.isEmpty(o);
	}

	public static boolean isNotEmpty(Object o) {
		return !isEmpty(o);
	}
}
