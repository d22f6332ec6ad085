package com.teltatec.cdr.par.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * HTTP(S) client, with mutual TLS when a client key store is given.
 */
public final class MASSLClient {
	
	private MASSLClient() {
	}
	
	/**
	 * @param clientKeyStore the key store that authenticates this side of a TLS connection, or null
	 * @param keyStorePassword the password of its keys, or null
	 * @param followRedirects whether redirects are followed
	 * @param timeoutMillis the connect and read timeouts
	 */
	public static HttpResponseObj executeHTTP(String url, String method, Map<String, String> headers, String body,
			KeyStore clientKeyStore, String keyStorePassword, boolean followRedirects, int timeoutMillis)
			throws IOException, GeneralSecurityException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// Only an HTTPS connection takes the client key store. For plain http the key store is
		// ignored.
		if (clientKeyStore != null && connection instanceof HttpsURLConnection) {
			KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keyManagerFactory.init(clientKeyStore, keyStorePassword == null ? null : keyStorePassword.toCharArray());
			SSLContext sslContext = SSLContext.getInstance("TLS");
			// Null trust managers and random source leave the platform defaults in charge of which
			// servers are trusted.
			sslContext.init(keyManagerFactory.getKeyManagers(), null, null);
			((HttpsURLConnection) connection).setSSLSocketFactory(sslContext.getSocketFactory());
		}
		connection.setRequestMethod(method);
		connection.setInstanceFollowRedirects(followRedirects);
		connection.setConnectTimeout(timeoutMillis);
		connection.setReadTimeout(timeoutMillis);
		// Request properties must be set before getOutputStream or getResponseCode, because either
		// one connects.
		headers.forEach(connection::setRequestProperty);
		// A null or empty body sends no request body at all.
		if (body != null && !body.isEmpty()) {
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		int statusCode = connection.getResponseCode();
		// getInputStream throws for statuses of 400 and above, so the error stream is read
		// instead. That stream may be null, which gives an empty body.
		try (InputStream in = statusCode < 400 ? connection.getInputStream() : connection.getErrorStream()) {
			return new HttpResponseObj(statusCode, in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}
}
