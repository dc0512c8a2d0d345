/*
 * Loads OIDC users through a RestTemplate that can also decode user-info responses sent as signed
 * JWTs. The constructor only stores the request factory and issuer. afterPropertiesSet builds the
 * client and installs it, so it must run before any user is loaded.
 */
package com.alredor.accelerator.security.proconnect.service;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.security.oauth2.client.http.OAuth2ErrorResponseErrorHandler;
import org.springframework.security.oauth2.client.oidc.userinfo.OidcUserService;
import org.springframework.security.oauth2.client.userinfo.DefaultOAuth2UserService;
import org.springframework.web.client.RestTemplate;

/**
 * {@link OidcUserService} with a custom {@link DefaultOAuth2UserService} handling a
 * {@link JwtEncodedOidcUserInfoMessageConverter}.
 *
 */
public class ProConnectOidcUserService extends OidcUserService implements InitializingBean {

	protected final ClientHttpRequestFactory requestFactory;
	protected final String issuer;

	public ProConnectOidcUserService(final ClientHttpRequestFactory requestFactory, final String issuer) {
		this.requestFactory = requestFactory;
		this.issuer = issuer;
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		// Add a message converter for JWT encoded user info
		final RestTemplate restTemplate = new RestTemplate();
		// The same template is handed to the converter, so this factory serves both user-info
		// calls and key lookups.
		restTemplate.setRequestFactory(requestFactory);
		// OAuth2 error responses become OAuth2AuthorizationException instead of the default HTTP
		// errors.
		restTemplate.setErrorHandler(new OAuth2ErrorResponseErrorHandler());
		// Added after the default converters, so it only handles application/jwt bodies the others
		// cannot read.
		restTemplate.getMessageConverters().add(new JwtEncodedOidcUserInfoMessageConverter(restTemplate, issuer));

		// Default behavior otherwise
		final DefaultOAuth2UserService oAuth2UserService = new DefaultOAuth2UserService();
		oAuth2UserService.setRestOperations(restTemplate);
		// OidcUserService sends its user-info requests through this delegate.
		setOauth2UserService(oAuth2UserService);
	}
}
