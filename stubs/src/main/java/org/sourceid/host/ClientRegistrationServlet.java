/* Stand-in for the host authorization server: lets the extensions run outside it; not the real server. */
package org.sourceid.host;

import com.teltatec.sdk.oauth20.registration.ClientRegistrationException;
import com.teltatec.sdk.oauth20.registration.DynamicClientRegistrationPlugin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.simple.JSONObject;
import org.sourceid.oauth20.domain.Client;
import org.sourceid.oauth20.domain.ClientManager;
import org.sourceid.oauth20.domain.DynamicOAuthClient;
import org.sourceid.saml20.domain.mgmt.MgmtFactory;

/** The registration endpoint /as/clients.oauth2[/{client_id}]: drives a dynamic client registration plug-in. */
public class ClientRegistrationServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;
    private final DynamicClientRegistrationPlugin plugin;
    private final ClientManager clients = MgmtFactory.getClientManager();

    public ClientRegistrationServlet(DynamicClientRegistrationPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Overriding service sends every HTTP method here, unlike HttpServlet's default service, which
     * hands each method to its own doGet, doPost and so on and answers HEAD and OPTIONS itself;
     * here a HEAD with no client id finds no stored client and gets 404, and a HEAD on a stored
     * dynamic client gets 405.
     */
    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Map<String, Object> inParameters = new HashMap<>();
        inParameters.put("com.teltatec.oauth.client.registration.request.body",
                new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        String clientId = request.getPathInfo() == null ? null : request.getPathInfo().substring(1);
        Client stored = clientId == null ? null : clients.getCachedClient(clientId);
        DynamicOAuthClient client = new DynamicOAuthClient();
        try {
            if (clientId == null && request.getMethod().equals("POST")) {
                client.setClientId(UUID.randomUUID().toString());
                plugin.processPlugin(request, response, client, inParameters);
                clients.addClient(client);
                write(response, HttpServletResponse.SC_CREATED, toJson(client));
            } else if (!(stored instanceof DynamicOAuthClient)) {
                write(response, HttpServletResponse.SC_NOT_FOUND, error("resource_not_found", "No such client"));
            } else if (request.getMethod().equals("GET")) {
                plugin.processPluginGet(request, response, (DynamicOAuthClient) stored, inParameters);
                write(response, HttpServletResponse.SC_OK, toJson((DynamicOAuthClient) stored));
            } else if (request.getMethod().equals("PUT")) {
                client.setClientId(clientId);
                ((DynamicOAuthClient) stored).getClientMetadata().forEach(client::addClientMetadataValues);
                plugin.processPluginUpdate(request, response, client, (DynamicOAuthClient) stored, inParameters);
                clients.addClient(client);
                write(response, HttpServletResponse.SC_OK, toJson(client));
            } else if (request.getMethod().equals("DELETE")) {
                plugin.processPluginDelete(request, response, (DynamicOAuthClient) stored, inParameters);
                clients.removeClient(clientId);
                response.setStatus(HttpServletResponse.SC_NO_CONTENT);
            } else {
                response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
            }
        } catch (ClientRegistrationException e) {
            write(response, e.getStatus().getStatusCode(), error(e.getErrorCode().name(), e.getMessage()));
        }
    }

    private static JSONObject error(String error, String description) {
        JSONObject json = new JSONObject();
        json.put("error", error);
        json.put("error_description", description);
        return json;
    }

    private static JSONObject toJson(DynamicOAuthClient client) {
        JSONObject json = new JSONObject();
        json.putAll(client.getClientMetadata());
        json.put("client_id", client.getClientId());
        json.put("client_name", client.getName());
        json.put("redirect_uris", client.getRedirectUris());
        json.put("grant_types", new ArrayList<>(client.getGrantTypes()));
        json.put("response_types", new ArrayList<>(client.getResponseTypes()));
        json.put("scope", String.join(" ", client.getScopes()));
        json.put("jwks_uri", client.getJwksUrl());
        json.put("software_statement", client.getSoftwareStatement());
        json.put("default_access_token_manager_id", client.getDefaultAccessTokenManagerId());
        json.put("require_pkce", client.isRequireProofKeyForCodeExchange());
        return json;
    }

    private static void write(HttpServletResponse response, int status, JSONObject body) throws IOException {
        response.setStatus(status);
        response.setContentType("application/json");
        response.getWriter().print(body.toJSONString());
    }
}
