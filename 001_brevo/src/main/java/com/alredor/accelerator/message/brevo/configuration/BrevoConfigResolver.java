package com.alredor.accelerator.message.brevo.configuration;

import java.util.Arrays;
import java.util.List;

/**
 * Résolution des propriétés de configuration Brevo.
 */
@FunctionalInterface
public interface BrevoConfigResolver {

    /**
     * Retourne la valeur d'une propriété.
     *
     * @param name Nom de la propriété
     * @return Valeur, ou null si elle n'est pas définie
     */
    String getProperty(String name);

    /**
     * Retourne la valeur d'une propriété sans les espaces de début et de fin.
     *
     * @param name Nom de la propriété
     * @return Valeur nettoyée, ou null si elle n'est pas définie
     */
    default String getTrimProperty(String name) {
        String value = getProperty(name);
        return value != null ? value.trim() : null;
    }

    /**
     * Retourne une propriété dont les valeurs sont séparées par des virgules.
     *
     * @param name Nom de la propriété
     * @return Liste des valeurs non vides, vide si la propriété n'est pas définie
     */
    default List<String> getPropertyAsList(String name) {
        String value = getProperty(name);
        if (value == null) {
            return List.of();
        }
        return Arrays.stream(value.split(",")).map(String::trim).filter(s -> !s.isEmpty()).toList();
    }

    /**
     * Retourne une propriété numérique.
     *
     * @param name Nom de la propriété
     * @return Valeur entière, ou null si elle n'est pas définie
     */
    default Integer getPropertyAsInt(String name) {
        String value = getTrimProperty(name);
        return value != null ? Integer.valueOf(value) : null;
    }

    /**
     * Retourne une propriété booléenne.
     *
     * @param name Nom de la propriété
     * @return true uniquement si la valeur est "true"
     */
    default boolean getPropertyAsBoolean(String name) {
        return Boolean.parseBoolean(getTrimProperty(name));
    }
}
