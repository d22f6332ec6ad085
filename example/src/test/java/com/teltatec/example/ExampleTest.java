/*
 * Drives the example's server over HTTP: pushing authorization requests, using the returned
 * request_uri at the authorization endpoint, saving the plug-in configuration, and registering
 * clients and then reading, updating and deleting them. Setup makes three RSA keys, serves the
 * register's and the client's key sets from a JDK HttpServer on its own port, and starts the
 * example server on a free port, with host data holding one PAR client and two arrangements. A
 * registration is a request JWT signed with the client key that carries a software statement
 * signed with the register key, and the statement's jwks_uri points at the client's key set. All
 * tests share one server and its stored state, so each registration test registers its own client.
 */
package com.teltatec.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.teltatec.cdr.par.PARRequestServlet;
import com.teltatec.clientregistration.utilities.CDRAURequestUtilities;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.jose4j.jwk.JsonWebKeySet;
import org.jose4j.jwk.RsaJsonWebKey;
import org.jose4j.jwk.RsaJwkGenerator;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.sourceid.saml20.adapter.gui.validation.ValidationException;
import org.sourceid.saml20.domain.mgmt.MgmtFactory;

/** The extensions' uses, over HTTP, against the example's wiring. Single quotes in JSON literals stand for double ones. */
public class ExampleTest {
    /**
     * Stripping this prefix from a request_uri leaves the reference that the pick-up path takes as
     * REF.
     */
    private static final String PREFIX = "urn:ietf:params:oauth:request_uri:";
    private static final String CB = "https://client.example/cb";
    private static final String CB2 = "https://client.example/cb2";
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    private static RsaJsonWebKey clientKey;
    private static RsaJsonWebKey registerKey;
    /**
     * Made with the register's key id but new key material, so what it signs names a key in the
     * served register set yet fails signature verification.
     */
    private static RsaJsonWebKey forgedKey;
    private static HttpServer keySets;
    private static Server server;
    private static int port;
    private static String host;
    private static String pluginConfiguration;

    @BeforeClass
    public static void start() throws Exception {
        clientKey = key("client");
        registerKey = key("register");
        forgedKey = key("register");
        // Port 0 lets the system choose a port; getAddress().getPort() reads it back when the key
        // set URLs are built.
        keySets = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        serve("/register", registerKey);
        serve("/software", clientKey);
        keySets.start();
        // The port is found by binding port 0 and releasing it, so host and the JWT audiences can
        // be built before the server starts.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        host = "localhost:" + port;
        // Field values keyed by field name; the issuer register and the JWKS URL of the served
        // register set match the software statement's iss and signing key.
        pluginConfiguration = "{'Issuer':'register','JWKS URL':'http://localhost:" + keySets.getAddress().getPort()
                + "/register','CDR Access Token Manager':'atm','RSA':'true'}";
        // par-client requires signed requests and holds the client key set; arrangement-1 belongs
        // to par-client and arrangement-2 to another-client, which
        // arrangementIsValidForItsOwnClientOnly relies on.
        server = Example.start(port, json(pluginConfiguration),
                json("{'clients':[{'client_id':'par-client','redirect_uris':['" + CB + "'],'require_signed_requests':true,'jwks':"
                        + new JsonWebKeySet(clientKey).toJson() + "}],"
                        + "'cdr_arrangements':{'arrangement-1':'par-client','arrangement-2':'another-client'}}"));
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
        keySets.stop(0);
    }

    // Push an authorization request.
    @Test
    public void pushedRequestIsAnsweredWithARequestUri() throws Exception {
        HttpResponse<String> response = push(assertion(clientKey), requestObject());
        assertEquals(201, response.statusCode());
        JSONObject body = json(response.body());
        // json-simple reads JSON integers as Long, hence 30L.
        assertEquals(30L, body.get("expires_in"));
        // For example urn:ietf:params:oauth:request_uri:abc yields abc.
        String reference = ((String) body.get("request_uri")).substring(PREFIX.length());
        // The pick-up answers the stored parameters as JSON, so the pushed client_id can be read
        // from it.
        assertEquals("par-client", json(send("GET", "/ext/ref/pickup?REF=" + reference, null).body()).get("client_id"));
    }

