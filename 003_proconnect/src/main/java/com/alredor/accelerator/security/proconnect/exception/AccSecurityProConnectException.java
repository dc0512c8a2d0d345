/*
 * Unchecked exception for ProConnect security failures, thrown for instance when a user's identity
 * provider is not among the allowed ones.
 */
package com.alredor.accelerator.security.proconnect.exception;

public class AccSecurityProConnectException extends RuntimeException {
    
    public AccSecurityProConnectException(String message) {
        super(message);
    }
    
    public AccSecurityProConnectException(String message, Throwable cause) {
        super(message, cause);
    }

    public AccSecurityProConnectException(Throwable cause) {
        super(cause);
    }
}
