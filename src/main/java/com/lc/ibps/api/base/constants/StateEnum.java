/*
 * Pairs each filter refusal with a numeric code and English text; tests match getCode against the
 * JSON state field.
 */
package com.lc.ibps.api.base.constants;

/**
 * Result states written by the filters.
 *
 */
public enum StateEnum {

	ILLEGAL_REQUEST(4001, "Illegal request."),
	ILLEGAL_DOMAIN(4002, "Illegal domain.");

	private final int code;
	private final String text;

	StateEnum(int code, String text) {
		this.code = code;
		this.text = text;
	}

	public int getCode() {
		return code;
	}

	public String getText() {
		return text;
	}
}
