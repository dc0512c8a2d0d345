package com.alredor.accelerator.message.brevo.builder;

import com.alredor.accelerator.message.brevo.dto.BrevoAttachment;
import com.alredor.accelerator.message.brevo.dto.BrevoMail;
import com.alredor.accelerator.message.brevo.dto.BrevoRecipient;
import com.alredor.accelerator.message.brevo.dto.BrevoSender;
import com.alredor.accelerator.message.brevo.exception.AccBrevoException;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Générateur de mail Brevo
 */
public class BrevoMailBuilder {

	/**
	 * Sets drop duplicate addresses across repeated to, cc and bcc calls; HashSet keeps no order,
	 * so recipients are not sent in call order.
	 */
	private final Set<String> toSet = new HashSet<>();
	private final Set<String> ccSet = new HashSet<>();
	private final Set<String> bccSet = new HashSet<>();

	/**
	 * Keyed by name: adding the same name twice keeps only the last supplier. Streams are opened
	 * only in build(), not when added.
	 */
	private final Map<String, BrevoInputStreamSupplier> imageByCid = new HashMap<>();
	private final Map<String, BrevoInputStreamSupplier> attachments = new HashMap<>();

	private String from;
	private String content;
	private String subject;

	protected BrevoMailBuilder() {
		// Classe créée via la méthode statique builder
	}
	
	public static BrevoMailBuilder builder() {
		return new BrevoMailBuilder();
	}

	/**
	 * Définit l'adresse de l'expéditeur. Si l'adresse est null, aucun
	 * expéditeur ne sera défini dans la requête.
	 *
	 * @param from Adresse email de l'expéditeur. Doit être renseignée
	 * @return Builder
	 */
	public BrevoMailBuilder from(String from) {
		this.from = from;
		return this;
	}

	/**
	 * Ajoute les destinataires
	 *
	 * @param to Liste des adresses (séparées par des virgules). Doit être
	 *           renseignée
	 * @return Builder
	 */
	public BrevoMailBuilder to(String to) {
		addAllAddresses(toSet, to);
		return this;
	}

	/**
	 * Ajoute les destinataires en copie
	 *
	 * @param cc Liste des adresses (séparées par des virgules)
	 * @return Builder
	 */
	public BrevoMailBuilder cc(String cc) {
		addAllAddresses(ccSet, cc);
		return this;
	}

	/**
	 * Ajoute les destinataires en copie cachée
	 *
	 * @param bcc Liste des adresses (séparées par des virgules)
	 * @return Builder
	 */
	public BrevoMailBuilder bcc(String bcc) {
		addAllAddresses(bccSet, bcc);
		return this;
	}

	/**
	 * Génère la liste des destinataires à partir d'une liste d'adresses
	 * séparées par des virgules
	 *
	 * @param adresses    Ensemble de destinataire qui va être généré
	 * @param addressesStr Liste des adresses séparées par des virgules
	 */
	private static void addAllAddresses(Set<String> adresses, String addressesStr) {
		// Null or blank input adds nothing. Example: " a, ,b,a" gives {a, b}, since empty pieces
		// are skipped and each piece is stripped.
		if (addressesStr != null && !addressesStr.isBlank()) {
			for (String s : addressesStr.split(",")) {
				if (s != null && !s.isBlank()) {
					adresses.add(s.strip());
				}
			}
		}
	}

	/**
	 * Définit l'objet du mail.
	 *
	 * @param subject L'objet du mail. Doit être renseigné
	 * @param params  Paramètres éventuels du sujet
	 * @return Builder
	 */
	public BrevoMailBuilder subject(String subject, Object... params) {
		// Formatting runs only when params are given, so a literal % in a subject without params
		// is kept as is. Example: subject("Order %d", 12) gives "Order 12".
		if (params.length > 0) {
			this.subject = String.format(subject, params);
		} else {
			this.subject = subject;
		}
		return this;
	}

	/**
	 * Définit le contenu du mail. Si la méthode image est utilisée, alors les
	 * images doivent être définies dans le contenu avec l'id correspondant
	 * (Exemple : <img src=\"cid:image1234\"> avec cid:image1234 défini dans le
	 * nom de l'image).
	 *
	 * @param content Contenu du mail
	 * @return Builder
	 */
	public BrevoMailBuilder content(String content) {
		this.content = content;
		return this;
	}

	/**
	 * Ajoute une image sous la forme d'un classpath.
	 *
	 * @param name     Nom de l'image (doit être définit comme id de cid dans le
	 *                 contenu)
	 * @param classpath Chemin complet de l'image sur le classpath. Doit être
	 *                 renseigné
	 * @return Builder
	 */
	public BrevoMailBuilder image(String name, String classpath) {
		// The resource is looked up when build() runs, not now. The path is resolved against this
		// class, so it should start with / to be absolute.
		imageByCid.put(name, () -> BrevoMailBuilder.class.getResourceAsStream(classpath));
		return this;
	}

	/**
	 * Ajoute une image au format inputStreamSupplier. L'objet inputstream fourni
	 * (via un {@link BrevoInputStreamSupplier}) sera fermé automatiquement
	 * après récupération du contenu
	 *
	 * @param name     Nom de l'image (doit être définit comme id de cid dans le
	 *                 contenu). Doit être renseigné
	 * @param inputStreamSupplier Un {@link BrevoInputStreamSupplier}
	 * @return Builder
	 */
	public BrevoMailBuilder image(String name, BrevoInputStreamSupplier inputStreamSupplier) {
		imageByCid.put(name, inputStreamSupplier);
		return this;
	}

	/**
	 * Ajoute une pièce jointe
	 *
	 * @param name     Nom de la pièce jointe. Doit être renseigné
	 * @param resource Input stream. Doit être renseigné
	 * @return Builder
	 */
	public BrevoMailBuilder attachment(String name, BrevoInputStreamSupplier resource) {
		attachments.put(name, resource);
		return this;
	}

	/**
	 * Fabrique l'objet DTO du builder
	 *
	 * @return Objet dto mail
	 */
	public BrevoMail build() {
		// Suppliers are called on every build(), so a builder built twice reads each source twice.
		try {
			final BrevoMail mail = new BrevoMail();
			// A null sender is left unset here; BrevoMailServiceImpl fills it from configuration.
			if (from != null) {
				mail.setSender(new BrevoSender(from));
			}
			toSet.stream().map(BrevoRecipient::new).forEach(mail.getTo()::add);
			ccSet.stream().map(BrevoRecipient::new).forEach(mail.getCc()::add);
			bccSet.stream().map(BrevoRecipient::new).forEach(mail.getBcc()::add);
			mail.setSubject(subject);
			mail.setHtmlContent(content);

			// Images go first, then attachments. Both land in the same attachment list, so the cid
			// name is also the attachment name. Each stream is closed after reading.
			for (Map.Entry<String, BrevoInputStreamSupplier> entry : imageByCid.entrySet()) {
				try (InputStream input = entry.getValue().getInputStream()) {
					mail.getAttachment().add(new BrevoAttachment(entry.getKey(), input.readAllBytes()));
				}
			}

			for (Map.Entry<String, BrevoInputStreamSupplier> entry : attachments.entrySet()) {
				try (InputStream input = entry.getValue().getInputStream()) {
					mail.getAttachment().add(new BrevoAttachment(entry.getKey(), input.readAllBytes()));
				}
			}

			return mail;
		} catch (IOException e) {
			// One failed read aborts the whole build and is rethrown unchecked.
			throw new AccBrevoException(e);
		}
	}

}
