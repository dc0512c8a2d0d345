package com.alredor.accelerator.security.proconnect.persistence;

import com.alredor.accelerator.security.proconnect.exception.AccSecurityProConnectException;
import com.alredor.accelerator.security.proconnect.login.ProConnectAuthenticationToken;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.time.LocalDateTime;
import java.util.Base64;

/**
 * Service de gestion de la persistence des sessions ProConnect.
 */
public interface ProConnectSessionPersistenceService {

	/**
	 * Sauvegarde une session ProConnect.
	 *
	 * @param sessionId LA session ID
	 * @param proConnectAuthenticationToken Le token ProConnect
	 * @param expirationDate La date d'expiration
	 */
	void save(String sessionId, ProConnectAuthenticationToken proConnectAuthenticationToken, LocalDateTime expirationDate);

	/**
	 * Récupérer une session ProConnect via la session ID.
	 *
	 * @param sessionId L'id de sessionId
	 * @return La session ProConnect
	 */
	ProConnectAuthenticationToken getValidTokenBySessionId(String sessionId);

	/**
	 * Mettre à jour la date d'expiration d'une session ProConnect.
	 *
	 * @param sessionId L'id de la sessionq
	 * @param expirationDate La date d'expiration
	 */
	void updateExpirationDate(String sessionId, LocalDateTime expirationDate);

	/**
	 * Supprimer une session ProConnect via l'id de session.
	 *
	 * @param sessionId L'id de la session
	 */
	void deleteBySessionId(String sessionId);

	/**
	 * Vérifier l'existence d'une session ProConnect via l'id de session.
	 *
	 * @param sessionId L'id de la session
	 * @return <code>true</code> si la session existe
	 */
	boolean existsValidTokenBySessionId(String sessionId);

	/**
	 * Purger les sessions expirées.
	 */
	void purgeExpiredSessions();

	/**
	 * Serializer un token d'authentification.
	 *
	 * @param token Le token.
	 * @return Le token sous forme de chaîne de caractères.
	 */
	default String serializeToken(final ProConnectAuthenticationToken token) {
		// Null maps to null in both directions, so an absent token does not fail.
		if (token == null) {
			return null;
		}
		// The whole token, including the wrapped OAuth2 token and the principal, is
		// Java-serialized and then Base64-encoded so it can be stored as a string.
		try (final ByteArrayOutputStream baos = new ByteArrayOutputStream(); final ObjectOutputStream oos = new ObjectOutputStream(baos)) {
			oos.writeObject(token);
			// Flushing before toByteArray makes sure buffered data is in the array, since the
			// streams close only after the return value is built.
			oos.flush();
			return Base64.getEncoder().encodeToString(baos.toByteArray());
		} catch (final IOException e) {
			// I/O failures are rethrown as the module's exception.
			throw new AccSecurityProConnectException(e);
		}

	}

	/**
	 * Déserializer un token d'authentification d'un format sous forme de chaîne de caractère.
	 *
	 * @param token Le token sous forme de chaîne de caractères.
	 * @return Le token ProConnect.
	 */
	default ProConnectAuthenticationToken deserialize(final String token) {
		if (token == null) {
			return null;
		}
		// An invalid Base64 string throws IllegalArgumentException, which this catch does not
		// handle.
		try (final ByteArrayInputStream bais = new ByteArrayInputStream(Base64.getDecoder().decode(token)); final ObjectInputStream ois = new ObjectInputStream(bais)) {
			// Stored data must match the current class definitions. A mismatch raises
			// InvalidClassException, an IOException, which is wrapped like the others.
			return (ProConnectAuthenticationToken) ois.readObject();
		} catch (ClassNotFoundException | IOException e) {
			throw new AccSecurityProConnectException(e);
		}

	}
}
