/*
 * Registers a Keycloak email sender with id "brevo". init builds one DefaultBrevoConfigResolver
 * over the server's config scope, and create passes that shared resolver to a new provider for
 * each session. getOperationalInfo reads each listed parameter through the same resolver and masks
 * the secret ones. init must run before create or getOperationalInfo, because the resolver stays
 * null until then.
 */
package com.alredor.accelerator.message.keycloakbrevo.provider;

import com.alredor.accelerator.message.brevo.configuration.DefaultBrevoConfigResolver;

import java.util.LinkedHashMap;
import java.util.Map;

import org.keycloak.Config;
import org.keycloak.email.EmailSenderProvider;
import org.keycloak.email.EmailSenderProviderFactory;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.KeycloakSessionFactory;
import org.keycloak.provider.ServerInfoAwareProviderFactory;

public class BrevoEmailSenderProviderFactory implements EmailSenderProviderFactory, ServerInfoAwareProviderFactory {

	/**
	 * Full property names are this prefix joined with one of the names below; init strips the
	 * prefix again when reading the scope.
	 */
	public static final String PREFIX_PARAM_ACC_BREVO = "accelerator.message.brevo.";
	public static final String URL = "url";
	public static final String API_KEY = "api-key";
	public static final String TIMEOUT = "timeout";
	public static final String FOLLOW_REDIRECTS = "follow-redirects";
	public static final String REQUEST_ENCODING = "request-encoding";
	public static final String RESPONSE_ENCODING = "response-encoding";
	public static final String PROXY_HOST = "proxy-host";
	public static final String PROXY_PORT = "proxy-port";
	public static final String PROXY_LOGIN = "proxy-login";
	public static final String PROXY_PASSWORD = "proxy-password";
	public static final String MODE = "mode";
	public static final String FROM = "from";
	/**
	 * A dotted name like this one is read from the scope under a hyphenated key, because of the
	 * dot-to-hyphen replacement in init.
	 */
	public static final String TEST_RECIPIENTS = "test.recipients";
	public static final String TEST_DIRECTORY = "test.directory";
	public static final String ALLOWED_EMAILS_REGEX = "allowed-emails-regex";
	public static final String EMAIL_SUBJECT_PREFIX = "email-subject-prefix";
	public static final String UNSUBSCRIBE_DISABLED = "unsubscribe-disabled";

	/**
	 * Shared by every provider this factory creates.
	 */
	protected DefaultBrevoConfigResolver configResolver;

	@Override
	public EmailSenderProvider create(KeycloakSession session) {
		return new BrevoEmailSenderProvider(configResolver, session);
	}

	@Override
	public void init(Config.Scope config) {
		// Maps a full property name to a scope key: "accelerator.message.brevo.test.recipients"
		// becomes "test.recipients" after the prefix is removed, then "test-recipients";
		// "accelerator.message.brevo.api-key" becomes "api-key".
		configResolver = new DefaultBrevoConfigResolver(
				propertyName -> config.get(propertyName.replace(PREFIX_PARAM_ACC_BREVO, "").replace('.', '-')));
	}

	@Override
	public void postInit(KeycloakSessionFactory factory) {
		// Nothing to do
	}

	@Override
	public void close() {
		// Nothing to do
	}

	@Override
	public String getId() {
		return "brevo";
	}

	@Override
	public Map<String, String> getOperationalInfo() {
		// LinkedHashMap keeps the insertion order, so the server info lists the parameters in the
		// order written below.
		final Map<String, String> result = new LinkedHashMap<>();
		addParameterInfo(result, URL, false);
		// The API key and proxy password are the only values marked hidden.
		addParameterInfo(result, API_KEY, true);
		addParameterInfo(result, TIMEOUT, false);
		addParameterInfo(result, FOLLOW_REDIRECTS, false);
		addParameterInfo(result, REQUEST_ENCODING, false);
		addParameterInfo(result, RESPONSE_ENCODING, false);
		addParameterInfo(result, PROXY_HOST, false);
		addParameterInfo(result, PROXY_PORT, false);
		addParameterInfo(result, PROXY_LOGIN, false);
		addParameterInfo(result, PROXY_PASSWORD, true);
		addParameterInfo(result, MODE, false);
		addParameterInfo(result, FROM, false);
		addParameterInfo(result, TEST_RECIPIENTS, false);
		addParameterInfo(result, TEST_DIRECTORY, false);
		addParameterInfo(result, ALLOWED_EMAILS_REGEX, false);
		addParameterInfo(result, EMAIL_SUBJECT_PREFIX, false);
		addParameterInfo(result, UNSUBSCRIBE_DISABLED, false);
		return result;
	}

	protected void addParameterInfo(Map<String, String> result, String propertyName, boolean isHidden) {
		// The short name is re-prefixed so the resolver receives the same full name it is given
		// elsewhere, which init's lambda then turns into a scope key.
		String value = configResolver.getTrimProperty(PREFIX_PARAM_ACC_BREVO + propertyName);
		// Masking only non-null values lets the report show whether a secret is set without
		// revealing it; an unset secret is reported as null.
		if (isHidden && value != null) {
			value = "********";
		}
		result.put(propertyName, value);
	}

}
