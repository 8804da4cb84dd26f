/*
 * Binds com.lc.gateway.disable and the com.lc.gateway.ignore-urls list through Spring Boot's
 * relaxed binding, so list entries are written as ignore-urls[0], ignore-urls[1] and onward.
 */
package com.lc.ibps.cloud.config;

import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * Gateway check settings, under com.lc.gateway.
 *
 */
@Configuration
@ConfigurationProperties(prefix = "com.lc.gateway")
public class GatewayConfig {

	/** 关闭网关检查 */
	private boolean disable = false;

	/** 忽略的url，精确或正则 */
	private List<String> ignoreUrls = new ArrayList<>();

	public boolean isDisable() {
		return disable;
	}

	public void setDisable(boolean disable) {
		this.disable = disable;
	}

	public List<String> getIgnoreUrls() {
		return ignoreUrls;
	}

	/**
	 * Binding replaces the whole list; when no entry is configured, the initial empty list stays.
	 */
	public void setIgnoreUrls(List<String> ignoreUrls) {
		this.ignoreUrls = ignoreUrls;
	}
}
