/* Stand-in for the host authorization server: lets the extensions run outside it; not the real server. */
package org.sourceid.openid.connect.domain;

import java.util.ArrayList;
import java.util.List;

public final class OpenIdConnectProviderInfo {
    private OpenIdConnectProviderInfo() {
    }

    /** A new list on each call: callers may add to it. */
    public static List<String> getVerificationAlgorithmsSupported() {
        return new ArrayList<>(List.of("RS256", "RS384", "RS512", "PS256", "PS384", "PS512", "ES256", "ES384", "ES512"));
    }
}
