/*
 * Builds the Spring beans that plug ProConnect OpenID Connect login into Spring Security, all
 * configured from properties under the accelerator prefix, and only when the enabled property
 * equals "true". A helper builds an HTTP request factory with timeouts, an optional proxy and
 * optional proxy basic authentication; it runs separately for the OIDC user service and for the
 * configurer, so each gets its own instance. Session persistence is used only when a
 * ProConnectSessionPersistenceService bean exists and the persistence flag is true. In that case
 * the security context repository, the logout handler and the purge listener all rely on that
 * service; otherwise the defaults apply.
 */
package com.alredor.accelerator.security.proconnect.configuration;

import static com.alredor.accelerator.security.proconnect.configuration.AccSecurityProConnectParameters.*;

import com.alredor.accelerator.security.proconnect.filter.ProConnectFilter;
import com.alredor.accelerator.security.proconnect.listener.ProConnectPurgeExpiredSessionsListener;
import com.alredor.accelerator.security.proconnect.login.ProConnectUserLoader;
import com.alredor.accelerator.security.proconnect.logout.ProConnectLogoutSuccessHandler;
import com.alredor.accelerator.security.proconnect.persistence.ProConnectSecurityContextRepository;
import com.alredor.accelerator.security.proconnect.persistence.ProConnectSessionPersistenceService;
import com.alredor.accelerator.security.proconnect.service.ProConnectOidcUserService;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.http.client.ClientHttpRequestFactoryBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.core.env.PropertyResolver;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.client.InterceptingClientHttpRequestFactory;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.oauth2.client.registration.ClientRegistration;
import org.springframework.security.oauth2.client.registration.ClientRegistrationRepository;
import org.springframework.security.oauth2.client.registration.InMemoryClientRegistrationRepository;
import org.springframework.security.oauth2.core.AuthorizationGrantType;
import org.springframework.security.oauth2.core.ClientAuthenticationMethod;
import org.springframework.security.web.context.DelegatingSecurityContextRepository;
import org.springframework.security.web.context.HttpSessionSecurityContextRepository;
import org.springframework.security.web.context.RequestAttributeSecurityContextRepository;
import org.springframework.security.web.context.SecurityContextRepository;
import org.springframework.security.web.session.HttpSessionEventPublisher;
import org.springframework.util.StringUtils;

/**
 * Acc Security : configuration of proconnect beans
 */
@Configuration
@EnableWebSecurity
@PropertySource({ "classpath:acc-security-proconnect.properties" })
@ConditionalOnProperty(name = ENABLED, havingValue = "true")
public class AccSecurityProConnectBeanAutoConfiguration {

    /**
     * Declares the http session event publisher.
     *
     * @return the HttpSessionEventPublisher Bean
     */
    @Bean
    public HttpSessionEventPublisher httpSessionEventPublisher() {
        // Republishes servlet session creation and destruction as Spring application events, so
        // Spring Security's session listeners see when sessions end.
        return new HttpSessionEventPublisher();
    }

    /**
     * the service to read oidc user.
     *
     * @param propertyResolver proPertyresolver
     * @return the bean
     */
    @Bean
    public ProConnectOidcUserService proConnectOidcUserService(final PropertyResolver propertyResolver) {
        // Each call builds a new request factory from the current properties; the issuer URI is
        // passed as read, which is null if it is unset.
        return new ProConnectOidcUserService(proConnectRequestFactory(propertyResolver), propertyResolver.getProperty(ISSUER_URI));
    }

    /**
     * Handler for processing the logout
     *
     * @param propertyResolver property resolver
     * @param clientRegistrationRepository     the repository used
     * @param sessionPersistenceService        the session persistence service
     * @return the logout success handler for proconnect
     */
    @Bean
    public ProConnectLogoutSuccessHandler proConnectLogoutSuccessHandler(
            final PropertyResolver propertyResolver,
            final ClientRegistrationRepository clientRegistrationRepository,
            final Optional<ProConnectSessionPersistenceService> sessionPersistenceService) {
        // The persistence service is passed only when the bean exists and the flag is true. For
        // example, if the bean is present but the flag is absent, isSessionPersistenceEnabled
        // returns false and the handler gets null. The isPresent check runs first, so orElseThrow
        // cannot throw here.
        final ProConnectLogoutSuccessHandler proConnectLogoutSuccessHandler = sessionPersistenceService.isPresent()
                && isSessionPersistenceEnabled(propertyResolver) ?
                new ProConnectLogoutSuccessHandler(
                    clientRegistrationRepository,
                    sessionPersistenceService.orElseThrow())
                : new ProConnectLogoutSuccessHandler(
                clientRegistrationRepository,
                null);
        // Set after construction; an absent property sets null.
        proConnectLogoutSuccessHandler.setPostLogoutRedirectUri(propertyResolver.getProperty(POST_LOGOUT_REDIRECT_URI));
        return proConnectLogoutSuccessHandler;
    }

