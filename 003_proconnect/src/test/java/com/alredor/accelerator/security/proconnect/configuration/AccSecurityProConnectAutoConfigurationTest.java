/*
 * Starts the ProConnect auto-configuration inside a small web application and signs in against a
 * loopback OpenID provider. That same server is also configured as the HTTP proxy, so every
 * back-channel call reaches it carrying the issuer host. It refuses calls that lack the expected
 * proxy credential. MockMvc follows the redirect to the authorization endpoint, then calls the
 * callback with the state from that redirect. The server's id token echoes the nonce from that
 * redirect. Other tests cover the disabled case, an id token for another audience and SPA
 * responses.
 */
package com.alredor.accelerator.security.proconnect.configuration;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.springframework.security.test.web.servlet.setup.SecurityMockMvcConfigurers.springSecurity;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.alredor.accelerator.security.proconnect.filter.ProConnectFilter;
import com.alredor.accelerator.security.proconnect.listener.ProConnectPurgeExpiredSessionsListener;
import com.alredor.accelerator.security.proconnect.login.ProConnectAuthenticationToken;
import com.alredor.accelerator.security.proconnect.login.ProConnectUserLoader;
import com.alredor.accelerator.security.proconnect.logout.ProConnectLogoutSuccessHandler;
import com.alredor.accelerator.security.proconnect.persistence.ProConnectSecurityContextRepository;
import com.alredor.accelerator.security.proconnect.persistence.ProConnectSessionPersistenceService;
import com.alredor.accelerator.security.proconnect.service.ProConnectOidcUserService;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.context.annotation.ImportCandidates;
import org.springframework.boot.test.context.runner.WebApplicationContextRunner;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.oauth2.client.registration.ClientRegistrationRepository;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.context.HttpSessionSecurityContextRepository;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * The auto-configuration in an application, signing in against a local OpenID provider that is
 * reached through the configured proxy (the same loopback server, which checks the proxy login).
 */
class AccSecurityProConnectAutoConfigurationTest {

    /**
     * The host uses the reserved .invalid domain, so it can only be reached through the proxy; the
     * server reads it from the absolute request URI.
     */
    private static final String ISSUER = "http://proconnect.invalid";
    /**
     * Static and never cleared, so it is shared across tests; the assertions use anyMatch, so
     * entries left by earlier tests do not matter.
     */
    private static final List<String> CALLS = new ArrayList<>();
    private static HttpServer provider;
    private static RSAKey key;
    /**
     * Set by signIn from the authorization redirect and echoed into the next id token so the
     * client's nonce check passes.
     */
    private static String nonce;
    /**
     * Audience of the id token. One test changes it and resets it in finally, because the field is
     * static.
     */
    private static String idTokenAudience = "client";

    /**
     * Mock registered as the persistence bean, so tests can verify whether a session was saved.
     */
    private final ProConnectSessionPersistenceService persistence = mock(ProConnectSessionPersistenceService.class);

    @BeforeAll
    static void startProvider() throws Exception {
        // One RSA key signs every JWT for the whole class and is published on the jwks path under
        // the same key id.
        key = new RSAKeyGenerator(2048).keyID("k").generate();
        provider = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // One handler serves every path. Proxied requests arrive with absolute URIs, which is why
        // the handler can read the host.
        provider.createContext("/", AccSecurityProConnectAutoConfigurationTest::answer);
        provider.start();
    }

    @AfterAll
    static void stopProvider() {
        provider.stop(0);
    }

