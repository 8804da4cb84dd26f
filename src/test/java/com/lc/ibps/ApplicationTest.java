/*
 * Starts the whole application behind MockMvc and checks each filter, IpConfig and the message
 * source against the fixed properties above. A refused request carries a JSON body whose state
 * field holds a StateEnum code. The gateway helper adds the gateway secret so that tests of later
 * filters get past the gateway check. Resolver supplies the IMessageResolver bean that the message
 * source consults before the bundle.
 */
package com.lc.ibps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.validation.IMessageResolver;
import com.lc.ibps.api.base.validation.LocaleMessage;
import com.lc.ibps.cloud.config.IpConfig;
import com.lc.ibps.cloud.request.RequestLocal;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Bean;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * The start with every switch on. The filters' caches are keyed by url, host and ip, so each test
 * uses its own. A request that passes every filter reaches no controller: 404.
 */
@SpringBootTest(properties = {
		"com.lc.ibps.domain.force.enabled=true",
		"com.lc.ibps.domain.force.white=example.org,*.example.com",
		"com.lc.secret.gateway=gw-secret",
		"com.lc.secret.inner=inner-secret",
		"com.lc.gateway.ignore-urls[0]=^/public/",
		"com.lc.application.ribbon-proxy=true",
		"ip.white[0]=127.0.0.0,255.0.0.0",
		"ip.white[1]=malformed",
		"ip.black[0]=10.0.0.0,255.0.0.0",
		"com.lc.messages.db.enabled=true" })
@AutoConfigureMockMvc
class ApplicationTest {

	@Autowired
	private MockMvc mvc;

	@Autowired
	private IpConfig ipConfig;

	@Autowired
	private MessageSource messageSource;

	@Autowired
	private ConfigurableEnvironment environment;

	private void passes(MockHttpServletRequestBuilder request) throws Exception {
		// Asserts only the 404 status; the response body is not read.
		mvc.perform(request).andExpect(status().isNotFound());
	}

	private void refused(MockHttpServletRequestBuilder request, StateEnum state) throws Exception {
		// Checks only the JSON state, not the HTTP status, so it holds whatever status a refusing
		// filter sets.
		mvc.perform(request).andExpect(jsonPath("$.state").value(state.getCode()));
	}

	/** A request with the gateway secret, which passes every filter unless a test changes it. */
	private static MockHttpServletRequestBuilder gateway(String url) {
		// The header value equals com.lc.secret.gateway in the test properties; a change to either
		// one alone breaks every test that uses this helper.
		return get(url).header("X-Authorization-gateway", "gw-secret");
	}

	// HostnameFilter
	@Test
	void listedHostGoesOnIpHostIsRefused() throws Exception {
		passes(gateway("/host/listed").header("Host", "www.example.org"));
		refused(gateway("/host/ip").header("Host", "10.1.1.1"), StateEnum.ILLEGAL_DOMAIN);
	}

	@Test
	void ipInRefererOnlyIsRefused() throws Exception {
		// Host is listed, but the Referer's host is an IP. The listed name later in the Referer's
		// path must not rescue the request.
		refused(gateway("/host/referer").header("Host", "www.example.org").header("Referer", "http://10.2.2.2/www.example.org/page"),
				StateEnum.ILLEGAL_DOMAIN);
	}

	@Test
	void wildcardEntryAdmitsSubdomain() throws Exception {
		passes(gateway("/host/wildcard").header("Host", "api.example.com"));
	}

	// GatewayFilter
	@Test
	void gatewaySecretGoesOnNoSecretIsRefused() throws Exception {
		passes(gateway("/gateway/secret"));
		// With no secret header at all, the request is expected to fail the gateway check with
		// ILLEGAL_REQUEST, code 4001.
		refused(get("/gateway/none"), StateEnum.ILLEGAL_REQUEST);
	}

	@Test
	void wrongSecretIsRefusedInnerSecretGoesOn() throws Exception {
		// The inner secret sent under the gateway header is refused, while the same value under
		// the inner header passes, so each secret counts only under its own header.
		refused(get("/gateway/wrong").header("X-Authorization-gateway", "inner-secret"), StateEnum.ILLEGAL_REQUEST);
		passes(get("/gateway/inner").header("X-Authorization-inner", "inner-secret"));
	}