    /**
     * the configurer to config proconnect access in a security filter chain.
     *
     * @param propertyResolver proPertyresolver
     * @return the bean
     */
    @Bean
    public ProConnectConfigurer proConnectConfigurer(final PropertyResolver propertyResolver) {
        // This factory is a separate instance from the user service's one, although both come from
        // the same properties.
        return new ProConnectConfigurer(proConnectRequestFactory(propertyResolver));
    }

    /**
     * The default loader (does nothing). On peut implements ProConnectUserLoader
     * si l'on veut charger les roles.
     *
     * @return the bean
     */
    @Bean
    @ConditionalOnMissingBean({ ProConnectUserLoader.class })
    public ProConnectUserLoader proConnectUserLoader() {
        // The default loader ignores the token and returns the user unchanged; any application
        // bean implementing ProConnectUserLoader replaces it.
        return (token, user) -> user;
    }

    /**
     * Declares the securityContextRepository, with session persistence when it is available and enabled.
     *
     * @param propertyResolver          the property resolver
     * @param sessionPersistenceService the session persistence service
     * @return the SecurityContextRepository bean
     */
    @Bean
    public SecurityContextRepository securityContextRepository(final PropertyResolver propertyResolver, final Optional<ProConnectSessionPersistenceService> sessionPersistenceService) {
        // Uses the same test as the logout handler, so stored contexts and logout cleanup rely on
        // the same persistence service.
        if (sessionPersistenceService.isPresent() && isSessionPersistenceEnabled(propertyResolver)) {
            // The interval is converted to Long; if it is unset, null is passed.
            return new ProConnectSecurityContextRepository(
                    sessionPersistenceService.orElseThrow(),
                    propertyResolver.getProperty(SESSION_PERSISTENCE_INTERVAL, Long.class));
        } else {
            // This is the standard pairing: the context is kept as a request attribute for the
            // current request and in the HTTP session for later ones, and loading tries them in
            // that order.
            return new DelegatingSecurityContextRepository(
                    new RequestAttributeSecurityContextRepository(),
                    new HttpSessionSecurityContextRepository());
        }
    }

    /**
     * Listener purging the expired persisted sessions.
     *
     * @param propertyResolver  the property resolver
     * @param sessionPersistenceService the session persistence service
     * @return the listener for purging expired sessions
     */
    @Bean
    @ConditionalOnBean(ProConnectSessionPersistenceService.class)
    @ConditionalOnProperty(name = SESSION_PERSISTENCE_ENABLED, havingValue = "true")
    public ProConnectPurgeExpiredSessionsListener purgeExpiredSessionsListener(
            final PropertyResolver propertyResolver,
            final ProConnectSessionPersistenceService sessionPersistenceService) {
        // The bean conditions repeat the persistence test, so this listener exists exactly when
        // the persisting repository does. The purge interval must be present and a decimal
        // integer; otherwise parseInt throws NumberFormatException and bean creation fails.
        return new ProConnectPurgeExpiredSessionsListener(sessionPersistenceService,
                Integer.parseInt(propertyResolver.getProperty(SESSION_PERSISTENCE_PURGE_INTERVAL)));
    }

    /**
     * The bean filter
     *
     * @param propertyResolver                 external properties
     * @param clientRegistrationRepository     the client registration repository
     * @param securityContextRepository        the security context
     * @param userLoader                       the user loader
     *
     * @return the filter
     */
    @Bean
    public ProConnectFilter proConnectFilter(
            final PropertyResolver propertyResolver,
            final ClientRegistrationRepository clientRegistrationRepository,
            final SecurityContextRepository securityContextRepository,
            final ProConnectUserLoader userLoader) {
        // The filter receives the whole property resolver and reads its own settings from it.
        return new ProConnectFilter(
                propertyResolver,
                clientRegistrationRepository,
                securityContextRepository,
                userLoader);
    }

    /**
     * @param propertyResolver the property resolver
     * @return le stockage du connecteur
     */
    @Bean
    @ConditionalOnMissingBean({ ClientRegistrationRepository.class })
    public ClientRegistrationRepository clientRegistrationRepository(final PropertyResolver propertyResolver) {
        // Backs off when the application defines its own repository. Calling
        // proConnectRegistration here goes through the proxied configuration class, so it returns
        // the same registration bean rather than a second copy.
        return new InMemoryClientRegistrationRepository(
                proConnectRegistration(propertyResolver));
    }

    /**
     * @param propertyResolver the property resolver
     * @return le connector pour proconnect
     */
    @Bean
    public ClientRegistration proConnectRegistration(final PropertyResolver propertyResolver) {
        return ClientRegistration
                .withRegistrationId(propertyResolver.getProperty(REGISTRATION_ID))
                .clientName(propertyResolver.getProperty(CLIENT_NAME))
                .clientId(propertyResolver.getProperty(CLIENT_ID))
                .clientSecret(propertyResolver.getProperty(CLIENT_SECRET))
                .clientAuthenticationMethod(
                    new ClientAuthenticationMethod(
                        propertyResolver.getProperty(CLIENT_AUTH_METHOD)))
                .authorizationGrantType(
                        new AuthorizationGrantType(
                            propertyResolver.getProperty(AUTH_GRANT_TYPE)))
                .scope(getScopes(propertyResolver))
                .redirectUri("{baseUrl}" + propertyResolver.getProperty(REDIRECT_URI))
                .userNameAttributeName(propertyResolver.getProperty(USERNAME_ATTRIBUTE))
                .issuerUri(propertyResolver.getProperty(ISSUER_URI))
                .authorizationUri(propertyResolver.getProperty(AUTHORIZATION_URI))
                .tokenUri(propertyResolver.getProperty(TOKEN_URI))
                .jwkSetUri(propertyResolver.getProperty(JWK_SET_URI))
                .userInfoUri(propertyResolver.getProperty(USERINFO_URI))
                .providerConfigurationMetadata(Map.of("end_session_endpoint", propertyResolver.getProperty(END_SESSION_URI)))
                .build();
    }

