/*
 * Servlet filter that refuses requests whose client address fails the allow list in IpConfig.
 * doFilter takes the address from RequestUtil.getIpAddr and asks IpConfig.isWhite only when
 * ip.white has at least one entry. A refused request gets an ILLEGAL_REQUEST APIResult written as
 * JSON and the chain stops; any other request continues down the chain.
 */
package com.lc.ibps.cloud.filter;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.cloud.config.IpConfig;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.utils.RequestUtil;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.Ordered;

/**
 * Client white ip filter.
 * 
 *
 */
public class ClientWhiteIpFilter implements Filter, Ordered {
	private static final Logger logger = LoggerFactory.getLogger(ClientWhiteIpFilter.class);

	/**
	 * Field injection requires the filter to be a Spring-managed bean; an instance created with
	 * new keeps this field null.
	 */
	@Autowired
	private IpConfig ipConfig;
	
	public ClientWhiteIpFilter() {
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		if (logger.isDebugEnabled()) {
			logger.debug("clientWhiteIpFilter initial.");
		}
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {

		HttpServletRequest httpRequest = (HttpServletRequest) request;
		HttpServletResponse httpResponse = (HttpServletResponse) response;

		// The encodings are set before the writer is obtained, since a servlet response ignores a
		// character encoding set after getWriter.
		httpRequest.setCharacterEncoding("UTF-8");
		httpResponse.setCharacterEncoding("UTF-8");

		// An empty ip.white lets every address through without touching the cache, because the
		// emptiness test short-circuits before isWhite is called.
		String ip = RequestUtil.getIpAddr(httpRequest);

		if (logger.isDebugEnabled()) {
			logger.debug("client white ip filter.");
			logger.debug("request ip is {}.", ip);
		}

		/** white list. */
		if (!BeanUtils.isEmpty(ipConfig.getWhite()) && !ipConfig.isWhite(ip)) {
			// This point is reached only with a non-empty allow list and a failed match; state,
			// message and cause all carry the ILLEGAL_REQUEST code and text.
			APIResult<Object> result = new APIResult<>();
			result.setState(StateEnum.ILLEGAL_REQUEST.getCode());
			result.setMessage(StateEnum.ILLEGAL_REQUEST.getText());
			result.setCause(StateEnum.ILLEGAL_REQUEST.getText());

			logger.error("{}:{}", result.getCause(), ip);

			response.setContentType("application/json");
			// The body is the result's toString under an application/json content type; returning
			// without calling chain.doFilter means no later filter or servlet sees the request.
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
		// Under Spring's Ordered contract lower values take precedence, so 1 places this after
		// GatewayFilter (0) and HostnameFilter (-1).
		return 1;
	}
}
