package com.alredor.accelerator.message.brevo.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.alredor.accelerator.message.brevo.builder.BrevoMailBuilder;
import com.alredor.accelerator.message.brevo.configuration.BrevoConfigResolver;
import com.alredor.accelerator.message.brevo.configuration.DefaultBrevoConfigResolver;
import com.alredor.accelerator.message.brevo.dto.BrevoMail;
import com.alredor.accelerator.message.brevo.dto.BrevoRecipient;
import com.alredor.accelerator.message.brevo.dto.BrevoSender;
import com.alredor.accelerator.message.brevo.enums.BrevoMode;
import com.alredor.accelerator.message.brevo.exception.AccBrevoException;

import java.io.IOException;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gestion des écheanges avec Brevo
 */
public class BrevoMailServiceImpl implements BrevoMailService {

    private static final Logger LOGGER = LoggerFactory.getLogger(BrevoMailServiceImpl.class);

    private static final String ENDPOINT_TRANSACTIONAL_EMAIL = "/smtp/email";

    private static final String MEDIA_TYPE = "application/json";

    private static final int ERROR_CODE = 400;

    private static final String RECIPIENT_TO = "TO";

    private static final String RECIPIENT_CC = "CC";

    private static final String RECIPIENT_BCC = "BCC";

    protected final HttpClient httpClient;

    protected final BrevoConfigResolver configResolver;

    protected final ObjectMapper objectMapper;

    /**
     * Loads /acc-brevo.properties at construction through DefaultBrevoConfigResolver.
     */
    public BrevoMailServiceImpl() {
        this(null, null, null);
    }

    public BrevoMailServiceImpl(BrevoConfigResolver configResolver) {
        this(configResolver, null, null);
    }

    /**
     * configResolver must be assigned before createClient runs, because the client reads its proxy
     * and redirect settings from it.
     */
    protected BrevoMailServiceImpl(BrevoConfigResolver configResolver, ObjectMapper objectMapper,
            HttpClient httpClient) {
        this.configResolver = configResolver != null ? configResolver : new DefaultBrevoConfigResolver();
        this.objectMapper = objectMapper != null ? objectMapper : new ObjectMapper();
        this.httpClient = httpClient != null ? httpClient : createClient();
    }

    protected HttpClient createClient() {
        // Création du client HTTP
        var builder = HttpClient.newBuilder();

        // Paramétrage du proxy
        // Définition du proxy si il existe. Sinon utilisation du proxy par défaut si il existe.
        String proxyHost = configResolver.getTrimProperty("accelerator.message.brevo.proxy-host");
        String proxyPort = configResolver.getTrimProperty("accelerator.message.brevo.proxy-port");
        InetSocketAddress proxy = null;
        // A proxy is set only when both host and port are configured; otherwise the JVM default
        // selector is used. The port must parse as an int.
        if (proxyHost != null && proxyPort != null) {
            proxy = new InetSocketAddress(proxyHost, Integer.parseInt(proxyPort));
        }
        builder.proxy(proxy != null ? ProxySelector.of(proxy) : ProxySelector.getDefault());

        // Authentification du proxy, login et mot de passe non nuls
        String proxyLogin = configResolver.getTrimProperty("accelerator.message.brevo.proxy-login");
        String proxyPassword = configResolver.getTrimProperty("accelerator.message.brevo.proxy-password");
        if (proxyLogin != null && proxyPassword != null) {
            builder.authenticator(new Authenticator() {

                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(proxyLogin, proxyPassword.toCharArray());
                }
            });
        }

        // Activation ou non du suivi de redirection
        String redirect = configResolver.getTrimProperty("accelerator.message.brevo.follow-redirects");
        // The value must be a HttpClient.Redirect constant name, such as NEVER, NORMAL or ALWAYS,
        // in upper case.
        builder.followRedirects(HttpClient.Redirect.valueOf(redirect));