    /**
     * Builds the request factory used to call proconnect, with timeouts, optional proxy and
     * optional proxy basic authentication.
     *
     * @param propertyResolver the property resolver
     * @return the request factory
     */
    protected ClientHttpRequestFactory proConnectRequestFactory(final PropertyResolver propertyResolver) {
        // Host and port are kept as strings so that a missing or blank value simply turns the
        // proxy off instead of failing a conversion.
        final String proxyHost = propertyResolver.getProperty(PROXY_HOST);
        final String proxyPort = propertyResolver.getProperty(PROXY_PORT);
        // Unboxing into int throws NullPointerException if a timeout property is absent, so both
        // timeouts must resolve to a value.
        final int connectTimeout = propertyResolver.getProperty(CONNECT_TIMEOUT, Integer.class);
        final int readTimeout = propertyResolver.getProperty(READ_TIMEOUT, Integer.class);
        final String proxyLogin = propertyResolver.getProperty(PROXY_LOGIN);
        final String proxyPassword = propertyResolver.getProperty(PROXY_PASSWORD);

        // The JDK builder wraps java.net.http.HttpClient. The client customizer sets client-wide
        // options (proxy, connect timeout), and the second customizer sets the factory's read
        // timeout.
        ClientHttpRequestFactory requestFactory = ClientHttpRequestFactoryBuilder.jdk()
            .withHttpClientCustomizer(c -> {
                // The proxy is set only when both host and port contain non-whitespace text; a
                // non-numeric port makes Integer.valueOf throw NumberFormatException while the
                // client is built.
                if (StringUtils.hasText(proxyHost) && StringUtils.hasText(proxyPort)) {
                    c.proxy(ProxySelector.of(new InetSocketAddress(proxyHost, Integer.valueOf(proxyPort))));
                }
                // The value is in milliseconds; for example, 5000 gives a 5-second connect
                // timeout.
                c.connectTimeout(Duration.ofMillis(connectTimeout));
            })
            .withCustomizer(c -> {
                // Also in milliseconds; it applies to each request made through this factory.
                c.setReadTimeout(readTimeout);
            })
            .build();

        // Basic authentication is added only when both login and password are non-blank, and this
        // check is independent of the proxy host check above.
        if (StringUtils.hasText(proxyLogin) && StringUtils.hasText(proxyPassword)) {
            // The credentials are encoded once, as "login:password" in UTF-8 and then Base64. For
            // example, "user" and "pw" give "dXNlcjpwdw==".
            final String proxyAuthBasic = Base64.getEncoder().encodeToString(
                (proxyLogin + ":" + proxyPassword).getBytes(StandardCharsets.UTF_8));

            // Wrapping keeps the timeouts and proxy of the inner factory and adds the header step
            // in front of every request.
            requestFactory = new InterceptingClientHttpRequestFactory(requestFactory,
                List.of(new ClientHttpRequestInterceptor() {
                    @Override
                    public ClientHttpResponse intercept(final HttpRequest request,
                                                        final byte[] body,
                                                        final ClientHttpRequestExecution execution)
                        throws IOException {
                        // add appends the value, so a Proxy-Authorization value already set on the
                        // request is kept alongside this one.
                        request.getHeaders().add("Proxy-Authorization", "Basic " + proxyAuthBasic);
                        return execution.execute(request, body);
                    }
                }));
        }

        // Returns either the plain factory or the intercepting wrapper, depending on whether proxy
        // credentials were given.
        return requestFactory;
    }

    // Returns false when the property is absent; a value that cannot convert to Boolean makes the
    // lookup throw.
    protected boolean isSessionPersistenceEnabled(final PropertyResolver propertyResolver) {
        return propertyResolver.getProperty(SESSION_PERSISTENCE_ENABLED, Boolean.class, false);
    }

    /**
     * @param propertyResolver the property resolver
     * @return the scope list for a proconnect connexion
     */
    protected List<String> getScopes(final PropertyResolver propertyResolver) {
        // The string is split on commas, each part is trimmed, and empty parts are dropped. For
        // example, "openid, email,,uid " gives [openid, email, uid], and an absent or blank
        // property gives an empty list.
        final String scopesStr = propertyResolver.getProperty(SCOPES);
        if (scopesStr == null || scopesStr.isBlank()) {
            return List.of();
        }
        return Arrays.stream(scopesStr.split(","))
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .toList();
    }

}
