package com.lc.ibps.cloud.utils;

import com.lc.ibps.base.core.util.EnvUtil;

/**
 * The secrets that callers of GatewayFilter prove; unset gives "", which no header matches.
 *
 */
public class SecrectUtil {

	public static String getGatewaySecretValue() {
		return EnvUtil.getProperty("com.lc.secret.gateway", "");
	}

	public static String getInnerSecretValue() {
		return EnvUtil.getProperty("com.lc.secret.inner", "");
	}
}
