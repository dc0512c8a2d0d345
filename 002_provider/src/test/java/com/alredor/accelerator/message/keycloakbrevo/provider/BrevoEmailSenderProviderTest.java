/*
 * Tests the Keycloak email provider wired the way Keycloak wires it. A factory is initialised from
 * a mocked Config.Scope backed by a map, then creates a provider for a mocked session whose email
 * theme serves a logo. Sends go to a loopback server that records JSON bodies on /smtp/email and
 * answers with a settable status and no body. The tests check the payload, the fallback to the
 * text body, the mapping of failures to EmailException and the factory's operational info.
 */
package com.alredor.accelerator.message.keycloakbrevo.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.keycloak.Config;
import org.keycloak.email.EmailException;
import org.keycloak.email.EmailSenderProvider;
import org.keycloak.models.KeycloakSession;
import org.keycloak.theme.Theme;

/**
 * Le provider, créé par sa factory comme le fait Keycloak, envoie à un serveur HTTP local.
 */
class BrevoEmailSenderProviderTest {

	private final List<JsonNode> bodies = new ArrayList<>();
	/**
	 * Config as Keycloak would pass it, keyed by short SPI names. A test must fill it before
	 * calling factory(), because init reads it then.
	 */
	private final Map<String, String> spiConfig = new HashMap<>();
	private HttpServer server;
	private int status = 201;

	@BeforeEach
	void startServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/smtp/email", exchange -> {
			bodies.add(new ObjectMapper().readTree(exchange.getRequestBody()));
			// A length of -1 sends the status with no response body.
			exchange.sendResponseHeaders(status, -1);
			exchange.close();
		});
		server.start();
		// There is no /v3 suffix here, because the context above is /smtp/email directly under the
		// base URL.
		spiConfig.put("url", "http://localhost:" + server.getAddress().getPort());
		spiConfig.put("api-key", "secret");
		spiConfig.put("mode", "enabled");
		spiConfig.put("from", "keycloak@x.fr");
	}

	@AfterEach
	void stopServer() {
		server.stop(0);
	}

	private BrevoEmailSenderProviderFactory factory() {
		Config.Scope scope = mock(Config.Scope.class);
		// Each scope lookup reads the map at call time, so keys a test adds before factory() are
		// seen.
		when(scope.get(anyString())).thenAnswer(i -> spiConfig.get(i.getArgument(0, String.class)));
		BrevoEmailSenderProviderFactory factory = new BrevoEmailSenderProviderFactory();
		factory.init(scope);
		return factory;
	}

	private EmailSenderProvider provider() throws IOException {
		// Deep stubs let the chained context, realm and theme calls be stubbed without mocking
		// each link.
		KeycloakSession session = mock(KeycloakSession.class, RETURNS_DEEP_STUBS);
		Theme theme = mock(Theme.class);
		when(session.getContext().getRealm().getEmailTheme()).thenReturn("keycloak");
		when(session.theme().getTheme("keycloak", Theme.Type.EMAIL)).thenReturn(theme);
		// thenAnswer returns a new stream on each call, so the image can be read more than once.
		when(theme.getResourceAsStream("img/logo.png")).thenAnswer(i -> new ByteArrayInputStream(new byte[] { 4, 2 }));
		return factory().create(session);
	}

	@Test
	void sendsHtmlWithThemeImagesAsAttachments() throws Exception {
		// The HTML references the image by content id. The test expects the theme file
		// img/logo.png to be sent as an attachment named logo.png.
		provider().send(Map.of(), "jean@x.fr", "Sujet", "texte", "<img src=\"cid:logo.png\">");

		JsonNode body = bodies.get(0);
		assertEquals("keycloak@x.fr", body.at("/sender/email").asText());
		assertEquals("jean@x.fr", body.at("/to/0/email").asText());
		assertEquals("Sujet", body.get("subject").asText());
		assertEquals("<img src=\"cid:logo.png\">", body.get("htmlContent").asText());
		assertEquals("logo.png", body.at("/attachment/0/name").asText());
		assertEquals(Base64.getEncoder().encodeToString(new byte[] { 4, 2 }), body.at("/attachment/0/content").asText());
	}

	@Test
	void sendsTextBodyWhenHtmlIsBlank() throws Exception {
		// A blank HTML body makes the provider send the text as htmlContent, and no attachment
		// field appears.
		provider().send(Map.of(), "jean@x.fr", "Sujet", "texte seul", " ");
		assertEquals("texte seul", bodies.get(0).get("htmlContent").asText());
		assertNull(bodies.get(0).get("attachment"));
	}

	@Test
	void failureBecomesEmailException() throws IOException {
		status = 500;
		EmailSenderProvider provider = provider();
		// A 500 from the API must reach Keycloak as EmailException; a null HTML body is accepted
		// as input.
		assertThrows(EmailException.class, () -> provider.send(Map.of(), "jean@x.fr", "Sujet", "texte", null));
	}

	@Test
	void operationalInfoShowsSpiKeysAndMasksSecrets() {
		// Set only for this test, so that a second secret is seen masked and a list value is seen
		// reported.
		spiConfig.put("proxy-password", "mdp");
		spiConfig.put("test-recipients", "qa@x.fr");
		Map<String, String> info = factory().getOperationalInfo();

		assertEquals(spiConfig.get("url"), info.get("url"));
		assertEquals("********", info.get("api-key"));
		assertEquals("********", info.get("proxy-password"));
		// The SPI key test-recipients is reported under the dotted name test.recipients.
		assertEquals("qa@x.fr", info.get("test.recipients"));
		// Unset keys still appear with their defaults, while proxy-host has no default and stays
		// null.
		assertEquals("target/mails", info.get("test.directory"));
		assertEquals("30000", info.get("timeout"));
		assertNull(info.get("proxy-host"));
		// The map holds 17 entries in total, so adding a reported property changes this count.
		assertEquals(17, info.size());
	}
}
