/*
 * Runs the pushed authorization request servlet and the reference store servlet in one embedded
 * Jetty server on a free local port, and posts URL-encoded forms to it with the JDK HTTP client.
 * Setup registers, in the host's client manager, a client flagged as requiring signed requests
 * whose key set holds a freshly made RSA key, so request objects signed with that key can be
 * checked. The two servlet mappings differ only in PFBaseURL: one is the server's own base URL,
 * the other points under /none, where nothing is mapped, and the test for that mapping expects 500
 * with server_error.
 */
package com.teltatec.cdr.par;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.jose4j.jwk.JsonWebKeySet;
import org.jose4j.jwk.RsaJsonWebKey;
import org.jose4j.jwk.RsaJwkGenerator;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.sourceid.host.ReferenceStoreServlet;
import org.sourceid.oauth20.domain.Client;
import org.sourceid.saml20.domain.mgmt.MgmtFactory;

/** 001's own servlet, with the host's reference store beside it. */
public class PARRequestServletTest {
    /**
     * Shared by setup, which publishes it in the client's key set, and requestObject, which signs
     * with its private part; the key id k1 ties the signature to that key.
     */
    private static RsaJsonWebKey key;
    private static Server server;
    private static String baseUrl;

    @BeforeClass
    public static void start() throws Exception {
        key = RsaJwkGenerator.generateJwk(2048);
        key.setKeyId("k1");
        Client client = new Client();
        client.setClientId("signing-client");
        client.setRequireSignedRequests(true);
        client.setJwks(new JsonWebKeySet(key).toJson());
        MgmtFactory.getClientManager().addClient(client);
        int port;
        // Binding port 0 makes the system choose a free port, which is read and released so the
        // base URL is known before the servlets are configured with it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        baseUrl = "http://localhost:" + port;
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(PARRequestServlet.class, "/as/par").setInitParameter("PFBaseURL", baseUrl);
        context.addServlet(PARRequestServlet.class, "/as/par-unstored").setInitParameter("PFBaseURL", baseUrl + "/none");
        context.addServlet(ReferenceStoreServlet.class, "/ext/ref/dropoff");
        server = new Server(port);
        server.setHandler(context);
        server.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    @Test
    public void verifiedRequestObjectIsDroppedOff() throws Exception {
        // The request object is sent as the request parameter, next to a client_id that names the
        // same client as its claims.
        HttpResponse<String> response = post("/as/par", "client_id=signing-client&request=" + requestObject());
        assertEquals(201, response.statusCode());
        // A success answers 201 with a request_uri that starts with this URN prefix.
        assertTrue(response.body().contains("urn:ietf:params:oauth:request_uri:"));
    }

    @Test
    public void failedDropOffIsNotASuccess() throws Exception {
        HttpResponse<String> response = post("/as/par-unstored", "client_id=signing-client&request=" + requestObject());
        assertEquals(500, response.statusCode());
        assertTrue(response.body().contains("server_error"));
    }

    @Test
    public void clientThatRequiresSignedRequestsSendsNone() throws Exception {
        // No request object is sent, so the client that requires signed requests is refused with
        // 400.
        assertEquals(400, post("/as/par", "client_id=signing-client&response_type=code").statusCode());
    }

    private static String requestObject() throws Exception {
        JwtClaims claims = new JwtClaims();
        claims.setClaim("client_id", "signing-client");
        claims.setClaim("response_type", "code");
        // Expires five minutes ahead, long enough for every test in the class.
        claims.setExpirationTimeMinutesInTheFuture(5);
        JsonWebSignature jws = new JsonWebSignature();
        jws.setPayload(claims.toJson());
        jws.setKey(key.getPrivateKey());
        jws.setKeyIdHeaderValue("k1");
        jws.setAlgorithmHeaderValue("RS256");
        return jws.getCompactSerialization();
    }

    private static HttpResponse<String> post(String path, String form) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(baseUrl + path))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
    }
}
