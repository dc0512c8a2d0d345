/*
 * Applies a ProConnect OpenID Connect login to a Spring Security HttpSecurity, taking URIs and
 * switches from the Environment. configure is the entry point: it turns on SPA mode when that
 * property is true, swaps in the optional security context repository, inserts the
 * ProConnectFilter ahead of the OAuth2 login filter, then sets up login and logout. The token
 * request and every ID-token key lookup go through the one request factory given to the
 * constructor. The other collaborators arrive by field injection, so configure must run only after
 * the bean is fully wired.
 */
package com.alredor.accelerator.security.proconnect.configuration;

import static com.alredor.accelerator.security.proconnect.configuration.AccSecurityProConnectParameters.*;

import com.alredor.accelerator.security.proconnect.filter.ProConnectFilter;
import com.alredor.accelerator.security.proconnect.login.ProConnectUserLoader;
import com.alredor.accelerator.security.proconnect.logout.ProConnectLogoutSuccessHandler;
import com.alredor.accelerator.security.proconnect.persistence.ProConnectSecurityContextRepository;
import com.alredor.accelerator.security.proconnect.service.ProConnectOidcUserService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpStatus;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.security.config.ObjectPostProcessor;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configurers.LogoutConfigurer;
import org.springframework.security.config.annotation.web.configurers.oauth2.client.OAuth2LoginConfigurer;
import org.springframework.security.oauth2.client.endpoint.RestClientAuthorizationCodeTokenResponseClient;
import org.springframework.security.oauth2.client.http.OAuth2ErrorResponseErrorHandler;
import org.springframework.security.oauth2.client.oidc.authentication.OidcAuthorizationCodeAuthenticationProvider;
import org.springframework.security.oauth2.client.oidc.authentication.OidcIdTokenValidator;
import org.springframework.security.oauth2.client.registration.ClientRegistrationRepository;
import org.springframework.security.oauth2.client.web.DefaultOAuth2AuthorizationRequestResolver;
import org.springframework.security.oauth2.client.web.OAuth2LoginAuthenticationFilter;
import org.springframework.security.oauth2.core.DelegatingOAuth2TokenValidator;
import org.springframework.security.oauth2.core.http.converter.OAuth2AccessTokenResponseHttpMessageConverter;
import org.springframework.security.oauth2.jwt.JwtValidators;
import org.springframework.security.oauth2.jwt.NimbusJwtDecoder;
import org.springframework.security.web.DefaultRedirectStrategy;
import org.springframework.security.web.authentication.HttpStatusEntryPoint;
import org.springframework.web.client.RestClient;
import org.springframework.web.client.RestTemplate;

public class ProConnectConfigurer {

    @Autowired
    protected Environment environment;

    @Autowired
    protected ProConnectOidcUserService oidcUserService;

    @Autowired
    protected ProConnectLogoutSuccessHandler logoutSuccessHandler;

    @Autowired
    protected ProConnectUserLoader userLoader;

    /**
     * Optional; when absent, configure keeps HttpSecurity's default security context repository.
     */
    @Autowired(required = false)
    protected ProConnectSecurityContextRepository securityContextRepository;

    /**
     * Optional; read only when an idp_hint property is set, to build the custom authorization
     * request resolver.
     */
    @Autowired(required = false)
    protected ClientRegistrationRepository clientRegistrationRepository;

    @Autowired
    protected ProConnectFilter proConnectFilter;

    /**
     * Shared by the token-endpoint RestClient and by every RestTemplate the ID-token decoder
     * factory creates, so settings on it apply to both.
     */
    protected ClientHttpRequestFactory requestFactory;

    public ProConnectConfigurer(ClientHttpRequestFactory requestFactory) {
        this.requestFactory = requestFactory;
    }

