package com.alredor.accelerator.message.brevo.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * DTO d'un mail Brevo. Structure de mail qui doit être envoyé au format JSON à Brevo. Voir l'API de Brevo.
 */
public class BrevoMail {

    /** Expéditeur */
    private BrevoSender sender;

    /** Sujet */
    private String subject;

    /** Contenu au format html */
    private String htmlContent;

    /** Destinataires To */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private final List<BrevoRecipient> to = new ArrayList<>();

    /** Destinataires en copie */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private final List<BrevoRecipient> cc = new ArrayList<>();

    /** Destinataires en copie cachée */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private final List<BrevoRecipient> bcc = new ArrayList<>();

    /** Pièces jointes */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private final List<BrevoAttachment> attachment = new ArrayList<>();

    /** Headers */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private final Map<String, String> headers = new HashMap<>();

    public BrevoSender getSender() {
        return sender;
    }

    public void setSender(BrevoSender sender) {
        this.sender = sender;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getHtmlContent() {
        return htmlContent;
    }

    public void setHtmlContent(String htmlContent) {
        this.htmlContent = htmlContent;
    }

    /**
     * Live lists with no setters: callers and BrevoMailServiceImpl add to them, clear them and
     * refill them in place.
     */
    public List<BrevoRecipient> getTo() {
        return to;
    }

    public List<BrevoRecipient> getCc() {
        return cc;
    }

    public List<BrevoRecipient> getBcc() {
        return bcc;
    }

    public List<BrevoAttachment> getAttachment() {
        return attachment;
    }

    /**
     * Filled by the service and serialised into the JSON body as the headers property. With a
     * default ObjectMapper, sender, subject and htmlContent are written even when null, while
     * empty lists and maps are left out.
     */
    public Map<String, String> getHeaders() {
        return headers;
    }

}
