/*
 * Builds the redirect target after a logout. It first deletes the persisted session for the id the
 * client sent. It then unwraps a ProConnect token so the OIDC parent can build the provider's
 * end-session URL with an id_token_hint, and appends a random state to that URL. Otherwise it
 * falls back to the configured post-logout URI, expanding a leading {baseUrl} from the current
 * request.
 */
package com.alredor.accelerator.security.proconnect.logout;

import com.alredor.accelerator.security.proconnect.login.ProConnectAuthenticationToken;
import com.alredor.accelerator.security.proconnect.persistence.ProConnectSessionPersistenceService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.oauth2.client.oidc.web.logout.OidcClientInitiatedLogoutSuccessHandler;
import org.springframework.security.oauth2.client.registration.ClientRegistrationRepository;
import org.springframework.security.web.util.UrlUtils;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Handler indiquant où rediriger l'utilisateur déconnecté.
 *
 */
public class ProConnectLogoutSuccessHandler extends OidcClientInitiatedLogoutSuccessHandler {

	private static final Logger LOGGER = LoggerFactory.getLogger(ProConnectLogoutSuccessHandler.class);

	protected final ProConnectSessionPersistenceService sessionPersistenceService;

	/**
	 * Kept here as well as in the parent so computeDefaultUrl can read it; it stays null until
	 * setPostLogoutRedirectUri is called.
	 */
	protected String postLogoutRedirectUri;

	public ProConnectLogoutSuccessHandler(final ClientRegistrationRepository clientRegistrationRepository, final ProConnectSessionPersistenceService sessionPersistenceService) {
		super(clientRegistrationRepository);
		this.sessionPersistenceService = sessionPersistenceService;
	}

	@Override
	protected String determineTargetUrl(final HttpServletRequest request, final HttpServletResponse response, Authentication auth) {
		LOGGER.debug("Déconnexion de l'utilisateur {}", auth);
		// A null persistence service is accepted. The deletion uses the requested session id,
		// which can differ from the current session's id.
		if (this.sessionPersistenceService != null && request.getRequestedSessionId() != null) {
			this.sessionPersistenceService.deleteBySessionId(request.getRequestedSessionId());
		}
		if (auth instanceof ProConnectAuthenticationToken pcAuth) {
			// The parent only builds an end-session URL for an OAuth2AuthenticationToken, so the
			// wrapped original token is passed instead of the wrapper.
			auth = pcAuth.getCredentials();
		}
		final String targetUrl = super.determineTargetUrl(request, response, auth);
		// Un paramètre state n'est ajouté que si l'id_token_hint est présent dans l'URL
		if (targetUrl != null && targetUrl.contains("id_token_hint")) {
			// A fresh random UUID is added on each logout; the '&' relies on the URL already
			// having a query, which holds since id_token_hint is in it.
			return targetUrl + "&state=" + UUID.randomUUID();
		}
		// Reached when the parent returned null or a URL without id_token_hint, so its result is
		// replaced by the local post-logout URI.
		return computeDefaultUrl(request);
	}

	@Override
	public void setPostLogoutRedirectUri(final String postLogoutRedirectUri) {
		this.postLogoutRedirectUri = postLogoutRedirectUri;
		super.setPostLogoutRedirectUri(postLogoutRedirectUri);
	}

	private String computeDefaultUrl(final HttpServletRequest request) {
		// Only a value starting with {baseUrl} is expanded; any other value, including null, is
		// returned unchanged.
		if (this.postLogoutRedirectUri != null && this.postLogoutRedirectUri.startsWith("{baseUrl}")) {
			final UriComponents uriComponents = UriComponentsBuilder.fromUriString(UrlUtils.buildFullRequestUrl(request))//
					.replacePath(request.getContextPath())//
					.replaceQuery(null)//
					.fragment(null)//
					.build();
			return UriComponentsBuilder.fromUriString(postLogoutRedirectUri) //
					.buildAndExpand(Map.of("baseUrl", uriComponents.toUriString())) //
					.toUriString();
		} else {
			return postLogoutRedirectUri;
		}
	}
}
