package com.lc.ibps.base.core.util;

import java.util.Collections;
import java.util.List;

import org.springframework.beans.BeansException;
import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * Static access to the running application's settings and beans, held once Spring hands over its
 * context.
 *
 */
@Component
public class EnvUtil implements ApplicationContextAware {

	private static ApplicationContext context;

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		context = applicationContext;
	}

	/**
	 * The setting under key converted to type, or defaultValue when it is not set.
	 */
	public static <T> T getProperty(String key, Class<T> type, T defaultValue) {
		return context.getEnvironment().getProperty(key, type, defaultValue);
	}

	public static String getProperty(String key, String defaultValue) {
		return context.getEnvironment().getProperty(key, defaultValue);
	}

	/**
	 * The list written as key[0], key[1], …; each entry stays whole, commas and all. Empty when
	 * none is set.
	 */
	public static <T> List<T> getProperties(Environment env, String key, Class<T> type) {
		return Binder.get(env).bind(key, Bindable.listOf(type)).orElse(Collections.emptyList());
	}

	/**
	 * The bean of that type, or null when there is none.
	 */
	public static <T> T getBean(Class<T> type) {
		return context.getBeanProvider(type).getIfAvailable();
	}
}
