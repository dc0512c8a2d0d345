package com.alredor.accelerator.message.brevo.dto;

/**
 * DTO de l'expéditeur d'un mail Brevo.
 */
public class BrevoSender {

    /** Adresse email de l'expéditeur */
    private final String email;

    public BrevoSender(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

}
