package com.alredor.accelerator.security.proconnect.listener;

import com.alredor.accelerator.security.proconnect.persistence.ProConnectSessionPersistenceService;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.boot.context.event.ApplicationStartedEvent;
import org.springframework.context.ApplicationListener;

/**
 * Listener entrainant la planification de la tâche de purge des sessions expirées.
 */
public class ProConnectPurgeExpiredSessionsListener implements ApplicationListener<ApplicationStartedEvent>, DisposableBean {

	private static final Logger LOGGER = LoggerFactory.getLogger(ProConnectPurgeExpiredSessionsListener.class);

	protected final ProConnectSessionPersistenceService sessionPersistenceService;
	protected final int interval;

	protected ScheduledExecutorService executor;

	public ProConnectPurgeExpiredSessionsListener(final ProConnectSessionPersistenceService sessionPersistenceService, final int interval) {
		this.sessionPersistenceService = sessionPersistenceService;
		this.interval = interval;
	}

	@Override
	public void onApplicationEvent(final ApplicationStartedEvent event) {
		// An interval of zero or below disables the purge entirely, and no executor is created.
		if (interval > 0) {
			LOGGER.info("Planification de la purge des sessions toutes les {} secondes", interval);
			// A single thread runs the purge, so a slow run delays the next one instead of
			// overlapping it.
			this.executor = Executors.newScheduledThreadPool(1);
			// The first purge runs right at startup, then every interval seconds. A run that throws
			// is logged and the later runs still take place.
			this.executor.scheduleAtFixedRate(purgeExpiredSessions(), 0, interval, TimeUnit.SECONDS);
		}
	}

	protected Runnable purgeExpiredSessions() {
		return () -> {
			LOGGER.info("Purge des sessions expirées");
			try {
				this.sessionPersistenceService.purgeExpiredSessions();
			} catch (RuntimeException e) {
				LOGGER.error("Erreur lors de la purge des sessions expirées", e);
			}
		};
	}

	@Override
	public void destroy() {
		// On arrête la planification à la fermeture du contexte
		if (this.executor != null) {
			this.executor.shutdown();
		}
	}
}
