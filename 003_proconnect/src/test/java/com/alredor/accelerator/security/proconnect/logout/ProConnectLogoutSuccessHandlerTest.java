/*
 * Checks the redirect chosen by ProConnectLogoutSuccessHandler after a logout. The logout helper
 * registers a client whose provider metadata names an end_session_endpoint and sends a POST under
 * context path /app with requested session id s1. It wraps the user in a
 * ProConnectAuthenticationToken, checks that the stored session of s1 was deleted, and returns the
 * redirect URL. An OIDC user carries an ID token and leads to the provider's logout page; a plain
 * OAuth2 user has none and goes straight back to the application.
 */
package com.alredor.accelerator.security.proconnect.logout;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import com.alredor.accelerator.security.proconnect.login.ProConnectAuthenticationToken;
import com.alredor.accelerator.security.proconnect.persistence.ProConnectSessionPersistenceService;

import java.time.Instant;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.core.Authentication;
import org.springframework.security.oauth2.client.authentication.OAuth2AuthenticationToken;
import org.springframework.security.oauth2.client.registration.ClientRegistration;
import org.springframework.security.oauth2.client.registration.InMemoryClientRegistrationRepository;
import org.springframework.security.oauth2.core.AuthorizationGrantType;
import org.springframework.security.oauth2.core.oidc.OidcIdToken;
import org.springframework.security.oauth2.core.oidc.user.DefaultOidcUser;
import org.springframework.security.oauth2.core.user.DefaultOAuth2User;
import org.springframework.security.oauth2.core.user.OAuth2User;

class ProConnectLogoutSuccessHandlerTest {

    private final ProConnectSessionPersistenceService persistence = mock(ProConnectSessionPersistenceService.class);

    private String logout(OAuth2User user) throws Exception {
        var registration = ClientRegistration.withRegistrationId("proconnect").clientId("client")
                .authorizationGrantType(AuthorizationGrantType.AUTHORIZATION_CODE).redirectUri("{baseUrl}/callback")
                .authorizationUri("https://idp/auth").tokenUri("https://idp/token")
                .providerConfigurationMetadata(Map.of("end_session_endpoint", "https://idp/logout")).build();
        var handler = new ProConnectLogoutSuccessHandler(new InMemoryClientRegistrationRepository(registration), persistence);
        handler.setPostLogoutRedirectUri("{baseUrl}/bye");
        var request = new MockHttpServletRequest("POST", "/app/logout");
        request.setContextPath("/app");
        // No HTTP session is attached to the request; the deletion is expected under this
        // requested id.
        request.setRequestedSessionId("s1");
        var response = new MockHttpServletResponse();
        var oauth2Token = new OAuth2AuthenticationToken(user, List.of(), "proconnect");
        Authentication auth = new ProConnectAuthenticationToken(oauth2Token, "jean", List.of());
        handler.onLogoutSuccess(request, response, auth);
        verify(persistence).deleteBySessionId("s1");
        return response.getRedirectedUrl();
    }

    @Test
    void redirectsToEndSessionWithIdTokenHintAndState() throws Exception {
        var idToken = new OidcIdToken("id-token", Instant.now(), Instant.now().plusSeconds(60), Map.of("sub", "jean"));
        String url = logout(new DefaultOidcUser(List.of(), idToken));
        // The query holds the ID token value as id_token_hint and the expanded return address as
        // given, not percent-encoded. It ends with a state of 36 hex digits and hyphens, the
        // length of a UUID in its usual text form.
        assertThat(url).startsWith("https://idp/logout?id_token_hint=id-token&post_logout_redirect_uri=http://localhost/app/bye&state=")
                .matches(".*&state=[0-9a-f-]{36}");
    }

    @Test
    void withoutIdTokenRedirectsToExpandedPostLogoutUri() throws Exception {
        assertThat(logout(new DefaultOAuth2User(List.of(), Map.of("sub", "jean"), "sub"))).isEqualTo("http://localhost/app/bye");
    }
}
