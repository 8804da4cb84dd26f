package com.lc.ibps.api.base.validation;

import java.util.List;

/**
 * Source of stored messages for DbMessageSource, a bean of the application that uses it.
 *
 */
public interface IMessageResolver {

	/**
	 * The code's messages in every locale.
	 */
	List<LocaleMessage> getMessages(String code);

	/**
	 * The code's message in one language, or null.
	 */
	LocaleMessage getMessages(String language, String code);
}
