/* Stand-in for the host authorization server: lets the extensions run outside it; not the real server. */
package org.sourceid.websso.profiles.idp;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.sourceid.oauth20.domain.Client;

/** Writes one audit line for each log call, with the fields set on this thread before it. */
public final class AsAuditLogger {
    private static final Log LOG = LogFactory.getLog("audit");
    private static final ThreadLocal<Map<String, String>> FIELDS = ThreadLocal.withInitial(LinkedHashMap::new);

    private AsAuditLogger() {
    }

    public static void setInMsgCtx(HttpServletRequest request, Client client) {
        FIELDS.get().put("ip", request.getRemoteAddr());
        FIELDS.get().put("client", client.getClientId());
    }

    public static void setAppUrl(String appUrl) {
        FIELDS.get().put("app", appUrl);
    }

    public static void setUserName(String userName) {
        FIELDS.get().put("user", userName);
    }

    public static void setProtocol(String protocol) {
        FIELDS.get().put("protocol", protocol);
    }

    public static void setConnectionId(String connectionId) {
        FIELDS.get().put("connection", connectionId);
    }

    public static void log(String status) {
        LOG.info(FIELDS.get() + " status=" + status);
        FIELDS.remove();
    }
}