	@Test
	void ignoredUrlGoesOnWithoutSecret() throws Exception {
		// The path matches the ignore-urls pattern ^/public/, so no secret is sent.
		passes(get("/public/ignored"));
	}

	@Test
	void clientHeaderCountsOnlyWithProvenSecret() throws Exception {
		passes(get("/public/client").header("X-Authorization-client", "1.2.3.4"));
		assertEquals("127.0.0.1", RequestLocal.getCurrent().getIp());
		passes(gateway("/gateway/client").header("X-Authorization-client", "1.2.3.4"));
		assertEquals("1.2.3.4", RequestLocal.getCurrent().getIp());
	}

	// ClientWhiteIpFilter
	@Test
	void insideWhiteListGoesOnOutsideIsRefused() throws Exception {
		passes(gateway("/white/inside").with(r -> { r.setRemoteAddr("127.0.0.5"); return r; }));
		refused(gateway("/white/outside").with(r -> { r.setRemoteAddr("192.168.7.7"); return r; }),
				StateEnum.ILLEGAL_REQUEST);
	}

	@Test
	void whiteEntryRemovedAtRuntimeNoLongerAdmits() throws Exception {
		environment.getPropertySources().addFirst(new MapPropertySource("refreshed", Map.of("ip.white[0]", "192.168.0.0,255.255.0.0")));
		try {
			refused(gateway("/white/removed").with(r -> { r.setRemoteAddr("127.0.0.77"); return r; }), StateEnum.ILLEGAL_REQUEST);
		} finally {
			// Removing the source in finally restores ip.white[0] for other tests that share this
			// cached context, even when the assertion fails.
			environment.getPropertySources().remove("refreshed");
		}
	}

	// IpConfig
	@Test
	void blackAndWhiteAnswerFromTheirLists() {
		assertTrue(ipConfig.isBlack("10.3.3.3"));
		assertFalse(ipConfig.isBlack("127.0.0.3"));
		assertTrue(ipConfig.isWhite("127.0.0.9"));
		// Passes the malformed entry, and an IPv6 address is in no segment.
		assertFalse(ipConfig.isWhite("0:0:0:0:0:0:0:1"));
	}

	// DbMessageSource
	@Test
	void resolverFirstThenBundle() {
		// The resolver stores greeting only under the hyphen form zh-CN, yet
		// Locale.SIMPLIFIED_CHINESE finds it. bundle.only is unknown to the resolver and must come
		// from the bundle.
		assertEquals("你好", messageSource.getMessage("greeting", null, Locale.SIMPLIFIED_CHINESE));
		assertEquals("Only in the bundle", messageSource.getMessage("bundle.only", null, Locale.SIMPLIFIED_CHINESE));
	}

	@Test
	void underscoreAndPlainLocaleForms() {
		// Locale.CHINA is zh_CN and matches the underscore entry; Locale.ENGLISH is en and matches
		// the plain entry.
		assertEquals("再见", messageSource.getMessage("farewell", null, Locale.CHINA));
		assertEquals("bye", messageSource.getMessage("farewell", null, Locale.ENGLISH));
	}

	/** The application's resolver, which DbMessageSource finds as a bean. */
	@TestConfiguration
	static class Resolver {
		/**
		 * A code with no entry makes Map.get return null, and the resolver passes that null on
		 * unchanged.
		 */
		private static final Map<String, List<LocaleMessage>> MESSAGES = Map.of(
				"greeting", List.of(new LocaleMessage("zh-CN", "你好")),
				"farewell", List.of(new LocaleMessage("zh_CN", "再见"), new LocaleMessage("en", "bye")));

		@Bean
		IMessageResolver messageResolver() {
			return new IMessageResolver() {
				@Override
				public List<LocaleMessage> getMessages(String code) {
					return MESSAGES.get(code);
				}

				@Override
				public LocaleMessage getMessages(String language, String code) {
					// Returns null for every code, so any message this resolver supplies can come
					// only from the per-code list.
					return null;
				}
			};
		}
	}
}
