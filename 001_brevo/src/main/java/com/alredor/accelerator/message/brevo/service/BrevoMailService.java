package com.alredor.accelerator.message.brevo.service;

import com.alredor.accelerator.message.brevo.builder.BrevoMailBuilder;
import com.alredor.accelerator.message.brevo.dto.BrevoMail;

/**
 * Envoi de mail. Service à utiliser pour envoyer un mail
 */
public interface BrevoMailService {
    
    /**
     * Envoi un mail
     *
     * @param builder Builder de mail Brevo
     */
    void sendMail(BrevoMailBuilder builder);

    /**
     * Envoi un mail
     *
     * @param mail Objet DTO du mail à envoyer
     */
    void sendMail(BrevoMail mail);
    
}
