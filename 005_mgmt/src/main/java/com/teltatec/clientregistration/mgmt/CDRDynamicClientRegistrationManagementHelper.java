/*
 * Authorizes read, modify and delete calls on a dynamically registered OAuth client by checking
 * the caller's bearer token and writing an audit entry for each outcome. Each public operation
 * sets a JSON content type, runs introspectToken, compares the token's client id with the client
 * record's id, and then audits; doPut also passes the request body to
 * CDRAURequestUtilities.processModify. Failures are raised as ClientRegistrationException carrying
 * an HTTP status, an error code and a description. The injected configuration supplies the access
 * token manager, the required registration scope and the correlation header name.
 */
package com.teltatec.clientregistration.mgmt;

import com.teltatec.clientregistration.config.CDRAUConfiguration;
import com.teltatec.clientregistration.utilities.CDRAURequestUtilities;
import com.teltatec.sdk.oauth20.AccessToken;
import com.teltatec.sdk.oauth20.registration.ClientRegistrationException;
import com.teltatec.sdk.oauth20.registration.DynamicClient;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.sourceid.oauth20.domain.Client;
import org.sourceid.oauth20.token.AccessTokenWrapper;
import org.sourceid.saml20.domain.mgmt.MgmtFactory;
import org.sourceid.websso.profiles.idp.AsAuditLogger;

public class CDRDynamicClientRegistrationManagementHelper {

    /**
     * Shared by all instances; debug messages are built only when debug logging is enabled.
     */
    private static final Log LOG = LogFactory.getLog(CDRDynamicClientRegistrationManagementHelper.class);
    /**
     * Read on every request for the token manager, the registration scope and the correlation
     * header name.
     */
    private final CDRAUConfiguration configuration;

    public CDRDynamicClientRegistrationManagementHelper(final CDRAUConfiguration configuration) {
         this.configuration = configuration;
    }

    /**
     * Writes no body; returning normally means the token's client may read existingDynamicClient.
     */
    public void doGet(final HttpServletRequest request,
                      final HttpServletResponse response,
                      final DynamicClient existingDynamicClient,
                      String hostHeader) throws ClientRegistrationException {

        response.setContentType("application/json");
        AccessToken introspectResult = introspectToken(request, response, hostHeader);
        // A null result means only that the token lacks the registration scope, since every other
        // token failure is thrown inside introspectToken.
        if (introspectResult == null) {
            logAudit(request, null, "get", "fail");
            throw new ClientRegistrationException(Response.Status.UNAUTHORIZED, ClientRegistrationException.ErrorCode.invalid_access_token, "");
        }

        String introspectClientId = introspectResult.getClientId();
        // The record id goes first and the token's id second, so a mismatch yields a not-found
        // error naming the token's client id.
        validateClientRecord(existingDynamicClient.getClientId(), introspectClientId);
        logAudit(request, introspectResult.getClientId(), "read", "success");

    }

    /**
     * Modify operation: authorizes like doGet, requires a non-empty request body, then applies the
     * change through processModify.
     */
    public void doPut (final HttpServletRequest request,
                       final HttpServletResponse response,
                       final Map<String, Object> inParameters,
                       final DynamicClient dynamicClient,
                       final DynamicClient existingDynamicClient,
                       String prefixTwo,
                       String hostHeader) throws ClientRegistrationException {

        response.setContentType("application/json");

        AccessToken introspectResult = introspectToken(request, response, hostHeader);
        if (introspectResult == null) {
            logAudit(request, null, "get", "fail");
            throw new ClientRegistrationException(Response.Status.UNAUTHORIZED, ClientRegistrationException.ErrorCode.invalid_access_token, "");
        }
        String introspectClientId = introspectResult.getClientId();

        // Checked against the incoming dynamicClient, not existingDynamicClient.
        validateClientRecord(dynamicClient.getClientId(), introspectClientId);

        // The body arrives through the parameter map under this fixed key; the error text below
        // expects it to hold the registration request JWT.
        String requestBody = (String) inParameters.get("com.teltatec.oauth.client.registration.request.body");

        // StringUtils.isEmpty treats both null and "" as empty, and either gives a BAD_REQUEST
        // with invalid_client_metadata.
        if (StringUtils.isEmpty(requestBody)) {
            logAudit(request, introspectClientId, "modify", "fail");
            throw setBadRequest(response,
                    ClientRegistrationException.ErrorCode.invalid_client_metadata,
                    "Request did not contain registration request JWT");
        }

        if(LOG.isDebugEnabled())
            LOG.debug("processing modify on doPut");

        // The header name comes from configuration; if the request lacks that header, the null
        // value is passed on as is.
        String correlationHeader = request.getHeader(configuration.getPingfederateCorrelationIdHeader());
        // Reached only after the token, client match and body checks pass; an exception thrown
        // here propagates and skips the success audit below.
        CDRAURequestUtilities.processModify(configuration, dynamicClient, requestBody,
                correlationHeader,
                prefixTwo);

        logAudit(request, introspectResult.getClientId(), "modify", "success");
    }

