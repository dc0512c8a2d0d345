/*
 * Starts a Spring Boot application with a single security filter chain. The chain first requires
 * authentication on every request, then passes the HttpSecurity through the ProConnectConfigurer
 * bean and builds the result.
 */
package com.alredor.accelerator.example.proconnect;

import com.alredor.accelerator.security.proconnect.configuration.ProConnectConfigurer;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.web.SecurityFilterChain;

/**
 * Example application signed in with ProConnect through the auto-configuration.
 */
@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @Bean
    public SecurityFilterChain securityFilterChain(HttpSecurity http, ProConnectConfigurer proConnectConfigurer) throws Exception {
        // This rule is set before configure is called, so the configurer receives a builder that
        // already demands authentication everywhere.
        http.authorizeHttpRequests(a -> a.anyRequest().authenticated());
        return proConnectConfigurer.configure(http).build();
    }
}
