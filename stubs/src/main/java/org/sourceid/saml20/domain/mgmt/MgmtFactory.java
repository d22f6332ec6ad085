/* Stand-in for the host authorization server: lets the extensions run outside it; not the real server. */
package org.sourceid.saml20.domain.mgmt;

import org.sourceid.oauth20.domain.ClientManager;

public final class MgmtFactory {
    private static final ClientManager CLIENT_MANAGER = new ClientManager();
    private static final BearerAccessTokenMgmtPluginMgr ACCESS_TOKEN_MANAGERS = new BearerAccessTokenMgmtPluginMgr();

    private MgmtFactory() {
    }

    public static ClientManager getClientManager() {
        return CLIENT_MANAGER;
    }

    public static BearerAccessTokenMgmtPluginMgr getBearerAccessTokenMgmtPluginMgr() {
        return ACCESS_TOKEN_MANAGERS;
    }
}
