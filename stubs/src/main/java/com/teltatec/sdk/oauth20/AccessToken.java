/* Stand-in for the host authorization server: lets the extensions run outside it; not the real server. */
package com.teltatec.sdk.oauth20;

import java.util.List;

public class AccessToken {
    private final String clientId;
    private final String scope;
    private final List<String> audience;
    private final String issuer;

    public AccessToken(String clientId, String scope, List<String> audience, String issuer) {
        this.clientId = clientId;
        this.scope = scope;
        this.audience = audience;
        this.issuer = issuer;
    }

    public String getClientId() {
        return clientId;
    }

    public String getScope() {
        return scope;
    }

    public List<String> getAudience() {
        return audience;
    }

    public String getIssuer() {
        return issuer;
    }
}
