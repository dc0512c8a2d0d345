package com.alredor.accelerator.security.proconnect.configuration;

import org.springframework.boot.autoconfigure.ImportAutoConfiguration;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;

/**
 * Accelerator ProConnect connection auto configuration
 */
@Configuration
@EnableWebSecurity
@PropertySource({ "classpath:acc-security-proconnect.properties" })
@ImportAutoConfiguration(AccSecurityProConnectBeanAutoConfiguration.class)
public class AccSecurityProConnectAutoConfiguration {
}
