/*
 * Runs the mail service end to end against a loopback HTTP server. The server records each
 * request's method, path and api-key header along with the parsed JSON body, and answers with a
 * status the test can change. Each test edits a shared configuration map, which a new resolver
 * reads on every send. The test then checks what reached the server, or what was written to disk
 * in file mode. This covers the enabled, sandbox, test, file and disabled modes and the recipient
 * filter.
 */
package com.alredor.accelerator.message.brevo.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alredor.accelerator.message.brevo.builder.BrevoMailBuilder;
import com.alredor.accelerator.message.brevo.configuration.DefaultBrevoConfigResolver;
import com.alredor.accelerator.message.brevo.exception.AccBrevoException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Envoi à un serveur HTTP local qui enregistre les requêtes reçues.
 */
class BrevoMailServiceImplTest {

    /**
     * The server handler fills these lists and the tests read them after send returns. JUnit makes
     * a new instance per test, so they start empty each time.
     */
    private final List<JsonNode> bodies = new ArrayList<>();
    private final List<String> requests = new ArrayList<>();
    private final Map<String, String> config = new HashMap<>();
    private HttpServer server;
    /**
     * Status the handler replies with; a test sets it before sending to simulate an API error.
     */
    private int status = 201;

    @BeforeEach
    void startServer() throws IOException {
        // Port 0 lets the system pick a free port, which is read back below to build the base URL.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " "
                    + exchange.getRequestHeaders().getFirst("api-key"));
            bodies.add(new ObjectMapper().readTree(exchange.getRequestBody()));
            // The same JSON body is returned for every status, and the error test expects to find
            // it in the exception message.
            byte[] answer = "{\"messageId\":\"1\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        // The base URL ends in /v3, and the requests are expected on /v3/smtp/email.
        config.put("accelerator.message.brevo.url", "http://localhost:" + server.getAddress().getPort() + "/v3");
        config.put("accelerator.message.brevo.api-key", "cle");
        config.put("accelerator.message.brevo.from", "noreply@x.fr");
        config.put("accelerator.message.brevo.mode", "enabled");
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
    }

    private void send(BrevoMailBuilder builder) {
        // A new service and resolver are built for each send, so config changes made just before
        // the call are seen.
        new BrevoMailServiceImpl(new DefaultBrevoConfigResolver(config::get)).sendMail(builder);
    }

    private static BrevoMailBuilder mail(String to) {
        return BrevoMailBuilder.builder().to(to).subject("Bonjour %s", "Jean").content("<p>Contenu</p>");
    }

    @Test
    void enabledModePostsJsonWithApiKeyDefaultSenderAndPrefix() {
        config.put("accelerator.message.brevo.email-subject-prefix", "[DEV] ");
        config.put("accelerator.message.brevo.unsubscribe-disabled", "true");
        send(mail("a@x.fr").attachment("doc.txt", () -> new ByteArrayInputStream(new byte[] { 7 })));

        // Exactly one POST is sent, with the configured key in the api-key header.
        assertEquals(List.of("POST /v3/smtp/email cle"), requests);
        JsonNode body = bodies.get(0);
        assertEquals("noreply@x.fr", body.at("/sender/email").asText());
        assertEquals("a@x.fr", body.at("/to/0/email").asText());
        // The configured prefix, including its trailing space, is placed before the subject after
        // formatting.
        assertEquals("[DEV] Bonjour Jean", body.get("subject").asText());
        assertEquals("<p>Contenu</p>", body.get("htmlContent").asText());
        assertEquals("doc.txt", body.at("/attachment/0/name").asText());
        assertEquals(Base64.getEncoder().encodeToString(new byte[] { 7 }), body.at("/attachment/0/content").asText());
        // Setting unsubscribe-disabled to true shows up as a header in the payload.
        assertEquals("disabled", body.at("/headers/X-List-Unsub").asText());
        // With no cc set, the cc field is absent from the JSON.
        assertFalse(body.has("cc"));
    }

    @Test
    void regexDropsRecipientsAndNothingIsSentWhenNoneAreLeft() {
        config.put("accelerator.message.brevo.allowed-emails-regex", ".*@ok\\.fr");
        // The regex must match the whole address. The bcc address only contains the allowed domain
        // followed by more labels, and it is dropped along with the cc.
        send(mail("a@ok.fr,b@ko.fr").cc("c@ko.fr").bcc("d@ok.fr.ko.fr"));
        assertEquals(1, requests.size());
        assertEquals("a@ok.fr", bodies.get(0).at("/to/0/email").asText());
        assertEquals(1, bodies.get(0).get("to").size());
        assertFalse(bodies.get(0).has("cc") || bodies.get(0).has("bcc"));

        // When filtering leaves no recipient, the request count stays at one: nothing is sent and
        // no exception is raised.
        send(mail("b@ko.fr"));
        assertEquals(1, requests.size());
    }

    @Test
    void errorStatusThrowsWithStatusAndBody() {
        status = 401;
        AccBrevoException e = assertThrows(AccBrevoException.class, () -> send(mail("a@x.fr")));
        // The message must carry the status and the raw response body, separated as shown.
        assertTrue(e.getMessage().contains("401 : {\"messageId\":\"1\"}"), e.getMessage());
    }

    @Test
    void sendboxModeAddsDropHeader() {
        config.put("accelerator.message.brevo.mode", "sendbox");
        send(mail("a@x.fr"));
        // Sandbox mode still posts, but marks the mail with a drop header.
        assertEquals("drop", bodies.get(0).at("/headers/X-Sib-Sandbox").asText());
    }

    @Test
    void testModeReplacesAllRecipientsWithoutRegex() {
        // The upper-case mode value checks that mode matching ignores case.
        config.put("accelerator.message.brevo.mode", "TEST");
        config.put("accelerator.message.brevo.test.recipients", "t1@test.fr, t2@test.fr");
        // A regex that matches none of the addresses shows that the test recipients bypass the
        // filter.
        config.put("accelerator.message.brevo.allowed-emails-regex", "personne");
        send(mail("a@x.fr").cc("c@x.fr"));
        JsonNode body = bodies.get(0);
        assertEquals("t1@test.fr", body.at("/to/0/email").asText());
        assertEquals("t2@test.fr", body.at("/to/1/email").asText());
        // The original cc recipients are removed, not redirected.
        assertFalse(body.has("cc"));
    }

    @Test
    void fileModeWritesHtmlFile(@TempDir Path directory) throws IOException {
        config.put("accelerator.message.brevo.mode", "file");
        // The directory does not exist yet, so the service must create it.
        config.put("accelerator.message.brevo.test.directory", directory.resolve("mails").toString());
        send(mail("a@x.fr").attachment("doc.txt", () -> new ByteArrayInputStream(new byte[3])));

        // File mode makes no HTTP call.
        assertTrue(requests.isEmpty());
        try (var files = Files.list(directory.resolve("mails"))) {
            Path file = files.findFirst().orElseThrow();
            assertTrue(file.getFileName().toString().matches("mail_\\d+\\.html"));
            // The file holds sender, recipients, subject and each attachment's name and byte size,
            // each line ending in a br tag, then an empty line and the HTML body.
            assertEquals("FROM : noreply@x.fr<br>\nTO : a@x.fr<br>\nSUBJECT : Bonjour Jean<br>\n"
                    + "PJ : doc.txt, size : 3<br>\n<br>\n<p>Contenu</p>", Files.readString(file));
        }
    }

    @Test
    void disabledModeSendsNothing() {
        config.put("accelerator.message.brevo.mode", "disabled");
        send(mail("a@x.fr"));
        assertTrue(requests.isEmpty());
    }
}
