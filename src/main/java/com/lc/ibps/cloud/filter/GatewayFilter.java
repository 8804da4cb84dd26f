/*
 * Servlet filter that admits a request only if one of three things holds: a header carries a
 * secret equal to SecrectUtil's gateway or inner value, the request URI matches GatewayConfig's
 * ignore list, or the gateway check is disabled. A request with a matching secret may also replace
 * the client address with the X-Authorization-client header. When ApplicationConfig reports a
 * ribbon proxy, that address is stored in RequestLocal. Ignore-list answers for each URI are held
 * in a local Caffeine cache named com.lc.gateway, so repeated URIs skip the list scan.
 */
package com.lc.ibps.cloud.filter;

import com.github.benmanes.caffeine.cache.Cache;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.cache.LocalCaffeineCacheEngine;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.EnvUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.core.util.string.StringValidator;
import com.lc.ibps.cloud.config.ApplicationConfig;
import com.lc.ibps.cloud.config.GatewayConfig;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.request.RequestLocal;
import com.lc.ibps.cloud.request.RequestLocalModel;
import com.lc.ibps.cloud.utils.RequestUtil;
import com.lc.ibps.cloud.utils.SecrectUtil;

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
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.Ordered;

/**
 * Interface gateway filter.
 * 
 */
public class GatewayFilter implements Filter, Ordered {
	private static final Logger logger = LoggerFactory.getLogger(GatewayFilter.class);

	/**
	 * Both configs are field-injected, so this filter must be a Spring-managed bean for doFilter
	 * to reach them.
	 */
	@Autowired
	private GatewayConfig gatewayConfig;
	@Autowired
	private ApplicationConfig applicationConfig;

	public GatewayFilter() {
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		if (logger.isDebugEnabled()) {
			logger.debug("gatewayFilter initial.");
		}
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {

		HttpServletRequest httpRequest = (HttpServletRequest) request;

		request.setCharacterEncoding("UTF-8");
		response.setCharacterEncoding("UTF-8");

		String url = httpRequest.getRequestURI();

		String fromGateway = httpRequest.getHeader("X-Authorization-gateway");

		String fromInner = httpRequest.getHeader("X-Authorization-inner");
		
		String primaryClientIp = httpRequest.getHeader("X-Authorization-client");

		String ip = RequestUtil.getIpAddr(httpRequest);

		// Each flag is true only for a non-blank header equal to its secret; a missing header
		// stops at isNotBlank, so equals is never reached with a null header.
		boolean viaGateway = StringUtil.isNotBlank(fromGateway) && SecrectUtil.getGatewaySecretValue().equals(fromGateway);
		boolean viaInner = StringUtil.isNotBlank(fromInner) && SecrectUtil.getInnerSecretValue().equals(fromInner);
		
		if ((viaGateway || viaInner) && StringUtil.isNotBlank(primaryClientIp)) {
			ip = primaryClientIp;
		}

		if (logger.isDebugEnabled()) {
			logger.debug("client gateway filter.");
			// only whether the secret headers are present is logged, never their values
			logger.debug("invoke from gateway is {}.", StringUtil.isNotBlank(fromGateway));
			logger.debug("invoke from inner is {}.", StringUtil.isNotBlank(fromInner));
		}
		// RequestLocal is set before the access decision, so a request refused below also has its
		// address recorded.
		if(applicationConfig.isRibbonProxy()){
			RequestLocalModel current = new RequestLocalModel();
			current.setIp(ip);
			RequestLocal.setCurrent(current);
		}
		
		// isIgnore runs only while the check is enabled, and a matching secret on its own admits
		// the request whatever its URI.
		if (!gatewayConfig.isDisable() && !isIgnore(url) && !viaGateway
				&& !viaInner) {

			APIResult<Object> result = new APIResult<>();
			result.setState(StateEnum.ILLEGAL_REQUEST.getCode());
			result.setMessage(StateEnum.ILLEGAL_REQUEST.getText());
			result.setCause(StateEnum.ILLEGAL_REQUEST.getText());

			// The log line records the refused URI, not the client address.
			logger.error("{}:{}", result.getCause(), url);

			response.setContentType("application/json");
			response.getWriter().print(result.toString());
			response.getWriter().flush();

			return;
		}

		if (logger.isDebugEnabled()) {
			logger.debug("execute next filter.");
		}

		chain.doFilter(request, response);
	}

	@Override
	public void destroy() {
	}

	@Override
	public int getOrder() {
		// Order 0 runs after HostnameFilter (-1) and before ClientWhiteIpFilter (1).
		return 0;
	}
	
	/***
	 * 获取或创建本地缓存加速对象。
	 *
	 * @return com.github.benmanes.caffeine.cache.Cache<java.lang.String,java.lang.Object>
	 */
	private Cache<String, Object> getOrCreateCaffeineCache() {
		String cacheName = "com.lc.gateway";
		// The cache holds one entry per distinct URI, bounded by default at 5000 entries with a
		// 30-minute duration.
		long maximumSize = EnvUtil.getProperty("com.lc.gateway.maximum-size", Long.class, 5000L);
		long duration = EnvUtil.getProperty("com.lc.gateway.duration", Long.class, 30L);
		TimeUnit timeUnit = TimeUnit.MINUTES;
		Cache<String, Object> cache = LocalCaffeineCacheEngine.getOrCreateCache(cacheName, maximumSize, duration, timeUnit);
		return cache;
	}
	
	/**
	 * 是否忽略。
	 */
	private boolean isIgnore(String url) {
		// 加速:缓存策略
		Cache<String, Object> cache = getOrCreateCaffeineCache();
		// The ignore: prefix plus the raw URI forms the key, so two URIs that differ only in case
		// or trailing slash are cached and checked separately.
		String key = StringUtil.build("ignore:",url);
		Boolean cacheRtn = (Boolean) LocalCaffeineCacheEngine.get(cache, key);
		if (cacheRtn != null) {
			return cacheRtn;
		}
		// 获取内部数据并缓存返回
		boolean rtn = isIgnoreInner(url);
		cache.put(key,rtn);
		return rtn;
	}

	private boolean isIgnoreInner(String url){
		// An empty or null ignore list means no URI is ignored.
		if (BeanUtils.isEmpty(gatewayConfig.getIgnoreUrls())) {
			return false;
		}
		// An exact match is tried before any pattern matching.
		if(gatewayConfig.getIgnoreUrls().contains(url)) {
			return true;
		}
		for (String ignoreUrl : gatewayConfig.getIgnoreUrls()) {
			// Each entry is then used as the pattern argument to StringValidator.valid against the
			// URI, and the first entry that matches returns true.
			if(StringValidator.valid(ignoreUrl,url)) {
				return  true;
			}
		}
		return false;
	}
}
