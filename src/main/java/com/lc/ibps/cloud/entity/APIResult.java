/*
 * Carries a state code, message and cause and serialises itself to JSON in toString through one
 * shared ObjectMapper. Field visibility ANY lets Jackson read the private fields, although only
 * cause has a getter.
 */
package com.lc.ibps.cloud.entity;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.UncheckedIOException;

/**
 * API result, written as JSON by toString.
 *
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class APIResult<T> {

	/**
	 * An ObjectMapper is thread-safe once configured, so one static instance serves every toString
	 * call.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper();

	private int state;
	private String message;
	private String cause;

	public void setState(int state) {
		this.state = state;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setCause(String cause) {
		this.cause = cause;
	}

	public String getCause() {
		return cause;
	}

	/**
	 * {"state":…,"message":…,"cause":…}
	 */
	@Override
	public String toString() {
		try {
			return MAPPER.writeValueAsString(this);
		} catch (JsonProcessingException e) {
			// A serialisation failure is rethrown unchecked so that toString keeps its plain
			// signature.
			throw new UncheckedIOException(e);
		}
	}
}
