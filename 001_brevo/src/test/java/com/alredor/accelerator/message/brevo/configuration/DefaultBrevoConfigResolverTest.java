/*
 * Checks how the default resolver layers its sources. A delegate lookup comes first, then a
 * properties file whose values may name environment variables with defaults. The variable syntax
 * is also tested on its own.
 */
package com.alredor.accelerator.message.brevo.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Map;

import org.junit.jupiter.api.Test;

class DefaultBrevoConfigResolverTest {

    @Test
    void fileValuesUseEnvironmentDefaultsAndDelegateOverridesThem() {
        Map<String, String> overrides = Map.of("accelerator.message.brevo.mode", "file",
                "accelerator.message.brevo.from", "");
        // Map::get returns null for keys the map lacks, so those keys fall through to the file.
        DefaultBrevoConfigResolver resolver = new DefaultBrevoConfigResolver(overrides::get);

        assertEquals("file", resolver.getProperty("accelerator.message.brevo.mode"));
        // Timeout and URL come from the file defaults, since the delegate has no such keys.
        assertEquals(30000, resolver.getPropertyAsInt("accelerator.message.brevo.timeout"));
        assertEquals("https://api.brevo.com/v3", resolver.getProperty("accelerator.message.brevo.url"));
        // Une valeur vide du délégué laisse place au fichier, où la valeur par défaut vide n'est pas chargée
        assertNull(resolver.getProperty("accelerator.message.brevo.from"));
        // Without a delegate, mode comes from the file alone.
        assertEquals("disabled", new DefaultBrevoConfigResolver().getProperty("accelerator.message.brevo.mode"));
    }

    @Test
    void environmentVariableSyntax() {
        DefaultBrevoConfigResolver resolver = new DefaultBrevoConfigResolver();
        assertEquals(System.getenv("PATH"), resolver.computeEnvVariableIfNeeded("${PATH:inutile}"));
        // Only the first colon separates the name from the default, so a default that contains a
        // colon is kept whole.
        assertEquals("a:b", resolver.computeEnvVariableIfNeeded("${ACC_BREVO_UNSET_VARIABLE:a:b}"));
        // An unset variable with no default resolves to null, not to the raw placeholder.
        assertNull(resolver.computeEnvVariableIfNeeded("${ACC_BREVO_UNSET_VARIABLE}"));
        // A value without the placeholder syntax is returned as is.
        assertEquals("brut", resolver.computeEnvVariableIfNeeded("brut"));
    }
}