    /**
     * Performs no removal itself; it only authorizes the caller against existingDynamicClient and
     * audits the result.
     */
    public void doDelete(final HttpServletRequest request,
                         final HttpServletResponse response,
                         final DynamicClient existingDynamicClient,
                         String hostHeader) throws ClientRegistrationException {

        response.setContentType("application/json");
        AccessToken introspectResult = introspectToken(request, response, hostHeader);
        if (introspectResult == null) {
            logAudit(request, null, "get", "fail");
            throw new ClientRegistrationException(Response.Status.UNAUTHORIZED, ClientRegistrationException.ErrorCode.invalid_access_token, "");
        }
        String introspectClientId = introspectResult.getClientId();
        validateClientRecord(existingDynamicClient.getClientId(), introspectClientId);
        logAudit(request, introspectResult.getClientId(), "delete", "success");

    }

    /**
     * Returns the validated access token, returns null when the registration scope is missing, and
     * throws for a missing bearer header, an issuer mismatch or a token without a client id.
     */
    private AccessToken introspectToken(final HttpServletRequest request,
                                        final HttpServletResponse response,
                                        String hostHeader) throws ClientRegistrationException {
        final String authHeader = request.getHeader("Authorization");

        // The match is case-sensitive, and replace below removes every occurrence of "Bearer ",
        // not only the leading one.
        if (authHeader != null && authHeader.startsWith("Bearer ")) {
            //run through introspection
            AccessTokenWrapper introspectResult = MgmtFactory.getBearerAccessTokenMgmtPluginMgr()
                    .validateAccessToken(configuration.getAccessTokenManager(),
                            authHeader.replace("Bearer ", ""));
            // The issuer is checked only when one is present, and only as a prefix: an expected
            // issuer "X" accepts "X" and "X/extra" but rejects "Y".
            if(introspectResult != null && introspectResult.getAccessToken() != null && null != introspectResult.getAccessToken().getIssuer()) {
                String expectedIssuer = CDRAURequestUtilities.getExpectedIssuer(request, hostHeader);
                if(LOG.isDebugEnabled())
                    LOG.debug("Expected issuer: " + expectedIssuer);
                if (!introspectResult.getAccessToken().getIssuer().startsWith(expectedIssuer)) {
                    throw setErrorInvalidToken(response);
                }
            }

            // A null wrapper, a missing token or an empty client id all end in the same
            // invalid-token error.
            if (introspectResult == null ||
                    introspectResult.getAccessToken() == null ||
                    introspectResult.getAccessToken().getClientId() == null ||
                    introspectResult.getAccessToken().getClientId().isEmpty()) {
                throw setErrorInvalidToken(response);
            }
            // Scopes are split on single spaces and must match exactly: "a b" becomes [a, b], so a
            // required scope "b" passes and "B" fails.
            List<String> scopes = Arrays.asList(introspectResult.getAccessToken().getScope().split(" "));
            if (!scopes.contains(configuration.getRegistrationScope())) {
                setErrorMissingScope(response,configuration.getRegistrationScope());
                return null;
            }

            return introspectResult.getAccessToken();
        } else {
            throw setErrorMissingBearer(response);
        }
    }

    /**
     * Compares ids with equals, so the first argument must be non-null.
     */
    private void validateClientRecord(String actualClientId, String expectedClientId) throws ClientRegistrationException {
        if (!actualClientId.equals(expectedClientId)) {
            LOG.info(String.format("Accessed ClientId %s with expected ClientId %s", actualClientId, expectedClientId));
            throw setErrorTokenMissingClientID(expectedClientId);
        }
    }

    /**
     * These helpers only build exceptions; throwing them is left to the caller.
     */
    private ClientRegistrationException setErrorMissingBearer(final HttpServletResponse response) {
        return new ClientRegistrationException(Response.Status.UNAUTHORIZED,  ClientRegistrationException.ErrorCode.invalid_access_token,"The request did not contain a bearer token.");
     }


    private ClientRegistrationException setErrorInvalidToken(final HttpServletResponse response) {
        return new ClientRegistrationException(Response.Status.UNAUTHORIZED,  ClientRegistrationException.ErrorCode.invalid_access_token,"Request failed due to unknown or invalid Client or invalid access token.");
    }

    private ClientRegistrationException setErrorMissingScope(final HttpServletResponse response, final String scope) {
        return new ClientRegistrationException(Response.Status.UNAUTHORIZED,  ClientRegistrationException.ErrorCode.invalid_access_token,String.format("Bearer token missing scope %s", scope));
    }

    /**
     * Reports a client mismatch as NOT_FOUND with resource_not_found, naming the id taken from the
     * token.
     */
    private ClientRegistrationException setErrorTokenMissingClientID( final String clientId) {
        return new ClientRegistrationException(Response.Status.NOT_FOUND,  ClientRegistrationException.ErrorCode.resource_not_found,String.format("The client record %s could not be found.",clientId));
    }

    private ClientRegistrationException setBadRequest(final HttpServletResponse response, ClientRegistrationException.ErrorCode error, final String description) {
        return new ClientRegistrationException(Response.Status.BAD_REQUEST, error, description);
    }


    /**
     * Fills the audit context (client, method as app URL, user name, protocol, connection id)
     * before log writes the message; on failures clientId may be null, so both the client and the
     * user name are null.
     */
    private static void logAudit(final HttpServletRequest request, final String clientId, final String method, final String message) {
        Client client = new Client();
        client.setClientId(clientId);
        AsAuditLogger.setInMsgCtx(request, client);
        AsAuditLogger.setAppUrl(method);
        AsAuditLogger.setUserName(clientId);
        AsAuditLogger.setProtocol("OAuth");
        AsAuditLogger.setConnectionId("dcr");
        AsAuditLogger.log(message);
    }


}