        return builder.build();
    }

    @Override
    public void sendMail(BrevoMailBuilder builder) {
        sendMail(builder.build());
    }

    /**
     * The DTO is changed in place (sender, subject, headers, recipients), so sending the same
     * object twice adds the subject prefix twice.
     */
    @Override
    public void sendMail(BrevoMail mail) {
        // Si l'expéditeur n'est pas défini, on le remplit avec la propriété par défaut
        if (mail.getSender() == null || mail.getSender().getEmail() == null) {
            // This also applies when a sender exists but its email is null.
            mail.setSender(new BrevoSender(configResolver.getTrimProperty("accelerator.message.brevo.from")));
        }

        // Si le préfixe du sujet est défini, on l'ajoute au sujet du mail
        String subjectPrefix = configResolver.getProperty("accelerator.message.brevo.email-subject-prefix");
        // The prefix is joined with no separator added. A null subject becomes just the prefix.
        if (subjectPrefix != null && !subjectPrefix.isBlank()) {
            String subject = mail.getSubject() != null ? mail.getSubject() : "";
            mail.setSubject(subjectPrefix + subject);
        }

        // Récupération du mode d'envoi
        final BrevoMode mode = BrevoMode.valueOf(
                configResolver.getTrimProperty("accelerator.message.brevo.mode").toUpperCase(Locale.ENGLISH));

        // The mode is upper-cased first, so "enabled" works. An unknown name makes valueOf throw
        // IllegalArgumentException before any branch runs.
        switch (mode) {
        case DISABLED:
            // Si il est désactivé, on affiche un alerte
            LOGGER.warn("L'envoi de mail est désactivé");
            break;
        // TEST skips the regex filter, because sendMail(mail, mode) filters only for ENABLED and
        // SENDBOX.
        case TEST:
            // Si le mode est en tant env test
            sendInTestMode(mail, mode);
            break;
        case FILE:
            // Si le mode est de tout envoyer dans des fichiers (pour les tests)
            sendInFileMode(mail);
            break;
        case SENDBOX, ENABLED:
            // Envoi normal, soit en mode sandbox, soit un envoi réel
            sendMail(mail, mode);
            break;
        default:
            break;
        }

    }

    /**
     * Returns false when To, Cc and Bcc are all empty, whether the regex emptied them or they were
     * empty from the start.
     */
    protected boolean filterRecipients(BrevoMail mail) {
        // Si une expression régulière est définie, alors tous les destinataires seront testés avec
        String allowedEmailsRegex = configResolver.getTrimProperty("accelerator.message.brevo.allowed-emails-regex");
        if (allowedEmailsRegex != null && !allowedEmailsRegex.isBlank()) {
            // matches() requires the whole address to match, not just part of it.
            Pattern allowedEmailsPattern = Pattern.compile(allowedEmailsRegex);

            filterRecipients(allowedEmailsPattern, mail, RECIPIENT_TO);
            filterRecipients(allowedEmailsPattern, mail, RECIPIENT_CC);
            filterRecipients(allowedEmailsPattern, mail, RECIPIENT_BCC);

        }

        // si tous les destinataires ont été supprimés, alors, le mail n'est pas envoyé
        return (mail.getTo().size() + mail.getCc().size() + mail.getBcc().size()) > 0;
    }

    /**
     * recipientType must be one of the RECIPIENT_* constants; anything else throws.
     */
    protected void filterRecipients(Pattern allowedEmailsPattern, BrevoMail mail, String recipientType) {
        final List<BrevoRecipient> recipients = switch (recipientType) {
            case RECIPIENT_TO -> mail.getTo();
            case RECIPIENT_CC -> mail.getCc();
            case RECIPIENT_BCC -> mail.getBcc();
            default -> throw new AccBrevoException(String.format("Type de destinataires incorrect : %s", recipientType));
        };

        // Null entries and recipients without an email are dropped. The mail's lists are final with
        // no setter, so they are cleared and refilled rather than replaced; toList() also returns an
        // unmodifiable list.
        List<BrevoRecipient> filteredRecipients =
                recipients.stream().filter(a -> a != null && a.getEmail() != null && allowedEmailsPattern.matcher(a.getEmail()).matches())
                        .toList();

        if (filteredRecipients.size() != recipients.size()) {
            LOGGER.warn("{} email(s) supprimé(s) des destinataires de type {} par la regex {}",
                    recipients.size() - filteredRecipients.size(), recipientType, allowedEmailsPattern);
        }
        
        // On synchronise la liste de destinataires et on ajoute la nouvelle liste filtrée. 
        recipients.clear();
        recipients.addAll(filteredRecipients);
    }

    /**
     * Envoi un mail dans l'environnement de tests
     *
     * @param mail Objet dto mail
     * @param mode Mode d'envoi
     */
    protected void sendInTestMode(BrevoMail mail, BrevoMode mode) {
        // On nettoie les destinataires
        mail.getTo().clear();
        mail.getCc().clear();
        mail.getBcc().clear();
        // On recharge les destinataires pour l'env test
        configResolver.getPropertyAsList("accelerator.message.brevo.test.recipients")
                .forEach(r -> mail.getTo().add(new BrevoRecipient(r)));

        // Every recipient is now one of the configured test addresses, all in To.
        sendMail(mail, mode);
    }

    /**
     * Envoi un mail dans un fichier au lieu de l'envoyer dans la boîte mail
     *
     * @param mail Objet dto mail
     */
    protected void sendInFileMode(BrevoMail mail) {
        try {
            // The directory is created if it is absent. nanoTime in the file name keeps successive
            // mails from sharing a name in practice.
            final String testDirectory = configResolver.getTrimProperty("accelerator.message.brevo.test.directory");
            // On créé le directoire si besoin
            Files.createDirectories(Paths.get(testDirectory));
            // On écrit dans le fichier
            final String name = String.format("mail_%d.html", System.nanoTime());
            Files.writeString(Paths.get(testDirectory, name), mailToString(mail));
        } catch (IOException e) {
            throw new AccBrevoException("Erreur lors de l'écriture du mail dans un fichier", e);
        }
    }

    /**
     * Converti le mail au format texte
     *
     * @param mail Dto du mail
     * @return Contenu du mail
     */
    protected String mailToString(BrevoMail mail) {
        // Constuction du texte à afficher dans le fichier txt
        final StringBuilder mailSb = new StringBuilder(1_000);
        // Lines end with <br> so the .html file shows one field per line. Attachments show only
        // their name and byte count, not their content.
        mailSb.append("FROM : ").append(mail.getSender() != null ? mail.getSender().getEmail() : "").append("<br>\n");
        appendRecipients(mailSb, mail.getTo(), RECIPIENT_TO);
        appendRecipients(mailSb, mail.getCc(), RECIPIENT_CC);
        appendRecipients(mailSb, mail.getBcc(), RECIPIENT_BCC);

        mailSb.append("SUBJECT : ").append(mail.getSubject()).append("<br>\n");

        // Pour les PJ, on ajoute juste leur nom et leur taille
        mail.getAttachment().forEach(
                a -> mailSb.append("PJ : ").append(a.getName()).append(", size : ").append(a.getContent().length)
                        .append("<br>\n"));
        mailSb.append("<br>\n");
        mailSb.append(mail.getHtmlContent());
        return mailSb.toString();
    }

    protected void appendRecipients(StringBuilder mailSb, List<BrevoRecipient> recipients, String type) {
        // Si la liste des destinataires est vide, alors, on ne fait rien
        if (recipients != null && !recipients.isEmpty()) {
            mailSb.append(type.toUpperCase(Locale.ENGLISH)).append(" : ");
            // String.valueOf prints null for a recipient without an email instead of failing.
            mailSb.append(recipients.stream().map(r -> String.valueOf(r.getEmail())).collect(Collectors.joining(", ")));
            mailSb.append("<br>\n");
        }
    }

    /**
     * Envoi un mail.
     *
     * @param mail        Objet dto mail
     * @param mode        Mode d'envoi
     */
    protected void sendMail(BrevoMail mail, BrevoMode mode) {
        try {
            // Si le mode est ENABLED ou SENDBOX, alors, on vérifie le nom des destinataires (filterRecipients)
            boolean mustBeSend = true;
            if (BrevoMode.ENABLED.equals(mode) || BrevoMode.SENDBOX.equals(mode)) {
                mustBeSend = filterRecipients(mail);
            }

            // The configured url is the API root and /smtp/email is appended to it, so the
            // property should hold neither that path nor a trailing slash.
            if (!mustBeSend) {
                // S'il n'y a plus de destinataire, alors, le mail n'est pas envoyé
                LOGGER.warn("L'email n'a pas été envoyé car tous les destinataires ont été supprimés");
            } else {
                // Exécution de la requête d'appel au webservice
                final URI url = new URI(
                        configResolver.getTrimProperty("accelerator.message.brevo.url") + ENDPOINT_TRANSACTIONAL_EMAIL);

                // Récupération de l'encodage de la requête et de la réponse
                final Charset requestCharset = Charset
                        .forName(configResolver.getTrimProperty("accelerator.message.brevo.request-encoding"));
                final Charset responseCharset = Charset
                        .forName(configResolver.getTrimProperty("accelerator.message.brevo.response-encoding"));

                // Récupération du timeout et de la clé API
                final Integer timeout = configResolver.getPropertyAsInt("accelerator.message.brevo.timeout");
                // The timeout is in milliseconds: 30000 gives a 30 s limit per request. The API
                // key is sent in the api-key HTTP header.
                final String apiKey = configResolver.getTrimProperty("accelerator.message.brevo.api-key");

                // Both headers go into the DTO before serialisation, so they travel in the JSON
                // body's headers field, not as HTTP request headers.
                if (BrevoMode.SENDBOX.equals(mode)) {
                    // L'option "X-Sib-Sandbox: drop" permet de rejeter la requête.
                    mail.getHeaders().put("X-Sib-Sandbox", "drop");
                }

                if (configResolver.getPropertyAsBoolean("accelerator.message.brevo.unsubscribe-disabled")) {
                    // Désactivation du désabonnement via le header "X-List-Unsub: disabled"
                    mail.getHeaders().put("X-List-Unsub", "disabled");
                }

                // On créé la chaîne json de la requête
                final String data = objectMapper.writeValueAsString(mail);
                LOGGER.debug(data);

                // Création de la requête
                final HttpRequest request = HttpRequest.newBuilder(url).header("Accept", MEDIA_TYPE)
                        .header("Content-Type", MEDIA_TYPE).header("api-key", apiKey)
                        .timeout(Duration.ofMillis(timeout)).POST(HttpRequest.BodyPublishers.ofString(data, requestCharset))
                        .build();

                // Récupération de la réponse
                final HttpResponse<String> response = httpClient.send(request,
                        HttpResponse.BodyHandlers.ofString(responseCharset));

                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(Integer.toString(response.statusCode()));
                    LOGGER.debug(response.body());
                }

                // Lecture du code de retour :
                // 1xx: Information
                // 2xx: Success
                // 3xx: Redirection
                // 4xx: Erreur client
                // 5xx: Erreur serveur

                if (response.statusCode() >= ERROR_CODE) {
                    // Any status below 400 counts as sent. From 400 upward, the status and the
                    // response body go into the exception message.
                    throw new AccBrevoException(
                            String.format("Erreur lors de l'envoi du mail - %s : %s", response.statusCode(), response.body()));
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new AccBrevoException("Erreur lors de l'envoi du mail", e);
        } catch (InterruptedException e) {
            // The interrupt flag is restored before wrapping, so callers can still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw new AccBrevoException("Erreur lors de l'envoi du mail", e);
        }
    }

}
