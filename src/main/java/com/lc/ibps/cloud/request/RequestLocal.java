package com.lc.ibps.cloud.request;

/**
 * Per-thread holder of the current request's model.
 *
 */
public class RequestLocal {

	private static final ThreadLocal<RequestLocalModel> CURRENT = new ThreadLocal<>();

	public static RequestLocalModel getCurrent() {
		return CURRENT.get();
	}

	public static void setCurrent(RequestLocalModel model) {
		CURRENT.set(model);
	}
}
