/* Stand-in for the host authorization server: lets the extensions run outside it; not the real server. */
package org.sourceid.openid.connect.domain;

public class ConnectProviderRuntimePolicySupport {
    /** The issuer, from the system property host.issuer that the start sets. */
    public String getIssuer() {
        return System.getProperty("host.issuer");
    }
}
