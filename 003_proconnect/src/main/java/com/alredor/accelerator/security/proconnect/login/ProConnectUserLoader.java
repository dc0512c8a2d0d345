package com.alredor.accelerator.security.proconnect.login;

import java.io.Serializable;

import org.springframework.security.oauth2.client.authentication.OAuth2AuthenticationToken;
import org.springframework.security.oauth2.core.oidc.user.DefaultOidcUser;

/**
 * Interface permettant de charger un utilisateur depuis un token & un id token ProConnect.
 *
 */
@FunctionalInterface
public interface ProConnectUserLoader {
	/**
	 * Charger un utilisateur depuis un token & un id token OIDC.
	 * @param authenticationToken Token d'authentification Spring.
	 * @param oidcUser Utilisateur OIDC
	 * @return l'utilisateur trouvé.
	 */
	Serializable loadUser(final OAuth2AuthenticationToken authenticationToken, final DefaultOidcUser oidcUser);

}
