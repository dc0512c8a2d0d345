package com.alredor.accelerator.message.brevo.dto;

/**
 * DTO d'un destinataire d'un mail Brevo.
 */
public class BrevoRecipient {

    /** Adresse email du destinataire */
    private final String email;

    public BrevoRecipient(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

}
