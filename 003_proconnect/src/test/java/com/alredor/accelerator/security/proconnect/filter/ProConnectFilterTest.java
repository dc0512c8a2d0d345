/*
 * Checks how ProConnectFilter treats the identity provider of a finished OIDC login and the result
 * of the user loader. Every case goes through login, which builds the ID token from the given
 * claims and sets the allowed-idp-ids property only when a list is passed. It then runs the filter
 * with a chain that stores an OAuth2 authentication in the SecurityContextHolder, as a completed
 * login would. The holder is thread-local and is cleared after each test, so no authentication
 * carries over to the next one.
 */
package com.alredor.accelerator.security.proconnect.filter;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import com.alredor.accelerator.security.proconnect.exception.AccSecurityProConnectException;
import com.alredor.accelerator.security.proconnect.login.ProConnectUserLoader;

import java.time.Instant;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.env.MockEnvironment;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.oauth2.client.authentication.OAuth2AuthenticationToken;
import org.springframework.security.oauth2.core.oidc.OidcIdToken;
import org.springframework.security.oauth2.core.oidc.user.DefaultOidcUser;
import org.springframework.security.web.context.SecurityContextRepository;

class ProConnectFilterTest {

    /**
     * Records what the filter saves. JUnit creates a new test instance for each method, so verify
     * only sees the calls of the current test.
     */
    private final SecurityContextRepository repository = mock(SecurityContextRepository.class);

    @AfterEach
    void clearContext() {
        SecurityContextHolder.clearContext();
    }

    private void login(String allowedIdpIds, Map<String, Object> claims, ProConnectUserLoader loader) throws Exception {
        var environment = new MockEnvironment();
        if (allowedIdpIds != null) {
            environment.setProperty("accelerator.security.proconnect.allowed-idp-ids", allowedIdpIds);
        }
        // Valid for 60 seconds from now, so expiry plays no part in any refusal below.
        var idToken = new OidcIdToken("id", Instant.now(), Instant.now().plusSeconds(60), claims);
        var user = new DefaultOidcUser(AuthorityUtils.createAuthorityList("OIDC_USER"), idToken);
        var filter = new ProConnectFilter(environment, null, repository, loader);
        filter.doFilter(new MockHttpServletRequest(), new MockHttpServletResponse(), (request, response) ->
                SecurityContextHolder.getContext().setAuthentication(new OAuth2AuthenticationToken(user, user.getAuthorities(), "proconnect")));
    }

    @Test
    void idpOutsideAllowedListIsRefusedAndContextEmptied() {
        // The list carries spaces and an empty entry between its commas, and the token's idp_id
        // "c" matches no entry of it.
        assertThatThrownBy(() -> login(" a, ,b ", Map.of("sub", "jean", "idp_id", "c"), (t, u) -> u))
                .isInstanceOf(AccSecurityProConnectException.class);
        assertThat(SecurityContextHolder.getContext().getAuthentication()).isNull();
        // On refusal the repository must be handed an empty context, so a session saved earlier no
        // longer holds the refused login.
        verify(repository).saveContext(argThat(c -> c.getAuthentication() == null), any(), any());

        // With a list set, a token lacking the idp_id claim is refused too.
        assertThatThrownBy(() -> login("a", Map.of("sub", "jean"), (t, u) -> u)).isInstanceOf(AccSecurityProConnectException.class);
    }

    @Test
    void anyIdpIsAcceptedWithoutListButUnknownUserIsRefused() throws Exception {
        // No property means no check: a token without idp_id passes, and the authorities stay
        // exactly those of the OIDC user.
        login(null, Map.of("sub", "jean"), (t, u) -> u);
        assertThat(SecurityContextHolder.getContext().getAuthentication().getAuthorities())
                .extracting("authority").containsExactly("OIDC_USER");

        // Provider b is allowed here, so the refusal comes only from the loader returning null.
        assertThatThrownBy(() -> login("b", Map.of("sub", "jean", "idp_id", "b"), (t, u) -> null))
                .isInstanceOf(UsernameNotFoundException.class);
    }
}
