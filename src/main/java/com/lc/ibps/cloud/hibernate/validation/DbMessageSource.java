/*
 * Resolves message codes for Spring, optionally through an IMessageResolver bean when the property
 * "com.lc.messages.db.enabled" is true, and otherwise through the parent's resource-bundle lookup.
 * Every path stores per-code maps of locale to result in one shared Caffeine cache named
 * "com.lc.messages". The resolver path keys entries by the bare code and by language. The bundle
 * paths key by the code plus a suffix and by the full locale string. Entries are written back only
 * when the parent's cache millis are positive.
 */
package com.lc.ibps.cloud.hibernate.validation;

import com.github.benmanes.caffeine.cache.Cache;
import com.lc.ibps.api.base.validation.IMessageResolver;
import com.lc.ibps.api.base.validation.LocaleMessage;
import com.lc.ibps.base.core.cache.LocalCaffeineCacheEngine;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.EnvUtil;
import com.lc.ibps.base.core.util.string.StringUtil;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.support.ReloadableResourceBundleMessageSource;
import org.springframework.lang.Nullable;

/**
 * 自定义的messageSource
 *
 */
public class DbMessageSource extends ReloadableResourceBundleMessageSource {
	
	private static final Logger log = LoggerFactory.getLogger(DbMessageSource.class);

	/**
	 * 是否开启数据库查询消息.
	 */
	private boolean enabled(){
		// The property is read on every call rather than stored, and it is false when absent.
		return EnvUtil.getProperty("com.lc.messages.db.enabled", Boolean.class, false);
	}
	
	private boolean cachable(){
		// With Spring's default cacheMillis of -1 (cache forever) or with 0, nothing is ever put
		// into the Caffeine cache, so each lookup goes back to the source.
		return getCacheMillis() > 0L;
	}
	
	
	private Cache<String, Object> getOrCreateCaffeineCache() {
		String cacheName = "com.lc.messages";
		// 消息资源缓存数量
		long maximumSize =  EnvUtil.getProperty("com.lc.messages.maximum-size", Long.class, 5000L);
		// 消息资源缓存时间
		long duration = getCacheMillis();
		TimeUnit timeUnit = TimeUnit.MILLISECONDS;
		// The cache is looked up by name on each call; its entry lifetime follows cacheMillis, and
		// its size defaults to 5000 entries.
		Cache<String, Object> cache = LocalCaffeineCacheEngine.getOrCreateCache(cacheName, maximumSize, duration, timeUnit);
		return cache;
	}
	
	/**
	 * When a resolver bean exists, the call goes through resolveCode and returns only the pattern
	 * text of the result, so resolver messages come back unformatted.
	 */
	@Override
	protected String resolveCodeWithoutArguments(String code, Locale locale) {
		if(enabled()){
			IMessageResolver messageResolver = EnvUtil.getBean(IMessageResolver.class);
			if(BeanUtils.isEmpty(messageResolver)){
				return resolveCodeWithoutArgumentsCached(code, locale);
			}
			MessageFormat messageFormat = resolveCode(code, locale);
			return messageFormat != null ? messageFormat.toPattern() : null;
		}else{
			return resolveCodeWithoutArgumentsCached(code, locale);
		}
	}
	
	
	private String resolveCodeWithoutArgumentsCached(String code, Locale locale) {
		Cache<String, Object> localeCache = getOrCreateCaffeineCache();
		// The suffix keeps these String maps apart from the MessageFormat maps under ".primary"
		// and the MessageHolder maps under the bare code, since all of them share one cache.
		String key = StringUtil.build(code, ".without.arguments.primary");
		Map<String, String> localeMap = (Map<String, String>)LocalCaffeineCacheEngine.get(localeCache, key);
		if(log.isDebugEnabled()){
			log.debug(">>>>>>>>>>>>>>>>>>>>>localeMap={}", localeMap);
		}
		String mf = null;
		Map<String, String> localeMap0 = Collections.synchronizedMap(new HashMap<String, String>(4));
		// Example: a first call for code "a" with zh_CN caches {"zh_CN": text}; a later en_US call
		// finds that map, misses, resolves, and adds "en_US" to the same map object.
		if (localeMap == null || localeMap.size() == 0) {
			mf = super.resolveCodeWithoutArguments(code, locale);
			localeMap0.put(locale.toString(), mf);
			if (cachable()) {
				LocalCaffeineCacheEngine.put(localeCache, key, localeMap0);
			}
		} else {
			mf = localeMap.get(locale.toString());
			// A stored null counts as blank, so codes the bundle cannot resolve are looked up
			// again on every call.
			if (StringUtil.isBlank(mf)) {
				mf = super.resolveCodeWithoutArguments(code, locale);
				localeMap.put(locale.toString(), mf);
				if (cachable()) {
					LocalCaffeineCacheEngine.put(localeCache, key, localeMap);
				}
			}
		}
		return mf;
	}
	

