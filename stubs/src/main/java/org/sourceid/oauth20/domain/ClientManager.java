/* Stand-in for the host authorization server: lets the extensions run outside it; not the real server. */
package org.sourceid.oauth20.domain;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.simple.JSONObject;

/** The client store and the CDR arrangements it holds for its clients. */
public class ClientManager {
    private final Map<String, Client> clients = new ConcurrentHashMap<>();
    private final Map<String, String> arrangementClientIds = new ConcurrentHashMap<>();

    public Client getCachedClient(String clientId) {
        return clientId == null ? null : clients.get(clientId);
    }

    public void addClient(Client client) {
        clients.put(client.getClientId(), client);
    }

    public void removeClient(String clientId) {
        clients.remove(clientId);
    }

    /** The client that holds this CDR arrangement, or null. */
    public String getArrangementClientId(String arrangementId) {
        return arrangementId == null ? null : arrangementClientIds.get(arrangementId);
    }

    /**
     * Loads {"clients": [{client_id, enabled, redirect_uris, jwks | jwks_uri, require_signed_requests,
     * request_object_signing_alg}], "cdr_arrangements": {arrangement id: client id}}.
     */
    @SuppressWarnings("unchecked")
    public void load(JSONObject data) {
        for (Object item : (List<Object>) data.getOrDefault("clients", List.of())) {
            JSONObject entry = (JSONObject) item;
            Client client = new Client();
            client.setClientId((String) entry.get("client_id"));
            client.setEnabled(!Boolean.FALSE.equals(entry.get("enabled")));
            client.setRedirectUris((List<String>) entry.getOrDefault("redirect_uris", List.of()));
            client.setJwks(entry.get("jwks") == null ? null : ((JSONObject) entry.get("jwks")).toJSONString());
            client.setJwksUrl((String) entry.get("jwks_uri"));
            client.setRequireSignedRequests(Boolean.TRUE.equals(entry.get("require_signed_requests")));
            client.setRequestObjectSigningAlgorithm((String) entry.get("request_object_signing_alg"));
            addClient(client);
        }
        arrangementClientIds.putAll((Map<String, String>) data.getOrDefault("cdr_arrangements", Map.of()));
    }
}