    @Test
    public void pushedRequestRefusals() throws Exception {
        // No client assertion at all is refused with 401.
        assertError(401, "invalid_client", push(null, requestObject()));
        // The forged key's kid is not in par-client's key set, so the assertion cannot be
        // verified.
        assertError(401, "invalid_client", push(assertion(forgedKey), requestObject()));
        // CB2 is not among par-client's registered redirect URIs.
        assertError(400, "invalid_redirect_uri", push(assertion(clientKey), with(requestObject(), "redirect_uri", CB2)));
        // The scope here is accounts, unlike the openid bank:accounts.basic:read the successful
        // pushes use.
        assertError(400, "invalid_request_object", push(assertion(clientKey), with(requestObject(), "scope", "accounts")));
        // A request object that itself carries a request_uri is refused.
        assertError(400, "invalid_request_object", push(assertion(clientKey), with(requestObject(), "request_uri", PREFIX + "1")));
        // No request object, and client_id names another-client while the assertion is
        // par-client's.
        assertError(400, "invalid_request", push("client_assertion=" + assertion(clientKey) + "&client_id=another-client&response_type=code"));
        // abc.def is not a readable JWT.
        assertError(400, "invalid_request_object", push("client_assertion=" + assertion(clientKey) + "&request=abc.def"));
    }

