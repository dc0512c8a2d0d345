/*
 * Runs ProConnectSecurityContextRepository against Store, an in-memory persistence whose two maps
 * are keyed by session id and whose tokens go through the interface's own serialization. The tests
 * cover a context restored under a new session id when the client still presents the old one, and
 * the stored expiry pushed out only once the repository's interval has elapsed. They also cover
 * the token moved when the session id changes, and the purge listener starting or staying idle.
 */
package com.alredor.accelerator.security.proconnect.persistence;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;

import com.alredor.accelerator.security.proconnect.listener.ProConnectPurgeExpiredSessionsListener;
import com.alredor.accelerator.security.proconnect.login.ProConnectAuthenticationToken;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.context.SecurityContextImpl;
import org.springframework.security.oauth2.client.authentication.OAuth2AuthenticationToken;
import org.springframework.security.oauth2.core.user.DefaultOAuth2User;
import org.springframework.security.web.context.HttpRequestResponseHolder;
import org.springframework.security.web.session.HttpSessionIdChangedEvent;

class ProConnectSecurityContextRepositoryTest {

    /** Store that keeps the serialized tokens, as an application's table would. */
    static class Store implements ProConnectSessionPersistenceService {
        /**
         * Holds serialized tokens and their expiry times. save and deleteBySessionId change both
         * maps together, and the tests edit expirations directly to fake the passage of time.
         */
        final Map<String, String> tokens = new HashMap<>();
        final Map<String, LocalDateTime> expirations = new HashMap<>();

        public void save(String id, ProConnectAuthenticationToken token, LocalDateTime expiration) {
            // serializeToken is inherited from the interface as a default method, since Store
            // declares none itself.
            tokens.put(id, serializeToken(token));
            expirations.put(id, expiration);
        }

        public ProConnectAuthenticationToken getValidTokenBySessionId(String id) {
            return existsValidTokenBySessionId(id) ? deserialize(tokens.get(id)) : null;
        }

        public void updateExpirationDate(String id, LocalDateTime expiration) {
            expirations.put(id, expiration);
        }

        public void deleteBySessionId(String id) {
            tokens.remove(id);
            expirations.remove(id);
        }

        public boolean existsValidTokenBySessionId(String id) {
            // An expiry equal to now already counts as invalid. The tokens check comes first, so
            // an id without a stored token never reaches the expiry lookup.
            return tokens.containsKey(id) && expirations.get(id).isAfter(LocalDateTime.now());
        }

        public void purgeExpiredSessions() {
            throw new UnsupportedOperationException();
        }
    }

    private final Store store = new Store();

    @AfterEach
    void clearContext() {
        SecurityContextHolder.clearContext();
    }

    private static ProConnectAuthenticationToken token() {
        var user = new DefaultOAuth2User(List.of(), Map.of("sub", "jean"), "sub");
        return new ProConnectAuthenticationToken(new OAuth2AuthenticationToken(user, List.of(), "proconnect"), "jean", List.of());
    }

    /**
     * A null session stands for a request whose HTTP session is gone, and the requested id plays
     * the session cookie the browser still sends.
     */
    private static MockHttpServletRequest request(MockHttpSession session, String requestedSessionId) {
        var request = new MockHttpServletRequest();
        if (session != null) {
            session.setMaxInactiveInterval(1800);
            request.setSession(session);
        }
        request.setRequestedSessionId(requestedSessionId);
        return request;
    }

