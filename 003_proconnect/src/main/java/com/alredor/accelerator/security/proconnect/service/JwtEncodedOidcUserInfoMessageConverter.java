/*
 * Turns HTTP responses with the application/jwt content type into a map of claims. It reads the
 * whole body as UTF-8 text and decodes it with a Nimbus JWT decoder. The decoder is built once in
 * the constructor from the issuer location and shared by every read. readInternal passes its class
 * to read, so both entry points decode the same way.
 */
package com.alredor.accelerator.security.proconnect.service;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.springframework.http.HttpInputMessage;
import org.springframework.http.HttpOutputMessage;
import org.springframework.http.MediaType;
import org.springframework.http.converter.AbstractGenericHttpMessageConverter;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.http.converter.HttpMessageNotWritableException;
import org.springframework.security.oauth2.jwt.NimbusJwtDecoder;
import org.springframework.web.client.RestTemplate;

/**
 * {@link AbstractGenericHttpMessageConverter} that reads a JWT encoded OIDC User info response
 * and returns its claims.
 */
public class JwtEncodedOidcUserInfoMessageConverter extends AbstractGenericHttpMessageConverter<Map<String, Object>> {

	protected final NimbusJwtDecoder jwtDecoder;

	public JwtEncodedOidcUserInfoMessageConverter(final RestTemplate restTemplate, final String issuer) {
		// Only application/jwt is registered, so the template picks this converter just for
		// responses declaring that content type.
		super(MediaType.valueOf("application/jwt"));
		// The issuer location is where the decoder finds the provider's metadata and signing keys.
		final var builder = NimbusJwtDecoder.withIssuerLocation(issuer);
		if (restTemplate != null) {
			// Passing the caller's template makes the metadata and key fetches share its request
			// factory and error handler; with null the decoder keeps its own client.
			builder.restOperations(restTemplate);
		}
		this.jwtDecoder = builder.build();
	}

	@Override
	public Map<String, Object> read(final Type type, final Class<?> contextClass, final HttpInputMessage inputMessage)
			throws IOException, HttpMessageNotReadableException {
		try (final InputStream in = inputMessage.getBody()) {
			// A compact JWT is plain text, so the full body is buffered before decoding.
			final String infoDataAsJwt = new String(in.readAllBytes(), StandardCharsets.UTF_8);

			// decode checks the signature and throws a JwtException on a bad token rather than
			// returning partial claims.
			return jwtDecoder.decode(infoDataAsJwt).getClaims();
		}

	}

	@Override
	protected void writeInternal(final Map<String, Object> t, final Type type, final HttpOutputMessage outputMessage)
			throws IOException, HttpMessageNotWritableException {
		throw new AssertionError("Not implemented");
	}

	@Override
	protected Map<String, Object> readInternal(final Class<? extends Map<String, Object>> clazz,
			final HttpInputMessage inputMessage) throws IOException, HttpMessageNotReadableException {
		// The requested class serves as the target type, and the context class is passed as null.
		return read(clazz, null, inputMessage);
	}

}
