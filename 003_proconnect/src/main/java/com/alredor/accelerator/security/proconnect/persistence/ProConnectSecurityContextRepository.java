package com.alredor.accelerator.security.proconnect.persistence;

import com.alredor.accelerator.security.proconnect.login.ProConnectAuthenticationToken;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.time.LocalDateTime;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationListener;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.session.SessionIdChangedEvent;
import org.springframework.security.web.context.HttpRequestResponseHolder;
import org.springframework.security.web.context.HttpSessionSecurityContextRepository;
import org.springframework.security.web.context.SecurityContextRepository;

/**
 * Implémentation du {@link SecurityContextRepository} pour ProConnect.
 * Permettant de gérer la sérialisation des informations du token ProConnect en fonction des options du module.
 *
 */
public class ProConnectSecurityContextRepository implements SecurityContextRepository, ApplicationListener<SessionIdChangedEvent> {

	private static final Logger LOGGER = LoggerFactory.getLogger(ProConnectSecurityContextRepository.class);

	/** Attribut de session portant l'heure (ms) de la dernière persistance de la date d'expiration. */
	protected static final String PERSISTENCE_TIME_ATTRIBUTE = ProConnectSecurityContextRepository.class.getName() + ".PERSISTENCE_TIME";

	protected final HttpSessionSecurityContextRepository httpSessionRepository;
	protected final ProConnectSessionPersistenceService sessionPersistenceService;
	protected final long sessionPersistenceInterval;

	public ProConnectSecurityContextRepository(final ProConnectSessionPersistenceService sessionPersistenceService, final long sessionPersistenceInterval) {
		super();
		this.httpSessionRepository = new HttpSessionSecurityContextRepository();
		this.sessionPersistenceService = sessionPersistenceService;
		// Seconds are converted to milliseconds to compare with the last persistence time, so 60
		// becomes 60000.
		this.sessionPersistenceInterval = sessionPersistenceInterval * 1000;
	}

	@Override
	public void saveContext(final SecurityContext ctx, final HttpServletRequest request, final HttpServletResponse response) {
		// On sauvegarde systématiquement
		httpSessionRepository.saveContext(ctx, request, response);

		final Authentication authentication = ctx.getAuthentication();
		if (authentication instanceof ProConnectAuthenticationToken token) {
			LOGGER.debug("Sauvegarde du token {}", token);
			// getSession() creates a session if none exists. The row is keyed by the current id
			// and expires after the session's max inactive interval.
			this.sessionPersistenceService.save(request.getSession().getId(), token, computeExpirationDate(request.getSession()));
			request.getSession().setAttribute(PERSISTENCE_TIME_ATTRIBUTE, System.currentTimeMillis());
		}
	}

	@Override
	public SecurityContext loadContext(final HttpRequestResponseHolder requestResponseHolder) {
		// getSession(false) is used so that loading a context never creates a session.
		final String currentSessionId = requestResponseHolder.getRequest().getSession(false) != null ? requestResponseHolder.getRequest().getSession(false).getId() : null;
		SecurityContext context = httpSessionRepository.loadContext(requestResponseHolder);
		// On met à jour la date d'expiration lorsque l'intervalle de persistance est dépassé
		if (currentSessionId != null //
				&& context.getAuthentication() instanceof ProConnectAuthenticationToken //
				&& System.currentTimeMillis() - (long) Objects.requireNonNullElse(requestResponseHolder.getRequest().getSession().getAttribute(PERSISTENCE_TIME_ATTRIBUTE), 0L) > this.sessionPersistenceInterval) {
			// While the expiration was persisted within the interval, this is skipped to avoid a store
			// write on every request.
			this.sessionPersistenceService.updateExpirationDate(currentSessionId, computeExpirationDate(requestResponseHolder.getRequest().getSession()));
			requestResponseHolder.getRequest().getSession().setAttribute(PERSISTENCE_TIME_ATTRIBUTE, System.currentTimeMillis());
		}
		// The store is consulted only when the HTTP session has no authentication. It is searched
		// first by the current id, then by the id the client sent if the container gave it a
		// different session.
		if (context.getAuthentication() == null) {
			ProConnectAuthenticationToken token = null;
			if (currentSessionId != null) {
				token = this.sessionPersistenceService.getValidTokenBySessionId(currentSessionId);
			}
			final String requestedSessionId = requestResponseHolder.getRequest().getRequestedSessionId();
			if (token == null && requestedSessionId != null && !requestedSessionId.equals(currentSessionId)) {
				token = this.sessionPersistenceService.getValidTokenBySessionId(requestedSessionId);
			}
			if (token != null) { // Si on trouve le token, on charge le contexte
				LOGGER.debug("Chargement du token {}", token);
				context = SecurityContextHolder.createEmptyContext();
				context.setAuthentication(token);
				// This persists the token under the current id before the old row is removed, so
				// the token stays in the store throughout.
				saveContext(context, requestResponseHolder.getRequest(), requestResponseHolder.getResponse());
				// On supprime la session précédente avec un nouvel id
				if (requestedSessionId != null && !requestedSessionId.equals(currentSessionId)) {
					this.sessionPersistenceService.deleteBySessionId(requestedSessionId);
				}
			}
		}
		return context;
	}

	/**
	 * Expiration is now plus the max inactive interval, so 1800 s at 10:00 gives 10:30. An
	 * interval of zero or below gives a date at or before now.
	 */
	protected LocalDateTime computeExpirationDate(final HttpSession session) {
		return LocalDateTime.now().plusSeconds(session.getMaxInactiveInterval());
	}

	@Override
	public boolean containsContext(final HttpServletRequest request) {
		if (httpSessionRepository.containsContext(request)) { // Si la session contient le contexte
			return true;
		}
		// On vérifie qu'un contexte matche les sessionId courant et demandé
		final String sessionId = request.getSession(false) != null ? request.getSession(false).getId() : null;
		if (sessionId != null && this.sessionPersistenceService.existsValidTokenBySessionId(sessionId)) {
			return true;
		}
		// Falls back to the id the client sent, in the same order as loadContext.
		if (request.getRequestedSessionId() != null) {
			return this.sessionPersistenceService.existsValidTokenBySessionId(request.getRequestedSessionId());
		}
		return false;
	}

	@Override
	public void onApplicationEvent(final SessionIdChangedEvent event) {
		// Only servlet sessions are handled. The old row is always deleted, and the token is saved
		// again under the new id only if this thread's context holds a ProConnect token.
		if (event.getSource() instanceof HttpSession session) {
			// L'id de session a changé -> on supprime l'ancienne session et on sauvegarde
			this.sessionPersistenceService.deleteBySessionId(event.getOldSessionId());
			final Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
			if (authentication instanceof ProConnectAuthenticationToken token) {
				LOGGER.debug("Changement de l'id de session pour le token {}", token);
				this.sessionPersistenceService.save(event.getNewSessionId(), token, computeExpirationDate(session));
			}
		}
	}
}