	@Override
	protected MessageFormat resolveCode(String code, Locale locale) {
		if(enabled()){
			IMessageResolver messageResolver = EnvUtil.getBean(IMessageResolver.class);
			if(BeanUtils.isEmpty(messageResolver)){
				return resolveCodeCached(code, locale);
			}
			Cache<String, Object> localeCache = getOrCreateCaffeineCache();
			// 从缓存中获取消息
			Map<String, MessageHolder> localeMap = (Map<String, MessageHolder>)LocalCaffeineCacheEngine.get(localeCache, code);
			if(log.isDebugEnabled()){
				log.debug(">>>>>>>>>>>>>>>>>>>>>localeMap={}", localeMap);
			}
			Map<String, MessageHolder> localeMap0 = Collections.synchronizedMap(new HashMap<String, MessageHolder>(4));
			// 缓存为空，创建
			if (localeMap == null || localeMap.size() == 0) {
				// On a cache miss, the messages for every locale of the code are fetched in one
				// call.
				List<LocaleMessage> localeMessages = messageResolver.getMessages(code);
				if (BeanUtils.isEmpty(localeMessages)) {
					return resolveCodeCached(code, locale);
				}else{
					for (LocaleMessage localeMessage : localeMessages) {
						String sourceLocale = localeMessage.getLocale();
						Locale locale0 = null;
						// "zh-cn" or "zh_cn" becomes Locale("zh", "CN") and "en" becomes
						// Locale("en"); the map key is the language only, so "zh-CN" and "zh-TW"
						// share a key and the later one in the list wins.
						if(sourceLocale.contains("-")){
							String[] localeArray = sourceLocale.split("-");
							locale0 = new Locale(localeArray[0].toLowerCase(), localeArray[1].toUpperCase());
						}else if(sourceLocale.contains("_")){
							String[] localeArray = sourceLocale.split("_");
							locale0 = new Locale(localeArray[0].toLowerCase(), localeArray[1].toUpperCase());
						}else{
							locale0 = new Locale(sourceLocale.toLowerCase());
						}
						String msg = localeMessage.getMessage();
						localeMap0.put(locale0.getLanguage(), new MessageHolder(msg, locale0));
						if (cachable()){
							if(logger.isDebugEnabled()){
								log.debug("Added message [" + msg + "] for code [" + code + "] and Locale [" + locale0 + "]");
							}
						}
					}
					// The assignment lets the lookup below use the fresh map even when it is not
					// cached.
					localeMap = localeMap0;
					if (cachable()) {
						LocalCaffeineCacheEngine.put(localeCache, code, localeMap0);
					}
				}
			}
			// Only the language is matched here; the country and variant of the requested locale
			// are ignored.
			MessageHolder holder = localeMap.get(locale.getLanguage());
			if (holder == null) {
				// On a language miss, a single-locale fetch is made; when cachable, its holder is
				// added to localeMap in place, which for a cached map changes the cache entry
				// directly.
				LocaleMessage localeMessage = messageResolver.getMessages(locale.getLanguage(), code);
				if (BeanUtils.isEmpty(localeMessage)) {
					return resolveCodeCached(code, locale);
				}else{
					String msg = localeMessage.getMessage();
					MessageHolder messageHolder = new MessageHolder(msg, locale);
					if (cachable()){
						localeMap.put(locale.getLanguage(), new MessageHolder(msg, locale));
						if(logger.isDebugEnabled()){
							log.debug("Added message [" + msg + "] for code [" + code + "] and Locale [" + locale + "]");
						}
					}
					return messageHolder.getMessageFormat();
				}
			} else {
				return holder.getMessageFormat();
			}
		}else{
			return resolveCodeCached(code, locale);
		}
	}

	
	
	private MessageFormat resolveCodeCached(String code, Locale locale) {
		Cache<String, Object> localeCache = getOrCreateCaffeineCache();
		// Both the hit path and the miss path return the MessageFormat that the parent class
		// produced for the exact locale string.
		String key = StringUtil.build(code, ".primary");
		// 从缓存中获取消息
		Map<String, MessageFormat> localeMap = (Map<String, MessageFormat>)LocalCaffeineCacheEngine.get(localeCache, key);
		if(log.isDebugEnabled()){
			log.debug(">>>>>>>>>>>>>>>>>>>>>localeMap={}", localeMap);
		}
		MessageFormat mf = null;
		Map<String, MessageFormat> localeMap0 = Collections.synchronizedMap(new HashMap<String, MessageFormat>(4));
		if (localeMap == null || localeMap.size() == 0) {
			mf = super.resolveCode(code, locale);
			localeMap0.put(locale.toString(), mf);
			if (cachable()) {
				LocalCaffeineCacheEngine.put(localeCache, key, localeMap0);
			}
		} else {
			mf = localeMap.get(locale.toString());
			// An empty entry triggers a fresh parent lookup, which then overwrites that locale's
			// slot.
			if (BeanUtils.isEmpty(mf)) {
				mf = super.resolveCode(code, locale);
				localeMap.put(locale.toString(), mf);
				if (cachable()) {
					LocalCaffeineCacheEngine.put(localeCache, key, localeMap);
				}
			}
		}
		return mf;
	}

	/**
	 * Internal holder class that associates a message with
	 * a Locale. Helps to efficiently store message Strings
	 * in a map, without having to extract language,
	 * country and variant codes every time.
	 */
	protected class MessageHolder {

		private final String message;
		private final Locale locale;
		/**
		 * The format is built lazily on first use; volatile makes the built value visible to other
		 * threads, though two threads may each build one before either write lands.
		 */
		@Nullable
		private volatile MessageFormat cachedFormat;


		public MessageHolder(String message, Locale locale) {
			this.message = message;
			this.locale = locale;
		}

		public String getMessage() {
			return this.message;
		}

		public MessageFormat getMessageFormat() {
			MessageFormat messageFormat = this.cachedFormat;
			if (messageFormat == null) {
				// createMessageFormat is the parent class's factory, applied with the holder's own
				// locale rather than the caller's.
				messageFormat = createMessageFormat(this.message, this.locale);
				this.cachedFormat = messageFormat;
			}
			return messageFormat;
		}

		@Override
		public String toString() {
			// Returning the raw text makes the debug log of localeMap show message contents.
			return this.message;
		}
	}
}
