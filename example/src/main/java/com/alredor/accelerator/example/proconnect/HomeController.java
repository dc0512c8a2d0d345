/*
 * Renders the root page as hand-built HTML from the ProConnect authentication and CSRF token that
 * Spring resolves as handler arguments. The page lists the user's name, email, idp_id claim and
 * authorities. A form then posts to the configured logout URI with the CSRF token as a hidden
 * field, which a POST logout needs while CSRF protection is on.
 */
package com.alredor.accelerator.example.proconnect;

import com.alredor.accelerator.security.proconnect.login.ProConnectAuthenticationToken;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.oauth2.core.oidc.user.OidcUser;
import org.springframework.security.web.csrf.CsrfToken;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.util.HtmlUtils;

/**
 * Page showing the application user of the ProConnect token, with a logout form.
 */
@RestController
public class HomeController {

    /**
     * Has no default, so the application fails to start when the property is missing.
     */
    @Value("${accelerator.security.proconnect.logout-uri}")
    private String logoutUri;

    @GetMapping(value = "/", produces = "text/html")
    public String home(ProConnectAuthenticationToken authentication, CsrfToken csrf) {
        // The default ProConnectUserLoader keeps the OIDC user as the application user
        OidcUser user = authentication.getUser();
        return "<html><body><h1>Signed in with ProConnect</h1><ul>"
                + item("Application user", user.getName())
                + item("Email", user.getEmail())
                + item("idp_id", user.getClaimAsString("idp_id"))
                + item("Authorities", authentication.getAuthorities().toString())
                + "</ul><form method=\"post\" action=\"" + HtmlUtils.htmlEscape(logoutUri) + "\">"
                + "<input type=\"hidden\" name=\"" + csrf.getParameterName() + "\" value=\"" + csrf.getToken() + "\">"
                + "<button type=\"submit\">Log out</button></form></body></html>";
    }

    private static String item(String label, String value) {
        // String.valueOf turns a missing claim into the text null, so an absent email or idp_id
        // shows as null instead of failing.
        return "<li>" + label + ": <b>" + HtmlUtils.htmlEscape(String.valueOf(value)) + "</b></li>";
    }
}
