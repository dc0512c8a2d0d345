/*
 * Tests the mail builder on its own, with no network or configuration. One long chain of calls
 * builds a mail, and the test checks each part of it. Two smaller tests cover a subject that has
 * no format arguments and an attachment supplier that fails.
 */
package com.alredor.accelerator.message.brevo.builder;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alredor.accelerator.message.brevo.dto.BrevoAttachment;
import com.alredor.accelerator.message.brevo.dto.BrevoMail;
import com.alredor.accelerator.message.brevo.dto.BrevoRecipient;
import com.alredor.accelerator.message.brevo.exception.AccBrevoException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class BrevoMailBuilderTest {

    /**
     * Collects the addresses into a set so the assertions do not depend on recipient order.
     */
    private static Set<String> emails(List<BrevoRecipient> recipients) {
        return recipients.stream().map(BrevoRecipient::getEmail).collect(Collectors.toSet());
    }

    @Test
    void buildsRecipientsSubjectImagesAndAttachments() throws IOException {
        // The recipient strings mix padding spaces, an empty entry between commas, an address
        // repeated across two to() calls, a null bcc and a duplicate inside one bcc string. The
        // assertions expect only trimmed, non-empty addresses to remain.
        BrevoMail mail = BrevoMailBuilder.builder().from("from@x.fr")
                .to(" a@x.fr, ,b@x.fr").to("a@x.fr").cc("c@x.fr").bcc(null).bcc("d@x.fr,d@x.fr")
                .subject("Commande %d", 12).content("<img src=\"cid:logo\">")
                .image("logo", "/acc-brevo.properties")
                .attachment("doc.txt", () -> new ByteArrayInputStream(new byte[] { 1, 2 }))
                .build();

        assertEquals("from@x.fr", mail.getSender().getEmail());
        assertEquals(Set.of("a@x.fr", "b@x.fr"), emails(mail.getTo()));
        assertEquals(Set.of("c@x.fr"), emails(mail.getCc()));
        assertEquals(List.of("d@x.fr"), List.copyOf(emails(mail.getBcc())));
        assertEquals("Commande 12", mail.getSubject());
        assertEquals("<img src=\"cid:logo\">", mail.getHtmlContent());
        Map<String, byte[]> attachments = mail.getAttachment().stream()
                .collect(Collectors.toMap(BrevoAttachment::getName, BrevoAttachment::getContent));
        // The inline image comes from a classpath resource, so the expected bytes are reloaded
        // from the same resource and compared with the attachment stored under the image's name.
        try (InputStream logo = BrevoMailBuilder.class.getResourceAsStream("/acc-brevo.properties")) {
            assertArrayEquals(logo.readAllBytes(), attachments.get("logo"));
        }
        assertArrayEquals(new byte[] { 1, 2 }, attachments.get("doc.txt"));
    }

    @Test
    void subjectWithoutParametersIsKeptAsIs() {
        // A lone percent sign with no arguments must come back unchanged, so formatting is skipped
        // when no parameters are given; String.format would throw on this text.
        assertEquals("100 %", BrevoMailBuilder.builder().subject("100 %").build().getSubject());
    }

    @Test
    void unreadableStreamFailsTheBuild() {
        // The supplier throws only when it is opened. The builder call itself succeeds, and the
        // error surfaces from build() as the library's exception, so streams are read at build
        // time.
        BrevoMailBuilder builder = BrevoMailBuilder.builder().attachment("x", () -> {
            throw new IOException("illisible");
        });
        assertThrows(AccBrevoException.class, builder::build);
    }
}
