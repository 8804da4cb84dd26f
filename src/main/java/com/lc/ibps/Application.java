/*
 * Boots a Spring Boot application that adds three servlet filters and a database-backed message
 * source to the context. Each filter bean is built with its no-argument constructor.
 */
package com.lc.ibps;

import com.lc.ibps.cloud.filter.ClientWhiteIpFilter;
import com.lc.ibps.cloud.filter.GatewayFilter;
import com.lc.ibps.cloud.filter.HostnameFilter;
import com.lc.ibps.cloud.hibernate.validation.DbMessageSource;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

/**
 * The web service: registers the filters, in their order, for every url, and the message source.
 *
 */
@SpringBootApplication
public class Application {

	public static void main(String[] args) {
		SpringApplication.run(Application.class, args);
	}

	@Bean
	public HostnameFilter hostnameFilter() {
		return new HostnameFilter();
	}

	@Bean
	public GatewayFilter gatewayFilter() {
		return new GatewayFilter();
	}

	@Bean
	public ClientWhiteIpFilter clientWhiteIpFilter() {
		return new ClientWhiteIpFilter();
	}

	@Bean
	public DbMessageSource messageSource() {
		DbMessageSource messageSource = new DbMessageSource();
		// Names the classpath bundle that serves as the fallback; the test expects bundle.only,
		// which the resolver lacks, to come from it.
		messageSource.setBasename("classpath:messages");
		return messageSource;
	}
}
