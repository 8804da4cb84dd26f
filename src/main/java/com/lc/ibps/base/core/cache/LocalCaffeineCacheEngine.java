package com.lc.ibps.base.core.cache;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Named local Caffeine caches.
 *
 */
public class LocalCaffeineCacheEngine {

	private static final Map<String, Cache<String, Object>> CACHES = new ConcurrentHashMap<>();

	/**
	 * The one cache kept under name, made on the first call with that maximum size and expiry
	 * after write; a duration of zero or less sets no expiry.
	 */
	public static Cache<String, Object> getOrCreateCache(String name, long maximumSize, long duration, TimeUnit unit) {
		return CACHES.computeIfAbsent(name, k -> {
			Caffeine<Object, Object> builder = Caffeine.newBuilder().maximumSize(maximumSize);
			if (duration > 0L) {
				builder.expireAfterWrite(duration, unit);
			}
			return builder.build();
		});
	}

	public static Object get(Cache<String, Object> cache, String key) {
		return cache.getIfPresent(key);
	}

	public static void put(Cache<String, Object> cache, String key, Object value) {
		cache.put(key, value);
	}
}