    public OAuth2LoginConfigurer<HttpSecurity> configureLogin(OAuth2LoginConfigurer<HttpSecurity> loginConfigurer) {
        var loginUrl = environment.getProperty(LOGIN_URI);
        var idp = environment.getProperty(IDP_HINT);
        // A missing or blank hint keeps Spring's default resolver. Otherwise every authorization
        // request carries idp_hint, and the resolver uses the same login URI that is set as the
        // authorization endpoint base URI below, so the two match.
        if (idp != null && !idp.isBlank()) {
            var resolver = new DefaultOAuth2AuthorizationRequestResolver(clientRegistrationRepository, loginUrl);
            resolver.setAuthorizationRequestCustomizer(c -> c.additionalParameters(m -> m.put("idp_hint", idp)));
            loginConfigurer.authorizationEndpoint(a -> a.authorizationRequestResolver(resolver));
        }
        // Defaults to false. It is passed as alwaysUse to defaultSuccessUrl: true always lands on
        // the default post-login URI, and false returns to the saved request when there is one.
        var modeSpa = environment.getProperty(MODE_SPA, Boolean.class, false);

        // Permet de configurer un RestOperations spécifique pour l'access token.
        var restClient = RestClient.builder()
                .messageConverters((messageConverters) -> {
                    // With the default converters dropped, only form encoding for the token
                    // request body and the OAuth2 token-response reader for the reply remain.
                    messageConverters.clear();
                    messageConverters.add(new FormHttpMessageConverter());
                    messageConverters.add(new OAuth2AccessTokenResponseHttpMessageConverter());
                })
                .requestFactory(requestFactory)
                .defaultStatusHandler(new OAuth2ErrorResponseErrorHandler())
                .build();
        // Its HTTP calls go through the RestClient above, so they use its error handler, which
        // turns OAuth2 error responses into exceptions.
        var accessTokenResponseClient = new RestClientAuthorizationCodeTokenResponseClient();
        accessTokenResponseClient.setRestClient(restClient);

        return loginConfigurer
                .loginProcessingUrl(environment.getProperty(REDIRECT_URI))
                .authorizationEndpoint(a -> a.baseUri(loginUrl))
                .defaultSuccessUrl(environment.getProperty(POST_LOGIN_DEFAULT_REDIRECT_URI), modeSpa)
                .userInfoEndpoint(u -> u.oidcUserService(oidcUserService))
                .tokenEndpoint(t -> t.accessTokenResponseClient(accessTokenResponseClient))
                // Utilisation de postProcess pour l'invocation de setJwtDecoderFactory.
                .withObjectPostProcessor(new ObjectPostProcessor<OidcAuthorizationCodeAuthenticationProvider>() {

                    // Runs when Spring builds the OIDC authentication provider, so the decoder
                    // factory is replaced before any login is processed.
                    @Override
                    public <O extends OidcAuthorizationCodeAuthenticationProvider> O postProcess(O provider) {
                        // Every decoder it builds uses issuer-uri and a new RestTemplate on
                        // requestFactory, and checks the ID token against the client registration
                        // c (issuer, audience, authorized party), as Spring's default decoder does.
                        provider.setJwtDecoderFactory(c -> {
                            // Créé un RestTemplate pour la factory de JwtDecoder.
                            RestTemplate restTemplate = new RestTemplate();
                            restTemplate.setRequestFactory(requestFactory);
                            restTemplate.setErrorHandler(new OAuth2ErrorResponseErrorHandler());

                            var decoder = NimbusJwtDecoder.withIssuerLocation(environment.getProperty(ISSUER_URI))
                                    .restOperations(restTemplate).build();
                            // A token is rejected if either validator reports an error: Spring's
                            // defaults, which include the timestamp check, or the OIDC ID-token
                            // checks.
                            decoder.setJwtValidator(new DelegatingOAuth2TokenValidator<>(JwtValidators.createDefault(), new OidcIdTokenValidator(c)));
                            return decoder;
                        });
                        return provider;
                    }
                });
    }

    /**
     * Logout at the configured URI invalidates the session, clears the authentication and deletes
     * the session cookie before handing over to the logout handler, whose redirect strategy SPA
     * mode may have replaced.
     */
    public LogoutConfigurer<HttpSecurity> configureLogout(LogoutConfigurer<HttpSecurity> logoutConfigurer) {
        return logoutConfigurer.logoutUrl(environment.getProperty(LOGOUT_URI))
                .deleteCookies("JSESSIONID")
                .invalidateHttpSession(true)
                .clearAuthentication(true)
                .logoutSuccessHandler(logoutSuccessHandler);
    }

    public HttpSecurity configureFilter(HttpSecurity httpSecurity) {
        // Placed before the login filter so that it wraps it: the filter runs the rest of the
        // chain first, then replaces a fresh OAuth2 authentication with the application user's
        // token.
        return httpSecurity.addFilterBefore(proConnectFilter, OAuth2LoginAuthenticationFilter.class);
    }

    /**
     * Redirects become a 200 response with the target in the Location header, so browser code can
     * follow them itself. This applies to the authorization request and, through the shared
     * handler bean, to logout.
     */
    public HttpSecurity configureSpaMode(HttpSecurity httpSecurity) throws Exception {
        var redirectStrategy = new DefaultRedirectStrategy();
        redirectStrategy.setStatusCode(HttpStatus.OK);
        httpSecurity.oauth2Login(l -> l.authorizationEndpoint(a -> a.authorizationRedirectStrategy(redirectStrategy)));
        logoutSuccessHandler.setRedirectStrategy(redirectStrategy);
        // Unauthenticated requests get a bare 401 instead of a redirect to the login page.
        var status = new HttpStatusEntryPoint(HttpStatus.UNAUTHORIZED);
        httpSecurity.exceptionHandling(e -> e.authenticationEntryPoint(status));
        return httpSecurity;
    }

    /**
     * la conf de la sécurité.
     * @param httpSecurity la conf
     * @throws Exception erreur
     * @return la conf modifiée
     */
    public HttpSecurity configure(HttpSecurity httpSecurity) throws Exception {
        var modeSpa = environment.getProperty(MODE_SPA, Boolean.class, false);
        if (modeSpa) {
            // These settings go on the same oauth2Login configurer that configureLogin customizes
            // below, so the redirect strategy and the login settings combine.
            configureSpaMode(httpSecurity);
        }
        if (securityContextRepository != null) {
            httpSecurity.securityContext(sc -> sc.securityContextRepository(securityContextRepository));
        }
        return configureFilter(httpSecurity)
                .oauth2Login(this::configureLogin)
                .logout(this::configureLogout);
    }
}