    @Test
    void savedContextIsRestoredUnderNewSessionWhenHttpSessionIsLost() {
        var repository = new ProConnectSecurityContextRepository(store, 60);
        var first = new MockHttpSession(null, "old");
        repository.saveContext(new SecurityContextImpl(token()), request(first, null), new MockHttpServletResponse());
        // The stored expiry follows the session's 1800-second timeout: a value past now plus 1790
        // leaves ten seconds for the test's own run time.
        assertThat(store.expirations.get("old")).isAfter(LocalDateTime.now().plusSeconds(1790));

        // A fresh session named new, while the browser asks for old, as after a restart or on
        // another instance.
        var request = request(new MockHttpSession(null, "new"), "old");
        assertThat(repository.containsContext(request)).isTrue();
        var context = repository.loadContext(new HttpRequestResponseHolder(request, new MockHttpServletResponse()));

        assertThat(context.getAuthentication()).isInstanceOf(ProConnectAuthenticationToken.class);
        assertThat(((ProConnectAuthenticationToken) context.getAuthentication()).<String>getUser()).isEqualTo("jean");
        // Loading moves the stored token to the live session id, so old is gone from the store.
        assertThat(store.tokens).containsOnlyKeys("new");

        // One second in the past makes the entry expired: containsContext answers false, and
        // loading gives a context with no authentication rather than null.
        store.expirations.put("new", LocalDateTime.now().minusSeconds(1));
        var expired = request(null, "new");
        assertThat(repository.containsContext(expired)).isFalse();
        assertThat(repository.loadContext(new HttpRequestResponseHolder(expired, new MockHttpServletResponse())).getAuthentication()).isNull();
    }

    @Test
    void expiryIsRefreshedOnlyAfterTheInterval() throws InterruptedException {
        var session = new MockHttpSession(null, "s");
        new ProConnectSecurityContextRepository(store, 60).saveContext(new SecurityContextImpl(token()), request(session, "s"), new MockHttpServletResponse());
        // Shortened to ten seconds so that a refresh, which sets about now plus 1800, can be told
        // apart.
        store.expirations.put("s", LocalDateTime.now().plusSeconds(10));

        new ProConnectSecurityContextRepository(store, 60).loadContext(new HttpRequestResponseHolder(request(session, "s"), new MockHttpServletResponse()));
        // An interval of 60 right after the save leaves the expiry untouched, even on a new
        // repository instance.
        assertThat(store.expirations.get("s")).isBefore(LocalDateTime.now().plusSeconds(11));

        var later = new HttpRequestResponseHolder(request(session, "s"), new MockHttpServletResponse());
        // Lets a few milliseconds pass so the elapsed time is above the zero interval used next.
        Thread.sleep(5);
        new ProConnectSecurityContextRepository(store, 0).loadContext(later);
        assertThat(store.expirations.get("s")).isAfter(LocalDateTime.now().plusSeconds(1790));

        // Requests closer together than the interval still refresh it once the interval has passed.
        var steady = new ProConnectSecurityContextRepository(store, 1);
        store.expirations.put("s", LocalDateTime.now().plusSeconds(10));
        for (int i = 0; i < 3; i++) {
            // Loads come roughly 0.4, 0.8 and 1.2 seconds in. No single gap reaches the interval
            // of 1 but their sum does, so the delay is not measured between consecutive requests.
            Thread.sleep(400);
            steady.loadContext(new HttpRequestResponseHolder(request(session, "s"), new MockHttpServletResponse()));
        }
        assertThat(store.expirations.get("s")).isAfter(LocalDateTime.now().plusSeconds(1790));
    }

    @Test
    void sessionIdChangeMovesTheStoredToken() {
        store.save("old", token(), LocalDateTime.now().plusMinutes(5));
        SecurityContextHolder.getContext().setAuthentication(token());
        // The event carries the session under its new id along with the previous id, as published
        // when a session's id changes.
        new ProConnectSecurityContextRepository(store, 60).onApplicationEvent(new HttpSessionIdChangedEvent(new MockHttpSession(null, "new"), "old"));
        assertThat(store.tokens).containsOnlyKeys("new");
    }

    @Test
    void expiredSessionsArePurgedOnScheduleUnlessDisabled() {
        var service = mock(ProConnectSessionPersistenceService.class);
        new ProConnectPurgeExpiredSessionsListener(service, 3600).onApplicationEvent(null);
        // Purging runs on another thread, hence the timeout: the first call is expected within two
        // seconds of the event, without waiting for 3600.
        verify(service, timeout(2000)).purgeExpiredSessions();

        var disabled = mock(ProConnectSessionPersistenceService.class);
        new ProConnectPurgeExpiredSessionsListener(disabled, 0).onApplicationEvent(null);
        // A value of 0 keeps the listener from purging.
        verify(disabled, never()).purgeExpiredSessions();
    }
}
