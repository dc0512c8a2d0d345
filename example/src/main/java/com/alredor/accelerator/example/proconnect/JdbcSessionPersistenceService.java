/*
 * Implements the session persistence with JdbcTemplate, keeping one proconnect_session row per
 * session id with the token, serialized by the interface's methods, and its expiry. The two reads
 * only see rows whose expiration_date is after now. Expired rows therefore stay in the table,
 * invisible, until purgeExpiredSessions deletes them.
 */
package com.alredor.accelerator.example.proconnect;

import com.alredor.accelerator.security.proconnect.login.ProConnectAuthenticationToken;
import com.alredor.accelerator.security.proconnect.persistence.ProConnectSessionPersistenceService;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * Persists the ProConnect sessions in the proconnect_session table (schema.sql), so that a
 * restarted application, or another instance on the same database, restores them.
 */
@Service
public class JdbcSessionPersistenceService implements ProConnectSessionPersistenceService {

    private final JdbcTemplate jdbcTemplate;

    public JdbcSessionPersistenceService(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    @Override
    public void save(String sessionId, ProConnectAuthenticationToken token, LocalDateTime expirationDate) {
        // MERGE with KEY is H2's upsert, so saving an existing session id replaces its token and
        // expiry instead of adding a second row.
        jdbcTemplate.update("MERGE INTO proconnect_session (session_id, token, expiration_date) KEY (session_id) VALUES (?, ?, ?)",
                sessionId, serializeToken(token), expirationDate);
    }

    @Override
    public ProConnectAuthenticationToken getValidTokenBySessionId(String sessionId) {
        // Uses queryForList rather than queryForObject, which throws when no row matches; an empty
        // list gives null.
        List<String> tokens = jdbcTemplate.queryForList(
                "SELECT token FROM proconnect_session WHERE session_id = ? AND expiration_date > ?", String.class,
                sessionId, LocalDateTime.now());
        return tokens.isEmpty() ? null : deserialize(tokens.get(0));
    }

    @Override
    public void updateExpirationDate(String sessionId, LocalDateTime expirationDate) {
        // An unknown session id updates no row and raises nothing.
        jdbcTemplate.update("UPDATE proconnect_session SET expiration_date = ? WHERE session_id = ?", expirationDate, sessionId);
    }

    @Override
    public void deleteBySessionId(String sessionId) {
        jdbcTemplate.update("DELETE FROM proconnect_session WHERE session_id = ?", sessionId);
    }

    @Override
    public boolean existsValidTokenBySessionId(String sessionId) {
        Integer count = jdbcTemplate.queryForObject(
                "SELECT COUNT(*) FROM proconnect_session WHERE session_id = ? AND expiration_date > ?", Integer.class,
                sessionId, LocalDateTime.now());
        return count != null && count > 0;
    }

    @Override
    public void purgeExpiredSessions() {
        // The <= here is the complement of the > in the reads, so at any instant a row is either
        // readable or purgeable.
        jdbcTemplate.update("DELETE FROM proconnect_session WHERE expiration_date <= ?", LocalDateTime.now());
    }
}
