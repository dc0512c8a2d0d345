package com.alredor.accelerator.security.proconnect.configuration;

/**
 * Constants for Idp parameters.
 */
public final class AccSecurityProConnectParameters {
    /**
     * Holds key constants only and cannot be instantiated. Every key is PREFIX plus a suffix, and
     * PREFIX ends with a dot, so the suffixes must not start with one. The bean configuration
     * loads only when ENABLED equals "true". SESSION_PERSISTENCE_ENABLED defaults to false when
     * absent. CONNECT_TIMEOUT, READ_TIMEOUT and END_SESSION_URI must resolve, or startup fails. A
     * non-numeric PROXY_PORT fails as well. Proxy, proxy credential and scope keys are optional,
     * and a blank value counts as unset. The purge interval must be an integer whenever
     * persistence is enabled and a persistence service exists.
     */
    private AccSecurityProConnectParameters() {
    }

    /** Préfixe. */
    public static final String PREFIX = "accelerator.security.proconnect.";
    /** Si proconnect est activé. */
    public static final String ENABLED = PREFIX + "enabled";
    /** Id du "proconnect registration". */
    public static final String REGISTRATION_ID = PREFIX + "registration-id";
    /** client name. */
    public static final String CLIENT_NAME = PREFIX + "client-name";
    /** Client id. */
    public static final String CLIENT_ID = PREFIX + "client-id";
    /** client secret. */
    public static final String CLIENT_SECRET = PREFIX + "client-secret";
    /** client authentification method. */
    public static final String CLIENT_AUTH_METHOD = PREFIX + "client-authentication-method";
    /** Authorization grant type. */
    public static final String AUTH_GRANT_TYPE = PREFIX + "authorization-grant-type";
    /** client scope. */
    public static final String SCOPES = PREFIX + "scopes";
    /** Redirection uri. */
    public static final String REDIRECT_URI = PREFIX + "redirect-uri";
    /** Uri to start proConnect connection. */
    public static final String LOGIN_URI = PREFIX + "login-uri";
    /** Uri to redirect user after connection. */
    public static final String POST_LOGIN_DEFAULT_REDIRECT_URI = PREFIX + "post-login-default-redirect-uri";
    /** Nom de l'attribute du nom utilisateur. */
    public static final String USERNAME_ATTRIBUTE = PREFIX + "username-attribute";
    /** Issuer uri. */
    public static final String ISSUER_URI = PREFIX + "issuer-uri";
    /** Authorization uri. */
    public static final String AUTHORIZATION_URI = PREFIX + "authorization-uri";
    /** Token uri. */
    public static final String TOKEN_URI = PREFIX + "token-uri";
    /** JWK set uri. */
    public static final String JWK_SET_URI = PREFIX + "jwk-set-uri";
    /** User info uri. */
    public static final String USERINFO_URI = PREFIX + "userinfo-uri";
    /** Uri to end session. */
    public static final String END_SESSION_URI = PREFIX + "end-session-uri";
    /** Uri to logout. */
    public static final String LOGOUT_URI = PREFIX + "logout-uri";
    /** Uri to redirect user after logout. */
    public static final String POST_LOGOUT_REDIRECT_URI = PREFIX + "post-logout-redirect-uri";
    /** SPA mode. */
    public static final String MODE_SPA = PREFIX + "mode-spa";
    /** Session persistence purge interval. */
    public static final String SESSION_PERSISTENCE_PURGE_INTERVAL = PREFIX + "session-persistence-purge-interval";
    /** If session persistence is enabled. */
    public static final String SESSION_PERSISTENCE_ENABLED = PREFIX + "session-persistence-enabled";
    /** Session persistence interval. */
    public static final String SESSION_PERSISTENCE_INTERVAL = PREFIX + "session-persistence-interval";
    /** IDP hint. */
    public static final String IDP_HINT = PREFIX + "idp-hint";
    /** Allowed IDP ids. */
    public static final String ALLOWED_IDP_IDS = PREFIX + "allowed-idp-ids";
    /** Connect timeout. */
    public static final String CONNECT_TIMEOUT = PREFIX + "connect-timeout";
    /** Read timeout. */
    public static final String READ_TIMEOUT = PREFIX + "read-timeout";
    /** Proxy host. */
    public static final String PROXY_HOST = PREFIX + "proxy-host";
    /** Proxy port. */
    public static final String PROXY_PORT = PREFIX + "proxy-port";
    /** Proxy login. */
    public static final String PROXY_LOGIN = PREFIX + "proxy-login";
    /** Proxy password. */
    public static final String PROXY_PASSWORD = PREFIX + "proxy-password";
}