    private static void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        // Recorded before the proxy check, so refused calls are logged too.
        CALLS.add(exchange.getRequestURI().getHost() + path + " " + body);
        String type = "application/json";
        String answer;
        try {
            // Any call without the expected Proxy-Authorization value gets 407 and no body, so a
            // successful login proves the client sent proxy credentials.
            if (!"Basic dTpw".equals(exchange.getRequestHeaders().getFirst("Proxy-Authorization"))) {
                exchange.sendResponseHeaders(407, -1);
                return;
            } else if (path.equals("/.well-known/openid-configuration")) {
                // The discovery document carries only the issuer and jwks_uri; the other endpoints
                // come from the explicit properties.
                answer = "{\"issuer\":\"" + ISSUER + "\",\"jwks_uri\":\"" + ISSUER + "/jwks\"}";
            } else if (path.equals("/jwks")) {
                answer = new JWKSet(key.toPublicJWK()).toString();
            } else if (path.equals("/token")) {
                // Audience and nonce are read from the static fields at request time, so a test
                // can make the id token invalid.
                answer = "{\"access_token\":\"at\",\"token_type\":\"Bearer\",\"expires_in\":300,\"scope\":\"openid email\","
                        + "\"id_token\":\"" + sign(claims().audience(idTokenAudience).claim("nonce", nonce).build()) + "\"}";
            } else {
                // Any other path, here the userinfo call, gets a signed JWT instead of JSON,
                // carrying the email claim that the user loader reads.
                type = "application/jwt";
                answer = sign(claims().claim("email", "jean@x.fr").build());
            }
            exchange.getResponseHeaders().set("Content-Type", type);
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
        } catch (Exception e) {
            // Any failure while building the answer, such as signing, returns 500.
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    private static JWTClaimsSet.Builder claims() {
        // Common claims: issuer, subject, an idp_id that matches the allowed list, and a
        // 300-second lifetime.
        return new JWTClaimsSet.Builder().issuer(ISSUER).subject("jean").audience("client").claim("idp_id", "idp-a")
                .issueTime(new java.util.Date()).expirationTime(java.util.Date.from(Instant.now().plusSeconds(300)));
    }

    private static String sign(JWTClaimsSet claims) throws Exception {
        SignedJWT jwt = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.RS256).keyID("k").build(), claims);
        jwt.sign(new RSASSASigner(key));
        return jwt.serialize();
    }

    /**
     * A minimal application in which every request needs authentication, and the library's
     * configurer adds the login setup to that chain.
     */
    @Configuration
    static class Application {

        @Bean
        SecurityFilterChain securityFilterChain(HttpSecurity http, ProConnectConfigurer configurer) throws Exception {
            http.authorizeHttpRequests(a -> a.anyRequest().authenticated());
            return configurer.configure(http).build();
        }

        @Bean
        ProConnectUserLoader userLoader() {
            // Builds the application user from the userinfo email with one authority, which the
            // login test reads back from the token.
            return (token, oidcUser) -> new User(oidcUser.getEmail(), "", AuthorityUtils.createAuthorityList("ROLE_AGENT"));
        }
    }

    private WebApplicationContextRunner runner() {
        // Enables the module, points every endpoint at the issuer host and sends traffic through
        // the loopback server as a proxy with login and password. The idp hint and the allowed
        // list both name the idp_id used in the claims. Session persistence is on, so the
        // repository and the save call are exercised.
        return new WebApplicationContextRunner()
                .withConfiguration(AutoConfigurations.of(AccSecurityProConnectAutoConfiguration.class))
                .withUserConfiguration(Application.class)
                .withBean(ProConnectSessionPersistenceService.class, () -> persistence)
                .withPropertyValues("accelerator.security.proconnect.enabled=true",
                        "accelerator.security.proconnect.client-id=client",
                        "accelerator.security.proconnect.client-secret=secret",
                        "accelerator.security.proconnect.issuer-uri=" + ISSUER,
                        "accelerator.security.proconnect.authorization-uri=" + ISSUER + "/authorize",
                        "accelerator.security.proconnect.token-uri=" + ISSUER + "/token",
                        "accelerator.security.proconnect.jwk-set-uri=" + ISSUER + "/jwks",
                        "accelerator.security.proconnect.userinfo-uri=" + ISSUER + "/userinfo",
                        "accelerator.security.proconnect.end-session-uri=" + ISSUER + "/logout",
                        "accelerator.security.proconnect.idp-hint=idp-a",
                        "accelerator.security.proconnect.allowed-idp-ids=idp-a",
                        "accelerator.security.proconnect.session-persistence-enabled=true",
                        "accelerator.security.proconnect.proxy-host=localhost",
                        "accelerator.security.proconnect.proxy-port=" + provider.getAddress().getPort(),
                        "accelerator.security.proconnect.proxy-login=u",
                        "accelerator.security.proconnect.proxy-password=p");
    }

    private static MockMvc mockMvc(WebApplicationContext context) {
        return MockMvcBuilders.webAppContextSetup(context).apply(springSecurity()).build();
    }

    @Test
    void registeredAutoConfigurationGivesNoBeanWhenDisabled() {
        // Checks that the class is listed in Spring Boot's auto-configuration import candidates.
        assertThat(ImportCandidates.load(AutoConfiguration.class, getClass().getClassLoader()))
                .contains(AccSecurityProConnectAutoConfiguration.class.getName());
        // With the module disabled, the application cannot find a ProConnectConfigurer bean, and
        // startup fails with an error naming that type.
        runner().withPropertyValues("accelerator.security.proconnect.enabled=false")
                .withUserConfiguration(Application.class).run(context -> assertThat(context).getFailure()
                        .hasMessageContaining(ProConnectConfigurer.class.getName()));
        // With no properties at all, the auto-configuration starts and creates none of the
        // module's beans, so disabled is the default.
        new WebApplicationContextRunner().withConfiguration(AutoConfigurations.of(AccSecurityProConnectAutoConfiguration.class))
                .run(context -> assertThat(context).hasNotFailed().doesNotHaveBean(ProConnectFilter.class)
                        .doesNotHaveBean(ClientRegistrationRepository.class).doesNotHaveBean(ProConnectOidcUserService.class));
    }

    /** Opens a page, follows the authorization request and comes back on the callback. */
    private static MvcResult signIn(MockMvc mvc, MockHttpSession session) throws Exception {
        // An anonymous page request is redirected to the registration's authorization entry point.
        assertThat(mvc.perform(get("/page").session(session)).andReturn().getResponse().getRedirectedUrl())
                .isEqualTo("http://localhost/oauth2/authorization/proconnect");
        String authorize = mvc.perform(get("/oauth2/authorization/proconnect").session(session)).andReturn()
                .getResponse().getRedirectedUrl();
        var parameters = UriComponentsBuilder.fromUriString(authorize).build().getQueryParams();
        assertThat(authorize).startsWith(ISSUER + "/authorize?");
        assertThat(parameters.getFirst("idp_hint")).isEqualTo("idp-a");
        // The nonce is kept so the token endpoint can echo it back in the id token.
        nonce = parameters.getFirst("nonce");

        // The state is decoded because getQueryParams on a non-encoding build returns the raw
        // encoded query values, while param() expects the plain value.
        return mvc.perform(get("/login/oauth2/code/proconnect").session(session)
                .param("code", "c").param("state", java.net.URLDecoder.decode(parameters.getFirst("state"), StandardCharsets.UTF_8)))
                .andReturn();
    }

    @Test
    void loginThroughProxyLoadsApplicationUserAndPersistsSession() throws Exception {
        runner().run(context -> {
            // With persistence enabled, the securityContextRepository bean is the library's
            // repository, and the logout handler and the expired-session purge listener are
            // present.
            assertThat(context).hasSingleBean(ProConnectLogoutSuccessHandler.class)
                    .hasSingleBean(ProConnectPurgeExpiredSessionsListener.class)
                    .getBean("securityContextRepository").isInstanceOf(ProConnectSecurityContextRepository.class);
            MockHttpSession session = new MockHttpSession();
            var callback = signIn(mockMvc(context), session);

            // After login the user is sent back to the saved page; Spring Security's request cache
            // adds the continue parameter.
            assertThat(callback.getResponse().getRedirectedUrl()).isEqualTo("http://localhost/page?continue");
            // The token call carries the client secret in the form body, and userinfo is called
            // too; both go through the proxy with the issuer host.
            assertThat(CALLS).anyMatch(c -> c.startsWith("proconnect.invalid/token ") && c.contains("client_secret=secret"))
                    .anyMatch(c -> c.startsWith("proconnect.invalid/userinfo"));
            // The authentication stored in the session is the library's token, which wraps the
            // user built by the loader.
            var context2 = (SecurityContext) session.getAttribute(HttpSessionSecurityContextRepository.SPRING_SECURITY_CONTEXT_KEY);
            var token = (ProConnectAuthenticationToken) context2.getAuthentication();
            assertThat(token.<User>getUser().getUsername()).isEqualTo("jean@x.fr");
            assertThat(token.getAuthorities()).extracting("authority").containsExactly("ROLE_AGENT");
            // Persistence receives the session id and the same token instance.
            verify(persistence).save(eq(session.getId()), eq(token), any());
        });
    }

    @Test
    void idTokenIssuedForAnotherClientIsRefused() {
        // An id token for another audience must fail validation.
        idTokenAudience = "other-client";
        try {
            runner().run(context -> {
                MockHttpSession session = new MockHttpSession();
                // The failure redirects to the default login error page, leaves no context in the
                // session and persists nothing.
                assertThat(signIn(mockMvc(context), session).getResponse().getRedirectedUrl()).isEqualTo("/login?error");
                assertThat(session.getAttribute(HttpSessionSecurityContextRepository.SPRING_SECURITY_CONTEXT_KEY)).isNull();
                verify(persistence, never()).save(any(), any(), any());
            });
        } finally {
            idTokenAudience = "client";
        }
    }

    @Test
    void spaModeAnswers401AndRedirectsWith200() {
        // In SPA mode an unauthenticated page gets 401 instead of a redirect. The authorization
        // entry point answers 200 with the provider URL in the Location header for the front end
        // to follow.
        runner().withPropertyValues("accelerator.security.proconnect.mode-spa=true").run(context -> {
            MockMvc mvc = mockMvc(context);
            assertThat(mvc.perform(get("/page")).andReturn().getResponse().getStatus()).isEqualTo(401);
            var response = mvc.perform(get("/oauth2/authorization/proconnect")).andReturn().getResponse();
            assertThat(response.getStatus()).isEqualTo(200);
            assertThat(response.getHeader("Location")).startsWith(ISSUER + "/authorize?");
        });
    }
}
