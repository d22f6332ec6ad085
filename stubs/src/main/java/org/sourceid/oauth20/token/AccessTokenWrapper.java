/* Stand-in for the host authorization server: lets the extensions run outside it; not the real server. */
package org.sourceid.oauth20.token;

import com.teltatec.sdk.oauth20.AccessToken;

public class AccessTokenWrapper {
    private final AccessToken accessToken;

    public AccessTokenWrapper(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
