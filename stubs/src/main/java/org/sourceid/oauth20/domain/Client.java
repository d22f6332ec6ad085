/* Stand-in for the host authorization server: lets the extensions run outside it; not the real server. */
package org.sourceid.oauth20.domain;

import java.util.ArrayList;
import java.util.List;

public class Client {
    private String clientId;
    private boolean enabled = true;
    private List<String> redirectUris = new ArrayList<>();
    private String jwks;
    private String jwksUrl;
    private boolean requireSignedRequests;
    private String requestObjectSigningAlgorithm;

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public List<String> getRedirectUris() {
        return redirectUris;
    }

    public void setRedirectUris(List<String> redirectUris) {
        this.redirectUris = redirectUris;
    }

    /** The client's inline JSON Web Key Set, as JSON text. */
    public String getJwks() {
        return jwks;
    }

    public void setJwks(String jwks) {
        this.jwks = jwks;
    }

    public String getJwksUrl() {
        return jwksUrl;
    }

    public void setJwksUrl(String jwksUrl) {
        this.jwksUrl = jwksUrl;
    }

    public boolean isRequireSignedRequests() {
        return requireSignedRequests;
    }

    public void setRequireSignedRequests(boolean requireSignedRequests) {
        this.requireSignedRequests = requireSignedRequests;
    }

    public String getRequestObjectSigningAlgorithm() {
        return requestObjectSigningAlgorithm;
    }

    public void setRequestObjectSigningAlgorithm(String requestObjectSigningAlgorithm) {
        this.requestObjectSigningAlgorithm = requestObjectSigningAlgorithm;
    }
}
