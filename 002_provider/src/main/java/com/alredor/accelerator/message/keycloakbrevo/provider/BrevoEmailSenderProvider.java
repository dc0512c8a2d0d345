/*
 * Sends Keycloak emails through Brevo. It uses the HTML body unless that is blank, and otherwise
 * the text body. It collects every quoted "cid:" reference in that content and registers each one
 * as an image loaded from the realm's email theme. It then hands the builder to the Brevo mail
 * service. Any exception raised along the way is logged and rethrown as an EmailException.
 */
package com.alredor.accelerator.message.keycloakbrevo.provider;

import com.alredor.accelerator.message.brevo.builder.BrevoMailBuilder;
import com.alredor.accelerator.message.brevo.configuration.BrevoConfigResolver;
import com.alredor.accelerator.message.brevo.service.BrevoMailService;
import com.alredor.accelerator.message.brevo.service.BrevoMailServiceImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.keycloak.email.EmailException;
import org.keycloak.email.EmailSenderProvider;
import org.keycloak.models.KeycloakSession;
import org.keycloak.services.ServicesLogger;
import org.keycloak.theme.Theme;

public class BrevoEmailSenderProvider implements EmailSenderProvider {

	/**
	 * Group 1 is the text between "cid: and the next double quote, so "cid:logo.png" yields
	 * logo.png; single-quoted or unquoted references are not matched.
	 */
	private static final Pattern CID_PATTERN = Pattern.compile("\"cid:([^\"]+)\"");
	private static final String IMAGE_PATH = "img/";

	/**
	 * Built once per provider from the resolver passed in by the factory.
	 */
	protected final BrevoMailService brevoMailService;
	protected final KeycloakSession session;

	public BrevoEmailSenderProvider(BrevoConfigResolver configResolver, KeycloakSession session) {
		this.brevoMailService = new BrevoMailServiceImpl(configResolver);
		this.session = session;
	}

	@Override
	public void send(Map<String, String> config, String address, String subject, String textBody, String htmlBody)
			throws EmailException {
		try {
			final String content = (htmlBody == null || htmlBody.isBlank()) ? textBody : htmlBody;

			// extraction des cid
			final List<String> cids = new ArrayList<>();
			final Matcher matcher = CID_PATTERN.matcher(content);
			while (matcher.find()) {
				// A name that appears several times in the content is added once per occurrence.
				cids.add(matcher.group(1)); // récupère uniquement le nom de l'image
			}

			final var mailBuilder = BrevoMailBuilder.builder().subject(subject).content(content).to(address);

			if (!cids.isEmpty()) {
				// The theme is resolved only when at least one cid was found, so mails without
				// images skip the theme lookup.
				final Theme theme = session.theme().getTheme(session.getContext().getRealm().getEmailTheme(),
						Theme.Type.EMAIL);

				// The image stream is supplied lazily, so the theme resource (for example
				// img/logo.png for cid logo.png) is opened only when the builder or service asks
				// for it.
				cids.forEach(cid -> mailBuilder.image(cid, () -> theme.getResourceAsStream(IMAGE_PATH + cid)));
			}

			brevoMailService.sendMail(mailBuilder);
		} catch (final Exception e) {
			ServicesLogger.LOGGER.failedToSendEmail(e);
			throw new EmailException("Erreur lors de l'envoi du mail", e);
		}
	}

	/**
	 * Nothing to release, since the provider opens no resources of its own.
	 */
	@Override
	public void close() {

	}

}
