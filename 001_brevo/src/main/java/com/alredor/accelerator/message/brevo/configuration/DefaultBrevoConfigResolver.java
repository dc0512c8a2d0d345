package com.alredor.accelerator.message.brevo.configuration;

import com.alredor.accelerator.message.brevo.exception.AccBrevoException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolves settings from /acc-brevo.properties on the classpath, with an optional delegate that
 * overrides them.
 */
public class DefaultBrevoConfigResolver implements BrevoConfigResolver {

    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultBrevoConfigResolver.class);

    private final Map<String, String> config = new HashMap<>();

    private final BrevoConfigResolver delegate;

    public DefaultBrevoConfigResolver() {
        this(null);
    }

    public DefaultBrevoConfigResolver(BrevoConfigResolver delegate) {
        this.delegate = delegate;
        loadDefaultConfiguration();
    }

    /**
     * Can be called again: keys are added or overwritten, never removed.
     */
    public void loadDefaultConfiguration() {
        try {
            final Properties properties = new Properties();
            try (var input = DefaultBrevoConfigResolver.class.getResourceAsStream("/acc-brevo.properties")) {
                properties.load(input);
            }
            // On charge la configuration par défaut
            properties.forEach((k, v) -> {
                // Entries whose value ends up null or blank are not stored, so getProperty returns
                // null for them.
                if (k instanceof String key && v instanceof String value) {
                    // On nettoie la valeur
                    value = value.trim();
                    // On charge la valeur avec une éventuelle variable d'environnement
                    value = computeEnvVariableIfNeeded(value);
                    // Si la valeur existe, on la charge en propriété, sinon, on laisse la valeur null
                    if (value != null && !value.trim().isEmpty()) {
                        config.put(key, value);
                    }
                }
            });

            if (LOGGER.isDebugEnabled()) {
                // Seules les clés sont tracées, les valeurs pouvant contenir des secrets
                LOGGER.debug(config.keySet().toString());
            }

        } catch (IOException e) {
            throw new AccBrevoException("Erreur lors du chargement de la configuration", e);
        }
    }

    /**
     * Example: "${A:b:c}" reads environment variable A and falls back to "b:c", because the first
     * colon splits the name from the default. "${A}" with A unset yields null. Text around the
     * variable is kept: "http://${H:localhost}/v3" gives "http://localhost/v3".
     */
    protected String computeEnvVariableIfNeeded(String value) {
        // Trouve le début et la fin de la variable d'environnement La syntaxe valide est ${...}
        int varStartIdx = value.indexOf("${");
        int varEndIdx = value.indexOf("}", varStartIdx);
        if (varStartIdx != -1 && varEndIdx != -1) {
            final String prefix = value.substring(0, varStartIdx);
            final String suffix = value.substring(varEndIdx + 1);
            value = value.substring(varStartIdx + 2, varEndIdx);
            // Recherche d'une valeur par défaut dans la variable.
            // Si par exemple, ${VAR_X:defaut}, la valeur par defaut est defaut,
            // et la variable d'environnement à aller chercher dans l'OS est VAR_X
            // Sinon, s'il n'y a pas de valeur par défaut (ex : ${VAR_X}),
            // la valeur par défaut est null
            int idx = value.indexOf(':');
            String defaultValue = null;
            if (idx != -1) {
                defaultValue = value.substring(idx + 1);
                value = value.substring(0, idx);
            }
            // On charge la valeur l'environnement à chercher dans l'OS, sinon,
            // si elle n'existe pas, la valeur par défaut
            value = System.getenv(value);
            value = value != null ? value : defaultValue;
            value = value != null ? prefix + value + suffix : null;
        }
        return value;
    }

    @Override
    public String getProperty(String name) {
        // A delegate value wins unless it is null or empty; otherwise the file value is used.
        if (delegate != null) {
            String value = delegate.getProperty(name);
            if (value != null && !value.isEmpty()) {
                return value;
            }
        }
        return config.get(name);
    }
}
