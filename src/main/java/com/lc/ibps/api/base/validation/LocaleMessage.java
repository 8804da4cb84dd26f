package com.lc.ibps.api.base.validation;

/**
 * A message and its locale, such as zh-CN, zh_CN or en.
 *
 */
public class LocaleMessage {

	private final String locale;
	private final String message;

	public LocaleMessage(String locale, String message) {
		this.locale = locale;
		this.message = message;
	}

	public String getLocale() {
		return locale;
	}

	public String getMessage() {
		return message;
	}
}
