package com.alredor.accelerator.security.proconnect.filter;

import static com.alredor.accelerator.security.proconnect.configuration.AccSecurityProConnectParameters.ALLOWED_IDP_IDS;

import com.alredor.accelerator.security.proconnect.exception.AccSecurityProConnectException;
import com.alredor.accelerator.security.proconnect.login.ProConnectAuthenticationToken;
import com.alredor.accelerator.security.proconnect.login.ProConnectUserLoader;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.PropertyResolver;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.oauth2.client.authentication.OAuth2AuthenticationToken;
import org.springframework.security.oauth2.client.registration.ClientRegistrationRepository;
import org.springframework.security.oauth2.core.OAuth2AuthenticatedPrincipal;
import org.springframework.security.oauth2.core.oidc.user.DefaultOidcUser;
import org.springframework.security.oauth2.core.oidc.user.OidcUser;
import org.springframework.security.web.context.SecurityContextRepository;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Filtre permettant de charger l'utilisateur (votre propre utilisateur) dans le contexte de sécurité
 * une fois que l'utilisateur s'est authentifié via ProConnect.
 *
 */
public class ProConnectFilter extends OncePerRequestFilter {

    private static final Logger LOGGER = LoggerFactory.getLogger(ProConnectFilter.class);

    protected final ClientRegistrationRepository clientRegistrationRepository;
    protected final SecurityContextRepository securityContextRepository;
    protected final ProConnectUserLoader userLoader;
    protected final Set<String> allowedIdps;

    /**
     * @param propertyResolver la résolution des propriétés
     * @param userLoader le chargement de l'utilisateur pour le contexte de sécurité
     * @param securityContextRepository la persistance du contexte de sécurité
     * @param clientRegistrationRepository les infos d'enregistrement courant du client
     */
    public ProConnectFilter(PropertyResolver propertyResolver
        , ClientRegistrationRepository clientRegistrationRepository
        , SecurityContextRepository securityContextRepository
        , ProConnectUserLoader userLoader) {
        this.clientRegistrationRepository = clientRegistrationRepository;
        this.securityContextRepository = securityContextRepository;
        this.userLoader = userLoader;
        // Comma-separated. Entries are trimmed and blanks dropped, so " a, ,b " gives {a, b}. A
        // missing property, or one holding only blanks, gives an empty set, which turns the
        // provider check off.
        var idpIds = propertyResolver.getProperty(ALLOWED_IDP_IDS);
        if (idpIds != null) {
            allowedIdps = Arrays.stream(idpIds.split(","))
                .map(String::trim)
                .filter(s -> !s.isBlank())
                .collect(Collectors.toSet());
        } else {
            allowedIdps = Set.of();
        }
    }

    /**
     * Charge l'utilisateur applicatif dans le contexte de sécurité.
     *
     * {@inheritDoc}
     */
    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
        throws ServletException, IOException {
        // The rest of the chain runs first, so the OIDC authentication set during this request can
        // be replaced afterwards.
        filterChain.doFilter(request, response);

        var authentication = SecurityContextHolder.getContext().getAuthentication();
        // Only an authenticated OAuth2 token whose principal is a DefaultOidcUser is replaced.
        if (authentication instanceof OAuth2AuthenticationToken oauth2Token
            && oauth2Token.isAuthenticated() && authentication.getPrincipal() instanceof DefaultOidcUser user) {
            LOGGER.debug("Authentification réussite par Pro Connect avec l'utilisateur {} ", user);
            // The context is emptied and saved before the checks. If checkIdp or the loader
            // throws, the OIDC authentication is no longer kept in the context or the repository.
            changeSecurityContext(request, response, null);
            // Ajoute ici une vérification spécifique au fournisseur d'identité ayant fourni l'utilisateur.
            checkIdp(user);
            var appUser = userLoader.loadUser(oauth2Token, user);
            LOGGER.debug("Chargement de l'utilisateur applicatif {}", appUser);
            // A null from the loader fails with UsernameNotFoundException, and the context stays
            // empty.
            if (appUser == null) {
                throw new UsernameNotFoundException(String.format("L'utilisateur %s n'existe pas", user.getName()));
            }
            // Authorities come from the application user, not from the OIDC token. A user that is
            // neither UserDetails nor OAuth2AuthenticatedPrincipal gets none.
            Collection<? extends GrantedAuthority> authorities = Set.of();
            if (appUser instanceof UserDetails userDetails) {
                authorities = userDetails.getAuthorities();
            } else if (appUser instanceof OAuth2AuthenticatedPrincipal principal) {
                authorities = principal.getAuthorities();
            }
            var pcAuthToken = new ProConnectAuthenticationToken(oauth2Token, appUser, authorities);
            LOGGER.debug("Authentification réussite avec l'utilisateur applicatif {}", pcAuthToken);
            changeSecurityContext(request, response, pcAuthToken);
        }
     }

     /**
      * Installs a new context, empty when authentication is null. When a repository is present it
      * is saved there too, so later requests see the same state.
      */
     protected void changeSecurityContext(HttpServletRequest request, HttpServletResponse response, Authentication authentication) {
        var context = SecurityContextHolder.createEmptyContext();
        if (authentication != null) {
            context.setAuthentication(authentication);
        }
        SecurityContextHolder.setContext(context);
        if (securityContextRepository != null) {
            securityContextRepository.saveContext(context, request, response);
        }
    }

    /**
     * @param user l'utilisateur qui doit se connecter
     * @throws AccSecurityProConnectException si le fournisseur d'identité ne fait pas partie des fournisseurs autorisés
     */
    protected void checkIdp(OidcUser user) {
        // An empty allow-list accepts any identity provider.
        if (allowedIdps.isEmpty()) {
            LOGGER.debug("Pas de contrôle sur le fournisseur d'identité");
            return;
        }
        var idpId = user.getClaimAsString("idp_id");
        LOGGER.debug("L'utilisateur a été authentifié par le fournisseur d'identité {}", idpId);
        LOGGER.debug("Les fournisseurs d'identité autorisés : {}", allowedIdps);
        // A user without an idp_id claim yields null, which the set never contains, so that user
        // is rejected.
        if (!allowedIdps.contains(idpId)) {
            throw new AccSecurityProConnectException(
                String.format("Le fournisseur d'identité %s ne fait pas partie des fournisseurs autorisés %s", idpId, allowedIdps));
        }
    }

}
