package com.alredor.accelerator.message.brevo.enums;

/**
 * Mode d'envoi
 */
public enum BrevoMode {
    /** Activé */
    ENABLED,

    /** Désactivé */
    DISABLED,

    /** Envoi Brevo en mode sandbox */
    SENDBOX,

    /** Mode test */
    TEST,

    /** Mode fichier */
    FILE
}
