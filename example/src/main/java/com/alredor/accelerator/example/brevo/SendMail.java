package com.alredor.accelerator.example.brevo;

import com.alredor.accelerator.message.brevo.builder.BrevoMailBuilder;
import com.alredor.accelerator.message.brevo.service.BrevoMailServiceImpl;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Exemple : construit un mail à partir des arguments et l'envoie avec la configuration
 * acc-brevo.properties (et ses variables d'environnement).
 * <p>
 * Arguments : destinataires (séparés par des virgules), sujet, contenu HTML, fichier joint (optionnel).
 */
public final class SendMail {

    private SendMail() {
    }

    public static void main(String[] args) {
        if (args.length < 3) {
            System.err.println("Usage : SendMail <destinataires> <sujet> <contenu html> [fichier joint]");
            System.exit(2);
        }
        final BrevoMailBuilder builder = BrevoMailBuilder.builder().to(args[0]).subject(args[1]).content(args[2]);
        if (args.length > 3) {
            final Path file = Path.of(args[3]);
            builder.attachment(file.getFileName().toString(), () -> Files.newInputStream(file));
        }
        new BrevoMailServiceImpl().sendMail(builder);
        System.out.println("Mail traité");
    }
}
