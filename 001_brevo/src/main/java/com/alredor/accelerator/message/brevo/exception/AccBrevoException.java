/*
 * Unchecked exception for the Brevo mail code, so callers need not declare it; each constructor
 * passes its arguments straight to RuntimeException.
 */
package com.alredor.accelerator.message.brevo.exception;

/**
 * Exception propre aux accélérateurs
 */
public class AccBrevoException extends RuntimeException {

    public AccBrevoException(final String message) {
        super(message);
    }

    public AccBrevoException(final String message, final Throwable cause) {
        super(message, cause);
    }

    /**
     * With only a cause, RuntimeException takes the cause's toString as the message; the mail
     * builder uses this to wrap read failures.
     */
    public AccBrevoException(final Throwable cause) {
        super(cause);
    }
}
