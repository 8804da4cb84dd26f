/*
 * Decides whether a client address is on the allow list or the deny list, read from the Spring
 * Environment keys ip.white and ip.black. getWhite and getBlack build a new set from the current
 * property values on every call. isWhiteInner and isBlackInner scan those sets, splitting each
 * entry at its comma and passing both parts with the address to IpV4Util.checkSameSegment. isWhite
 * and isBlack wrap the scans with a local Caffeine cache named com.lc.ip.config, which stores one
 * Boolean per address under a white: or black: prefix so that repeat checks skip the scan.
 */
package com.lc.ibps.cloud.config;

import com.github.benmanes.caffeine.cache.Cache;
import com.lc.ibps.base.core.cache.LocalCaffeineCacheEngine;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.EnvUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.cloud.util.IpV4Util;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

/**
 * IP checker.
 * 
 *
 */
@Configuration
public class IpConfig {
	
	/**
	 * This is the source that getWhite and getBlack read their lists from.
	 */
	@Autowired
	private Environment env;
	
	/** 检查ipv4，0.0.0.0 到 0.0.0.0表示所有ip都算合法 */
	private static final String ALL_IP = "0.0.0.0,0.0.0.0";
	
	private static final Logger logger = LoggerFactory.getLogger(IpConfig.class);
	
	public static final String blackKey = "ip.black";
	
	public static final String whiteKey = "ip.white";
	
	/**
	 * The values now under ip.black, read again on every call into a new set, so an entry removed
	 * from the settings is gone and a set already returned never changes.
	 */
	public Set<String> getBlack() {
		List<String> black = EnvUtil.getProperties(env, blackKey, String.class);
		Set<String> set = new HashSet<>(16);
		if (BeanUtils.isNotEmpty(black)) {
			set.addAll(black);
		}
		return set;
	}

	/**
	 * Same as getBlack for ip.white.
	 */
	public Set<String> getWhite() {
		List<String> white = EnvUtil.getProperties(env, whiteKey, String.class);
		Set<String> set = new HashSet<>(16);
		if (BeanUtils.isNotEmpty(white)) {
			set.addAll(white);
		}
		return set;
	}
	
	
	/***
	 * 获取或创建本地缓存加速对象。
	 *
	 * @return com.github.benmanes.caffeine.cache.Cache<java.lang.String,java.lang.Object>
	 */
	private Cache<String, Object> getOrCreateCaffeineCache() {
		String cacheName = "com.lc.ip.config";
		// The size bound defaults to 100 entries and the lifetime to 30 minutes when the
		// com.lc.ip.config properties are unset; every call asks LocalCaffeineCacheEngine for the
		// same cache name.
		long maximumSize = EnvUtil.getProperty("com.lc.ip.config.maximum-size", Long.class, 100L);
		long duration = EnvUtil.getProperty("com.lc.ip.config.duration", Long.class, 30L);
		TimeUnit timeUnit = TimeUnit.MINUTES;
		Cache<String, Object> cache = LocalCaffeineCacheEngine.getOrCreateCache(cacheName, maximumSize, duration, timeUnit);
		return cache;
	}

	/**
	 * if ip is on white list.
	 */
	public boolean isWhite(String ip) {

		// 加速:缓存策略
		Cache<String, Object> cache = getOrCreateCaffeineCache();
		// The white: prefix keeps these answers apart from the black: answers held in the same
		// cache, since one address can have a different result on each list.
		String key = StringUtil.build("white:",ip);
		Boolean cacheRtn = (Boolean) LocalCaffeineCacheEngine.get(cache, key);
		// A null means no answer is stored yet; a stored false is returned here too, so a cached
		// refusal also skips the scan.
		if (cacheRtn != null) {
			return cacheRtn;
		}
		// 获取内部数据并缓存返回
		boolean rtn = isWhiteInner(ip);
		// Because the answer is cached, an edit to ip.white reaches an address that is already
		// cached only once the cache no longer holds its entry.
		cache.put(key,rtn);
		return rtn;
	}
	
	private boolean isWhiteInner(String ip) {
		// An empty or null address is reported as allow-listed.
		if (BeanUtils.isEmpty(ip)) {
			return true;
		}
		if (getWhite().contains(ALL_IP)) {
			return true;
		}

		String[] sourceArray = null;
		for (String source : getWhite()) {
			sourceArray = source.split(",");

			if (2 != sourceArray.length) {
				logger.warn("Illegal ip data [{}], right format is [{}].", source, ALL_IP);
				continue;
			}

			// The first part is passed as written and the second part is converted by
			// getIpV4Value; the first entry for which checkSameSegment holds ends the scan with
			// true.
			if (IpV4Util.checkSameSegment(sourceArray[0], IpV4Util.getIpV4Value(sourceArray[1]), ip)) {
				return true;
			}
		}

		// This is also the result when the list has entries but every one of them was malformed.
		return false;
	}

	/**
	 * if ip is on black list.
	 */
	public boolean isBlack(String ip) {

		// 加速:缓存策略
		Cache<String, Object> cache = getOrCreateCaffeineCache();
		// The black: prefix separates deny-list answers from white: answers for the same address
		// in the shared cache.
		String key = StringUtil.build("black:",ip);
		Boolean cacheRtn = (Boolean) LocalCaffeineCacheEngine.get(cache, key);
		if (cacheRtn != null) {
			return cacheRtn;
		}
		// 获取内部数据并缓存返回
		boolean rtn = isBlackInner(ip);
		cache.put(key,rtn);
		return rtn;
	}
	
	private boolean isBlackInner(String ip) {
		if (BeanUtils.isEmpty(ip)) {
			// An empty or null address is reported as deny-listed.
			return true;
		}
		if (getBlack().contains(ALL_IP)) {
			return true;
		}
		
		String[] sourceArray = null;
		for (String source : getBlack()) {
			sourceArray = source.split(",");
			
			// Entries that do not have exactly two comma-separated parts are skipped with a
			// warning, just as in isWhiteInner.
			if (2 != sourceArray.length) {
				logger.warn("Illegal ip data [{}], right format is [{}].", source, ALL_IP);
				continue;
			}

			if (IpV4Util.checkSameSegment(sourceArray[0], IpV4Util.getIpV4Value(sourceArray[1]), ip)) {
				return true;
			}
		}
		
		return false;
	}
}
