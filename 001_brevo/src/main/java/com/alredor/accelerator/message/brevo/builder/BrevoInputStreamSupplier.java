package com.alredor.accelerator.message.brevo.builder;

import java.io.IOException;
import java.io.InputStream;

/**
 * Interface simplifiée de {@link InputStream}.
 */
@FunctionalInterface
public interface BrevoInputStreamSupplier {

    /**
     * Retourne un input stream.
     *
     * @return Input stream
     * @throws IOException exception
     */
    InputStream getInputStream() throws IOException;

}
