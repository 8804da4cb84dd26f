package com.lc.ibps.cloud.request;

/**
 * What the current request holds.
 *
 */
public class RequestLocalModel {

	private String ip;

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}
}
