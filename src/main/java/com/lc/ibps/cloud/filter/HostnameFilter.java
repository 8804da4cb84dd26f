/*
 * Servlet filter that, when com.lc.ibps.domain.force.enabled is true, refuses requests whose Host,
 * Origin or Referer header is a literal IPv4 address or fails the comma-separated domain list in
 * com.lc.ibps.domain.force.white. Both properties are read through EnvUtil on every request. Each
 * header test goes through a shared Caffeine cache named com.lc.hostname, keyed by a contain.ip:
 * or not.white.ip: prefix plus the header value. A refused request gets an ILLEGAL_DOMAIN
 * APIResult as JSON and the chain stops; with the flag off, every request passes.
 */
package com.lc.ibps.cloud.filter;

import com.github.benmanes.caffeine.cache.Cache;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.cache.LocalCaffeineCacheEngine;
import com.lc.ibps.base.core.util.EnvUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.core.util.string.StringValidator;
import com.lc.ibps.cloud.entity.APIResult;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.Ordered;

/**
 * Interface domain filter.
 * 
 */
public class HostnameFilter implements Filter, Ordered {
	private static final Logger logger = LoggerFactory.getLogger(HostnameFilter.class);
	/** Regex contain ip. */
	private static final String REGX_CONTAIN_IP = "(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)";

	public HostnameFilter() {
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		if (logger.isDebugEnabled()) {
			logger.debug("hostnameFilter initial.");
		}
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {

		HttpServletRequest httpRequest = (HttpServletRequest) request;

		request.setCharacterEncoding("UTF-8");
		response.setCharacterEncoding("UTF-8");

		// domain
		String host = httpRequest.getHeader("Host");
		// cross domain
		String origin = httpRequest.getHeader("Origin");
		// domain from prev refer page
		String referer = httpRequest.getHeader("Referer");

		if (logger.isDebugEnabled()) {
			logger.debug("Request from host is {}.", host);
			logger.debug("Request from origin is {}.", origin);
			logger.debug("Request from referer is {}.", referer);
		}

		// The flag defaults to false, which disables every test below, and the list defaults to an
		// empty string, for which isNotWhiteInner returns false.
		boolean enabled = EnvUtil.getProperty("com.lc.ibps.domain.force.enabled", Boolean.class, false);
		String domainListStr = EnvUtil.getProperty("com.lc.ibps.domain.force.white", "");

		/*
		 * 以下条件满足其中某一条件，则为访问非法： 1. 开启强制配置，且请求的domain是ip
		 * 2. 开启强制配置，且存在来源是ip 3. 开启强制配置，且请求的host不在白名单中 4. 开启强制配置，且存在来源，且存在来源不在白名单中
		 */
		if (enabled && (isContainIp(host) || isContainIp(origin) || isContainIp(referer) || isNotWhite(domainListStr, host) || isNotWhite(domainListStr, origin) || isNotWhite(domainListStr, referer))) {
			// This point is reached when the flag is on and any of the six tests holds; the ||
			// chain stops at the first true test, so later tests are neither run nor cached for
			// that request.
			APIResult<Object> result = new APIResult<>();
			result.setState(StateEnum.ILLEGAL_DOMAIN.getCode());
			result.setMessage(StateEnum.ILLEGAL_DOMAIN.getText());
			result.setCause(StateEnum.ILLEGAL_DOMAIN.getText());

			response.setContentType("application/json");
			response.getWriter().print(result.toString());
			// Unlike the other two filters, a refusal here is not logged.
			response.getWriter().flush();

			return;
		}

		if (logger.isDebugEnabled()) {
			logger.debug("execute next filter.");
		}

		chain.doFilter(request, response);
	}
	
	/***
	 * 获取或创建本地缓存加速对象。
	 *
	 * @return com.github.benmanes.caffeine.cache.Cache<java.lang.String,java.lang.Object>
	 */
	private Cache<String, Object> getOrCreateCaffeineCache() {
		String cacheName = "com.lc.hostname";
		// Defaults are 100 entries and 30 minutes; the one cache holds both the contain.ip: and
		// the not.white.ip: answers.
		long maximumSize = EnvUtil.getProperty("com.lc.hostname.maximum-size", Long.class, 100L);
		long duration = EnvUtil.getProperty("com.lc.hostname.duration", Long.class, 30L);
		TimeUnit timeUnit = TimeUnit.MINUTES;
		Cache<String, Object> cache = LocalCaffeineCacheEngine.getOrCreateCache(cacheName, maximumSize, duration, timeUnit);
		return cache;
	}

	/**
	 * Domain is ip or not.
	 */
	private boolean isContainIp(String input) {
		// 加速:缓存策略
		Cache<String, Object> cache = getOrCreateCaffeineCache();
		// The contain.ip: prefix keeps these answers apart from not.white.ip: answers for the same
		// header value.
		String key = StringUtil.build("contain.ip:",input);
		Boolean cacheRtn = (Boolean) LocalCaffeineCacheEngine.get(cache, key);
		if (cacheRtn != null) {
			return cacheRtn;
		}
		// 获取内部数据并缓存返回
		boolean rtn = StringUtil.isNotBlank(input) && StringValidator.valid(REGX_CONTAIN_IP, input);
		cache.put(key,rtn);
		return rtn;
	}

	/**
	 * Domain is not in white list.
	 */
	private boolean isNotWhite(String domainListStr, String input) {
		// 加速:缓存策略
		Cache<String, Object> cache = getOrCreateCaffeineCache();
		// The not.white.ip: prefix keeps list answers apart from the IP-test answers in the shared
		// cache.
		String key = StringUtil.build("not.white.ip:",input);
		Boolean cacheRtn = (Boolean) LocalCaffeineCacheEngine.get(cache, key);
		if (cacheRtn != null) {
			return cacheRtn;
		}
		// 获取内部数据并缓存返回
		boolean rtn = isNotWhiteInner(domainListStr,input);
		cache.put(key,rtn);
		return rtn;
	}

	private boolean isNotWhiteInner(String domainListStr, String input) {
		/** Can not match if parameter is null. */
		if (StringUtil.isBlank(domainListStr) || StringUtil.isBlank(input)) {
			// A missing header or an empty list counts as white here, so an absent Origin or
			// Referer never fails the list.
			return false;
		}

		// white list entries containing * are prefixed with / before matching
		String patternVariableAny = "[\\*]{1}";

		// Entries are split on commas without trimming, so a.com, b.com yields a second entry with
		// a leading space; empty entries such as the middle one in a.com,,b.com are skipped below.
		String[] domainListArray = domainListStr.split(",");
		// traverse domain list
		for (String domain : domainListArray) {
			if (StringUtil.isBlank(domain)) {
				continue;
			}

			boolean isContainAny = StringValidator.valid(patternVariableAny, domain);
			if (isContainAny) {
				domain = StringUtil.build("/",domain);
			}
			/** has one matched,then will not invoke;otherwise will invoke. */
			boolean isMatch = StringValidator.valid(domain, input);
			if (isMatch) {
				// One matching entry makes the input white; true is returned only after every
				// non-blank entry has failed.
				return false;
			}
		}

		return true;
	}

	@Override
	public void destroy() {
	}

	@Override
	public int getOrder() {
		// -1 is the lowest of the three filters' orders, so under Spring's Ordered contract the
		// domain check runs before GatewayFilter and ClientWhiteIpFilter.
		return -1;
	}
}
