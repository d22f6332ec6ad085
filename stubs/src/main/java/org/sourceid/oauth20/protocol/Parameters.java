/* Stand-in for the host authorization server: lets the extensions run outside it; not the real server. */
package org.sourceid.oauth20.protocol;

public final class Parameters {
    public static final String CLIENT_ID = "client_id";

    private Parameters() {
    }
}
