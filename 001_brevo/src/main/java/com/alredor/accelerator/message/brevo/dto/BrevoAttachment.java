package com.alredor.accelerator.message.brevo.dto;

/**
 * DTO d'une pièce jointe d'un mail Brevo. Le contenu est écrit en Base64 par Jackson.
 */
public class BrevoAttachment {

    /** Nom de la pièce jointe */
    private final String name;

    /** Contenu de la pièce jointe */
    private final byte[] content;

    public BrevoAttachment(String name, byte[] content) {
        this.name = name;
        this.content = content;
    }

    public String getName() {
        return name;
    }

    public byte[] getContent() {
        return content;
    }

}
