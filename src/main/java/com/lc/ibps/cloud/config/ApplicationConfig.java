/*
 * Holds one boolean setting, bound from com.lc.application.ribbon-proxy and false when that key is
 * absent; the test turns it on.
 */
package com.lc.ibps.cloud.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

/**
 * Application settings.
 *
 */
@Configuration
public class ApplicationConfig {

	/** 经负载代理转发时，记录请求ip */
	@Value("${com.lc.application.ribbon-proxy:false}")
	private boolean ribbonProxy;

	public boolean isRibbonProxy() {
		return ribbonProxy;
	}
}
