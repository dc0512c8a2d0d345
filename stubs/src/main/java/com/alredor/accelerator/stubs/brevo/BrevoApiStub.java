package com.alredor.accelerator.stubs.brevo;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for Brevo's transactional email API, for local runs: it serves POST <root>/smtp/email
 * on the loopback, checks the api-key header and the body, and delivers each accepted mail as a
 * JSON file in an outbox folder. Mails whose headers carry "X-Sib-Sandbox": "drop" are accepted and
 * dropped, as in Brevo's sandbox.
 * <p>
 * Arguments, or environment variables, with their defaults: port (BREVO_STUB_PORT, 8090), API key
 * (BREVO_STUB_API_KEY, stub-api-key), outbox folder (BREVO_STUB_OUTBOX, target/outbox).
 */
public final class BrevoApiStub {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final String apiKey;
    private final Path outbox;

    private BrevoApiStub(String apiKey, Path outbox) {
        this.apiKey = apiKey;
        this.outbox = outbox;
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(setting(args, 0, "BREVO_STUB_PORT", "8090"));
        BrevoApiStub stub = new BrevoApiStub(setting(args, 1, "BREVO_STUB_API_KEY", "stub-api-key"),
                Path.of(setting(args, 2, "BREVO_STUB_OUTBOX", "target/outbox")).toAbsolutePath());
        Files.createDirectories(stub.outbox);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", stub::handle);
        server.start();
        System.out.printf("Brevo stand-in on http://localhost:%d/v3, outbox %s%n", port, stub.outbox);
    }

    private static String setting(String[] args, int index, String variable, String defaultValue) {
        if (args.length > index) {
            return args[index];
        }
        String value = System.getenv(variable);
        return value != null && !value.isBlank() ? value : defaultValue;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            // Only this endpoint is served: any other path or method gets 404 here, whereas
            // Brevo's API also serves many other endpoints.
            if (!"POST".equals(exchange.getRequestMethod()) || !exchange.getRequestURI().getPath().endsWith("/smtp/email")) {
                answer(exchange, 404, error("not_found", "Only POST <root>/smtp/email is served"));
                return;
            }
            if (!apiKey.equals(exchange.getRequestHeaders().getFirst("api-key"))) {
                answer(exchange, 401, error("unauthorized", "Key not found"));
                return;
            }
            byte[] received = exchange.getRequestBody().readAllBytes();
            JsonNode body;
            try {
                body = MAPPER.readTree(received);
            } catch (IOException e) {
                answer(exchange, 400, error("bad_request", "Body is not JSON: " + e.getMessage()));
                return;
            }
            List<String> missing = missingFields(body);
            if (!missing.isEmpty()) {
                answer(exchange, 400, error("missing_parameter", "Missing: " + String.join(", ", missing)));
                return;
            }
            String messageId = UUID.randomUUID().toString();
            boolean dropped = "drop".equals(body.at("/headers/X-Sib-Sandbox").asText(null));
            if (!dropped) {
                Files.write(outbox.resolve(messageId + ".json"), received);
            }
            System.out.printf("%s mail %s from %s to %s: %s%n", dropped ? "Dropped (sandbox)" : "Delivered", messageId,
                    body.at("/sender/email").asText(), recipients(body), body.get("subject").asText());
            answer(exchange, 201, MAPPER.createObjectNode().put("messageId", messageId));
        }
    }

    /**
     * Sender, subject and htmlContent are demanded on every mail here, while Brevo's API makes
     * them optional when a templateId is given, so this stub refuses a templated mail with 400.
     */
    private static List<String> missingFields(JsonNode body) {
        List<String> missing = new ArrayList<>();
        if (!hasText(body.at("/sender/email"))) {
            missing.add("sender.email");
        }
        if (recipients(body).isEmpty()) {
            missing.add("to, cc or bcc");
        }
        if (!hasText(body.get("subject"))) {
            missing.add("subject");
        }
        if (!hasText(body.get("htmlContent"))) {
            missing.add("htmlContent");
        }
        return missing;
    }

    private static List<String> recipients(JsonNode body) {
        List<String> emails = new ArrayList<>();
        for (String type : List.of("to", "cc", "bcc")) {
            body.path(type).forEach(r -> {
                if (hasText(r.get("email"))) {
                    emails.add(r.get("email").asText());
                }
            });
        }
        return emails;
    }

    private static boolean hasText(JsonNode node) {
        return node != null && node.isTextual() && !node.asText().isBlank();
    }

    private static ObjectNode error(String code, String message) {
        return MAPPER.createObjectNode().put("code", code).put("message", message);
    }

    private static void answer(HttpExchange exchange, int status, JsonNode json) throws IOException {
        byte[] bytes = MAPPER.writeValueAsBytes(json);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
