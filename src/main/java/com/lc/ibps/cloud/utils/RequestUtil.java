package com.lc.ibps.cloud.utils;

import javax.servlet.http.HttpServletRequest;

/**
 * Request helpers.
 *
 */
public class RequestUtil {

	/**
	 * The request's remote address. An ip relayed by a proxy counts only through GatewayFilter's
	 * secret headers.
	 */
	public static String getIpAddr(HttpServletRequest request) {
		return request.getRemoteAddr();
	}
}