    @Test
    public void failedDropOffIsNotASuccess() throws Exception {
        ServletContextHandler context = new ServletContextHandler();
        // PFBaseURL points under /none on the main server, where nothing is mapped, so this
        // servlet's drop-off has nowhere to go and the test expects 500 with server_error.
        context.addServlet(PARRequestServlet.class, "/as/par").setInitParameter("PFBaseURL", "http://" + host + "/none");
        // Port 0 is chosen by the system and read back from the first connector once the server
        // has started.
        Server unstored = new Server(0);
        unstored.setHandler(context);
        unstored.start();
        try {
            // The started server's only connector is a ServerConnector, which gives the chosen
            // port.
            URI par = URI.create("http://localhost:" + ((ServerConnector) unstored.getConnectors()[0]).getLocalPort() + "/as/par");
            HttpResponse<String> response = HTTP.send(HttpRequest.newBuilder(par).header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString("client_assertion=" + assertion(clientKey) + "&request="
                            + sign(clientKey, requestObject()))).build(), HttpResponse.BodyHandlers.ofString());
            assertError(500, "server_error", response);
        } finally {
            unstored.stop();
        }
    }

    @Test
    public void arrangementIsValidForItsOwnClientOnly() {
        assertEquals("arrangement-1", CDRAURequestUtilities.getValidatedArrangementId("par-client", "arrangement-1", null));
        assertNull(CDRAURequestUtilities.getValidatedArrangementId("par-client", "arrangement-2", null));
    }

    // Use the request_uri.
    @Test
    public void requestUriRestoresThePushedParametersOnce() throws Exception {
        // requestUri pushes a new request on each call, so no reference is shared with another
        // test.
        String query = "/as/authorization.oauth2?client_id=par-client&request_uri=" + requestUri();
        JSONObject received = json(send("GET", query, null).body());
        assertEquals("code", received.get("response_type"));
        assertNotNull(received.get("request"));
        // The request_uri is replaced by the pushed parameters, including the request object
        // itself.
        assertFalse(received.containsKey("request_uri"));
        // The same request_uri used a second time is refused, so a reference can be picked up only
        // once.
        HttpResponse<String> again = send("GET", query, null);
        assertEquals(400, again.statusCode());
        assertTrue(again.body().contains("Unknown or invalid request_uri"));
    }

    @Test
    public void requestUriRefusals() throws Exception {
        // A request_uri without the expected URN prefix is refused.
        assertEquals(400, send("GET", "/as/authorization.oauth2?request_uri=urn:other:" + requestUri(), null).statusCode());
        // A client_id other than the pushing client's is refused.
        assertEquals(400, send("GET", "/as/authorization.oauth2?client_id=another-client&request_uri=" + requestUri(), null).statusCode());
        // Without a request_uri the parameters pass through unchanged and the endpoint echoes them
        // as JSON.
        assertEquals("{\"state\":\"xyz\"}", send("GET", "/as/authorization.oauth2?state=xyz", null).body());
    }

    // Save the registration plug-in's configuration.
    @Test
    public void pluginConfigurationIsValidatedOnSave() throws Exception {
        // The setup configuration must pass every validator.
        assertNotNull(Example.configure(json(pluginConfiguration)));
        // A blank JWKS URL with ECDSA off must produce both errors in one exception, showing that
        // field and configuration errors are pooled.
        ValidationException blank = assertThrows(ValidationException.class,
                () -> Example.configure(json("{'JWKS URL':'','ECDSA':'false','CDR Access Token Manager':'atm'}")));
        assertTrue(blank.getErrors().containsAll(List.of("JWKS URL is required to verify the request payload.",
                "At least one of the signature algorithms should be selected.")));
        ValidationException notHttp = assertThrows(ValidationException.class,
                () -> Example.configure(json("{'JWKS URL':'ftp://register.example/','CDR Access Token Manager':'atm'}")));
        // An ftp URL gives exactly one error, the scheme one.
        assertEquals(List.of("JWKS URL must be an http or https URL."), notHttp.getErrors());
    }

    // Register a client.
    @Test
    public void registersAClient() throws Exception {
        HttpResponse<String> response = register(sign(clientKey, registration()));
        assertEquals(201, response.statusCode());
        JSONObject client = json(response.body());
        // Both requested redirect URIs are in the statement's list, so both are kept in order.
        assertEquals(List.of(CB, CB2), client.get("redirect_uris"));
        assertEquals(List.of("code id_token"), client.get("response_types"));
        assertTrue(((List<?>) client.get("grant_types")).contains("authorization_code"));
        // The statement's two scopes come first, then openid and profile, which the statement does
        // not hold.
        assertEquals("bank:accounts.basic:read cdr:registration openid profile", client.get("scope"));
        assertNotNull(client.get("software_statement"));
        // localhost:{port}, the host the registration was sent to.
        assertEquals(List.of(host), client.get("dh_host"));
        assertEquals(true, client.get("require_pkce"));
        assertNotNull(MgmtFactory.getClientManager().getCachedClient((String) client.get("client_id")));
    }

    @Test
    public void registrationRefusals() throws Exception {
        // text/plain instead of application/jwt is refused with 415 before the body is looked at.
        assertEquals(415, send("POST", "/as/clients.oauth2", sign(clientKey, registration()), "Content-Type", "text/plain").statusCode());
        assertEquals(403, register(sign(clientKey, with(registration(), "aud", "https://other.example"))).statusCode());
        // The same request minus its software statement is refused with 400 and a message naming
        // that claim.
        JwtClaims noStatement = registration();
        noStatement.unsetClaim("software_statement");
        assertError(400, "[software_statement] is required.", register(sign(clientKey, noStatement)));
        // The forged statement's kid register matches the served register key, but its signature
        // does not verify.
        assertError(400, "invalid_software_statement",
                register(sign(clientKey, with(registration(), "software_statement", sign(forgedKey, statement())))));
        // Correctly signed, but its iss is not the configured issuer register.
        assertError(400, "invalid_software_statement", register(sign(clientKey,
                with(registration(), "software_statement", sign(registerKey, with(statement(), "iss", "another-register"))))));
        // A redirect URI absent from the software statement's list.
        assertError(400, "invalid_redirect_uri", register(sign(clientKey, with(registration(), "redirect_uris", List.of("https://evil.example")))));
    }

    // Read, update and delete a registration.
    @Test
    public void readsARegistration() throws Exception {
        // A fresh client per test, so a deletion in another test cannot remove it.
        String clientId = registeredClientId();
        HttpResponse<String> response = manage("GET", clientId, token(clientId, "cdr:registration"), host, null);
        assertEquals(200, response.statusCode());
        JSONObject client = json(response.body());
        assertNotNull(client.get("software_statement"));
        // The validate_bearer grant asked for at registration does not appear in the read
        // response.
        assertFalse(((List<?>) client.get("grant_types")).contains("urn:teltatec.com:oauth2:grant_type:validate_bearer"));
    }

    @Test
    public void updatesARegistration() throws Exception {
        String clientId = registeredClientId();
        // The new request JWT lists only CB, and the response must show that single redirect URI.
        HttpResponse<String> response = manage("PUT", clientId, token(clientId, "cdr:registration"), host,
                sign(clientKey, with(registration(), "redirect_uris", List.of(CB))));
        assertEquals(200, response.statusCode());
        assertEquals(List.of(CB), json(response.body()).get("redirect_uris"));
    }

    @Test
    public void deletesARegistration() throws Exception {
        String clientId = registeredClientId();
        assertEquals(204, manage("DELETE", clientId, token(clientId, "cdr:registration"), host, null).statusCode());
        // The same token then gets 404, since the client no longer exists.
        assertEquals(404, manage("GET", clientId, token(clientId, "cdr:registration"), host, null).statusCode());
    }

    @Test
    public void managementRefusals() throws Exception {
        String clientId = registeredClientId();
        String token = token(clientId, "cdr:registration");
        // No Authorization header gets 401.
        assertEquals(401, manage("GET", clientId, null, host, null).statusCode());
        // A bearer value that is not a JWT gets 401.
        assertEquals(401, manage("GET", clientId, "not-a-token", host, null).statusCode());
        // A token for another client gets 404, not 401.
        assertEquals(404, manage("GET", clientId, token("another-client", "cdr:registration"), host, null).statusCode());
        // A token without the cdr:registration scope gets 401.
        assertEquals(401, manage("GET", clientId, token(clientId, "openid"), host, null).statusCode());
        // A forwarded host that does not match the token gets 403.
        assertEquals(403, manage("GET", clientId, token, "other.example", null).statusCode());
        // An empty PUT body gets 400.
        assertEquals(400, manage("PUT", clientId, token, host, "").statusCode());
    }

    private static RsaJsonWebKey key(String keyId) throws Exception {
        RsaJsonWebKey key = RsaJwkGenerator.generateJwk(2048);
        key.setKeyId(keyId);
        return key;
    }

    private static void serve(String path, RsaJsonWebKey key) {
        // The key set JSON is built again on each request, and each response is sent with its
        // exact length.
        keySets.createContext(path, exchange -> {
            byte[] body = new JsonWebKeySet(key).toJson().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    private static JSONObject json(String text) throws Exception {
        // Every single quote becomes a double quote, so a JSON literal here cannot hold an
        // apostrophe inside a value.
        return (JSONObject) new JSONParser().parse(text.replace('\'', '"'));
    }

    /**
     * Changes and returns the same claims object, so chained calls build up one claim set.
     */
    private static JwtClaims with(JwtClaims claims, String name, Object value) {
        claims.setClaim(name, value);
        return claims;
    }

    private static JwtClaims claims(String issuer) {
        JwtClaims claims = new JwtClaims();
        claims.setIssuer(issuer);
        // Five minutes ahead keeps every JWT built here valid for the whole run.
        claims.setExpirationTimeMinutesInTheFuture(5);
        return claims;
    }

    private static String sign(RsaJsonWebKey key, JwtClaims claims) throws Exception {
        JsonWebSignature jws = new JsonWebSignature();
        jws.setPayload(claims.toJson());
        jws.setKey(key.getPrivateKey());
        // The kid header lets the verifier pick the matching key from a key set.
        jws.setKeyIdHeaderValue(key.getKeyId());
        jws.setAlgorithmHeaderValue("RS256");
        return jws.getCompactSerialization();
    }

    private static String assertion(RsaJsonWebKey key) throws Exception {
        // iss and sub are both par-client.
        return sign(key, with(claims("par-client"), "sub", "par-client"));
    }

    private static JwtClaims requestObject() {
        JwtClaims claims = with(claims("par-client"), "client_id", "par-client");
        claims.setClaim("redirect_uri", CB);
        claims.setClaim("scope", "openid bank:accounts.basic:read");
        return with(claims, "response_type", "code");
    }

    private static JwtClaims statement() {
        JwtClaims claims = with(claims("register"), "org_id", "org-1");
        claims.setClaim("software_id", "software-1");
        claims.setClaim("redirect_uris", List.of(CB, CB2));
        claims.setClaim("scope", "bank:accounts.basic:read cdr:registration");
        return with(claims, "jwks_uri", "http://localhost:" + keySets.getAddress().getPort() + "/software");
    }

    private static JwtClaims registration() throws Exception {
        // The issuer software-1 is the statement's software_id, and aud is the server's own base
        // URL.
        JwtClaims claims = with(claims("software-1"), "aud", "http://" + host);
        claims.setClaim("redirect_uris", List.of(CB, CB2));
        // Asks for the validate_bearer grant besides authorization_code; readsARegistration
        // expects it hidden on read.
        claims.setClaim("grant_types", List.of("authorization_code", "urn:teltatec.com:oauth2:grant_type:validate_bearer"));
        claims.setClaim("response_types", List.of("code id_token"));
        return with(claims, "software_statement", sign(registerKey, statement()));
    }

    /** An unsigned access token, as the stand-in access token manager reads it. */
    private static String token(String clientId, String scope) {
        // aud is the https registration endpoint under the test host; the header names alg none
        // and the signature part is left empty.
        String claims = "{\"client_id\":\"" + clientId + "\",\"scope\":\"" + scope + "\",\"aud\":\"https://" + host + "/as/clients.oauth2\"}";
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        return encoder.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + encoder.encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".";
    }

    private static HttpResponse<String> send(String method, String path, String body, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://" + host + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        // headers takes name-value pairs; the guard skips the call when no headers are given.
        if (headers.length > 0) {
            request.headers(headers);
        }
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static HttpResponse<String> push(String assertion, JwtClaims requestObject) throws Exception {
        // A null assertion leaves out client_assertion; the request object is always signed with
        // the client key.
        return push((assertion == null ? "" : "client_assertion=" + assertion + "&") + "request=" + sign(clientKey, requestObject));
    }

    private static HttpResponse<String> push(String form) throws Exception {
        return send("POST", "/as/par", form, "Content-Type", "application/x-www-form-urlencoded");
    }

    private static String requestUri() throws Exception {
        // Pushes a new request each time it is called.
        return (String) json(push(assertion(clientKey), requestObject()).body()).get("request_uri");
    }

    private static HttpResponse<String> register(String requestJwt) throws Exception {
        return send("POST", "/as/clients.oauth2", requestJwt, "Content-Type", "application/jwt");
    }

    private static String registeredClientId() throws Exception {
        return (String) json(register(sign(clientKey, registration())).body()).get("client_id");
    }

    private static HttpResponse<String> manage(String method, String clientId, String token, String forwardedHost, String body)
            throws Exception {
        // X-Forwarded-Host is sent on every call, and Authorization only when a token is given.
        return token == null ? send(method, "/as/clients.oauth2/" + clientId, body, "X-Forwarded-Host", forwardedHost)
                : send(method, "/as/clients.oauth2/" + clientId, body, "X-Forwarded-Host", forwardedHost, "Authorization", "Bearer " + token);
    }

    private static void assertError(int status, String expected, HttpResponse<String> response) {
        assertEquals(status, response.statusCode());
        // The body is the failure message, so a mismatch shows what the server answered.
        assertTrue(response.body(), response.body().contains(expected));
    }
}
