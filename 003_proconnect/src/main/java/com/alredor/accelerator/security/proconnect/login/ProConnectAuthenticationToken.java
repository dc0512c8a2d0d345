/*
 * Wraps the OAuth2 login token as the credentials and carries a separate serializable principal
 * with its own authorities. The authenticated flag is read from and written to the wrapped token,
 * so the two never disagree.
 */
package com.alredor.accelerator.security.proconnect.login;

import java.io.Serializable;
import java.util.Collection;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.oauth2.client.authentication.OAuth2AuthenticationToken;

/**
 * Token d'authentification pour ProConnect.
 */
public class ProConnectAuthenticationToken extends AbstractAuthenticationToken {

	protected final OAuth2AuthenticationToken originalToken;
	protected final Serializable principal;

	public ProConnectAuthenticationToken(final OAuth2AuthenticationToken originalToken, final Serializable principal, final Collection<? extends GrantedAuthority> authorities) {
		super(authorities);
		this.originalToken = originalToken;
		this.principal = principal;
	}

	@Override
	public OAuth2AuthenticationToken getCredentials() {
		return this.originalToken;
	}

	@Override
	public Object getPrincipal() {
		return this.principal;
	}

	@Override
	public boolean isAuthenticated() {
		// The result comes from the wrapped token, not from this object's own flag, which the
		// authorities constructor leaves false.
		return this.originalToken.isAuthenticated();
	}

	@Override
	public void setAuthenticated(final boolean isAuthenticated) {
		this.originalToken.setAuthenticated(isAuthenticated);
	}

	/**
	 * The cast is unchecked, so the caller chooses U; a wrong type fails with ClassCastException
	 * where the caller uses the result, not here.
	 */
	public <U> U getUser() {
		return (U) this.principal;
	}
}
