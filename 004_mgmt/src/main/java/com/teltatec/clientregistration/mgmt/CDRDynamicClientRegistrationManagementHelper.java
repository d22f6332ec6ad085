package com.teltatec.clientregistration.mgmt;

import com.teltatec.clientregistration.config.CDRAUConfiguration;
import com.teltatec.clientregistration.utilities.CDRAURequestUtilities;
import com.teltatec.sdk.oauth20.AccessToken;
import com.teltatec.sdk.oauth20.registration.ClientRegistrationException;
import com.teltatec.sdk.oauth20.registration.DynamicClient;

import java.util.Arrays;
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

/**
 * Holds the implementation of the handling of requests and responses for management of the client registration
 */
public class CDRDynamicClientRegistrationManagementHelper {
    private static final Log LOG = LogFactory.getLog(CDRDynamicClientRegistrationManagementHelper.class);
    private final CDRAUConfiguration configuration;


    /**
     * The configuration supplies the access token manager, the registration scope and the
     * correlation header name.
     */
    public CDRDynamicClientRegistrationManagementHelper(CDRAUConfiguration configuration) {
        this.configuration = configuration;
    }

    /**
     * Holds the processing of a registration request get by id processing
     *
     * @param request               the current http request
     * @param response              the current response
     * @param existingDynamicClient the current dynamic client
     * @param hostHeader            - X-Forwarded-Host if exist
     * @throws ClientRegistrationException for invalid data in
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response,
                                                                   DynamicClient existingDynamicClient, String hostHeader) throws ClientRegistrationException {
        // The content type is set first so it is already in place on every path, including the
        // exceptions thrown below.
        response.setContentType("application/json");
        /* Scope Check
         * The client has to send a valid access token issued to the registered client.
         */
        AccessToken introspectResult = introspectToken(request, response, hostHeader);
        // Null here only means the scope is missing. Every other token problem has already thrown
        // inside introspectToken.
        if (introspectResult == null) {
            logAudit(request, null, "get", "fail");
            throw new ClientRegistrationException(Response.Status.UNAUTHORIZED,
                    ClientRegistrationException.ErrorCode.invalid_access_token, "");
        }
        String introspectClientId = introspectResult.getClientId();
        // The scope check runs before the ownership check. A token without the scope gets a 401,
        // never a 404.
        validateClientRecord(existingDynamicClient.getClientId(), introspectClientId);
        // This method only authorises and audits; nothing is written to the response body here.
        logAudit(request, introspectResult.getClientId(), "read", "success");
    }

    /**
     * Holds the processing of a registration modify put processing
     *
     * @param request               the current http request
     * @param response              the current response
     * @param inParameters          the map of in-parameters
     * @param dynamicClient         the current dynamic client
     * @param existingDynamicClient
     * @param prefixTwo
     * @param hostHeader            - X-Forwarded-Host if exist
     * @throws ClientRegistrationException for invalid data in
     */
    public void doPut(HttpServletRequest request, HttpServletResponse response,
                                                                   Map<String, Object> inParameters, DynamicClient dynamicClient, DynamicClient existingDynamicClient, String prefixTwo, String hostHeader) throws ClientRegistrationException {
        response.setContentType("application/json");
        /* Scope Check */
        AccessToken introspectResult = introspectToken(request, response, hostHeader);
        if (introspectResult == null) {
            logAudit(request, null, "get", "fail");
            throw new ClientRegistrationException(Response.Status.UNAUTHORIZED,
                    ClientRegistrationException.ErrorCode.invalid_access_token, "");
        }
        String introspectClientId = introspectResult.getClientId();
        // Ownership is checked against the id of the incoming dynamicClient.
        validateClientRecord(dynamicClient.getClientId(), introspectClientId);

//      read the registration request JWT
        String requestBody = (String) inParameters.get("com.teltatec.oauth.client.registration.request.body");
        // test if in parameters contains signed jwt
        if (StringUtils.isEmpty(requestBody)) {
            logAudit(request, introspectClientId, "modify", "fail");
            // An absent or empty body gives a 400 invalid_client_metadata, audited as a failed
            // modify before the throw.
            throw setBadRequest(response, ClientRegistrationException.ErrorCode.invalid_client_metadata, "Request did not contain registration request JWT");
        }
        if (LOG.isDebugEnabled())
            LOG.debug("processing modify on doPut");

        // getHeader returns null when the header is absent, and that null is passed on unchanged.
        String correlationHeader = request.getHeader(configuration.getPingfederateCorrelationIdHeader());
        CDRAURequestUtilities.processModify(configuration, dynamicClient, requestBody, correlationHeader, prefixTwo);
        // The success audit is written only if processModify returns normally.
        logAudit(request, introspectResult.getClientId(), "modify", "success");
    }

    /**
     * Holds the processing of a delete request
     *
     * @param request               the current http request
     * @param response              the current response
     * @param existingDynamicClient the current dynamic client
     * @param hostHeader            - X-Forwarded-Host if exist
     * @throws ClientRegistrationException
     */
    public void doDelete(HttpServletRequest request, HttpServletResponse response,
                                                                      DynamicClient existingDynamicClient, String hostHeader) throws ClientRegistrationException {
        response.setContentType("application/json");
//      Scope Check
        AccessToken introspectResult = introspectToken(request, response, hostHeader);
        if (introspectResult == null) {
            logAudit(request, null, "get", "fail");
            throw new ClientRegistrationException(Response.Status.UNAUTHORIZED,
                    ClientRegistrationException.ErrorCode.invalid_access_token, "");
        }
        String introspectClientId = introspectResult.getClientId();
        validateClientRecord(existingDynamicClient.getClientId(), introspectClientId);
        // The audit uses the token's client id, which equals the record's id once the check above
        // has passed.
        logAudit(request, introspectResult.getClientId(), "delete", "success");
    }

    /**
     * Introspects the access-token
     *
     * @param request    the incoming http request
     * @param response   the outgoing http response
     * @param hostHeader
     * @return the AccessToken from introspection, or null if the token lacks the registration scope
     * @throws ClientRegistrationException
     */
    private AccessToken introspectToken(HttpServletRequest request, HttpServletResponse response, String hostHeader) throws ClientRegistrationException {
        String authHeader = request.getHeader("Authorization");
        if (authHeader != null && authHeader.startsWith("Bearer ")) {
            AccessTokenWrapper introspectResult = MgmtFactory.getBearerAccessTokenMgmtPluginMgr().validateAccessToken(
                    configuration.getAccessTokenManager(), authHeader.replace("Bearer ", ""));
            if (introspectResult != null && introspectResult.getAccessToken() != null
                    && introspectResult.getAccessToken().getAudience() != null) {
                // The expected audience is built from this request and the forwarded host header,
                // when one is given.
                String expectedAudience = CDRAURequestUtilities.getExpectedAudience(request, hostHeader);
//      check Audience value start with the DCR (RegistrationUrl)
                for (String audience : introspectResult.getAccessToken().getAudience()) {
                    // Every audience on the token must start with the expected registration URL; a
                    // single mismatch rejects the token. Tokens with no audience list skip this
                    // loop.
                    if (!audience.startsWith(expectedAudience)) {
                        throw setErrorInvalidToken(response);
                    }
                }
            }
//      check client-id of the introspected token
            if (introspectResult == null
                    || introspectResult.getAccessToken() == null
                    || introspectResult.getAccessToken().getClientId() == null
                    || introspectResult.getAccessToken().getClientId().isEmpty()) {
                throw setErrorInvalidToken(response);
            } else if (!Arrays.asList(introspectResult.getAccessToken().getScope().split(" ")).contains(configuration.getRegistrationScope())) {
                setErrorMissingScope(response, configuration.getRegistrationScope());
                // Returning null rather than throwing is the one path back to the caller for a
                // valid token that lacks the scope. Callers turn the null into a 401
                // invalid_access_token.
                return null;
            }
            return introspectResult.getAccessToken();
        } else {
            throw setErrorMissingBearer(response);
        }
    }

    /**
     * Validates ClientRecord ${clientId} against introspect result.
     *
     * @param actualClientId   the actual
     * @param expectedClientId the expected
     * @throws ClientRegistrationException when the client ids do not match
     */
    private void validateClientRecord(String actualClientId, String expectedClientId) throws ClientRegistrationException {
        // actualClientId must be non-null, since equals is called on it. A mismatch is reported as
        // a 404 naming the token's client id.
        if (!actualClientId.equals(expectedClientId)) {
            LOG.info(String.format("Accessed ClientId %s with expected ClientId %s", actualClientId, expectedClientId));
            throw setErrorTokenMissingClientID(expectedClientId);
        }
    }

    /**
     * When client request for access token contains no authorization header or authorization not containing Bearer
     * Notify the client that there is a missing Bearer
     *
     * @param response the outgoing response
     * @return CR exception
     */
    private ClientRegistrationException setErrorMissingBearer(HttpServletResponse response) {
        // All token failures share 401 invalid_access_token and differ only in the description
        // text.
        return new ClientRegistrationException(Response.Status.UNAUTHORIZED, ClientRegistrationException.ErrorCode.invalid_access_token, "The request did not contain a bearer token.");
    }

    /**
     * The request failed due to invalid client identifier or invalid authentication token.
     * Notify the client that there is a invalid token
     *
     * @param response the outgoing response
     * @return CR exception
     */
    private ClientRegistrationException setErrorInvalidToken(HttpServletResponse response) {
        return new ClientRegistrationException(Response.Status.UNAUTHORIZED, ClientRegistrationException.ErrorCode.invalid_access_token, "Request failed due to unknown or invalid Client or invalid access token.");
    }

    /**
     * The token is missing the required scope.
     *
     * @param response the outgoing response
     * @param scope    the scope the INVALID token has to have
     * @return CR exception
     */
    private ClientRegistrationException setErrorMissingScope(HttpServletResponse response,
                                                             String scope) {
        return new ClientRegistrationException(Response.Status.UNAUTHORIZED, ClientRegistrationException.ErrorCode.invalid_access_token, String.format("Bearer token missing scope %s", scope));
    }

    /**
     * The client record for the given clientId was not found
     *
     * @param clientId the clientId to get checked for
     * @return CR exception
     */
    private ClientRegistrationException setErrorTokenMissingClientID(String clientId) {
        // A client-id mismatch is reported with this NOT_FOUND error, not as an authorisation
        // error.
        return new ClientRegistrationException(Response.Status.NOT_FOUND, ClientRegistrationException.ErrorCode.resource_not_found, String.format("The client record %s could not be found.", clientId));
    }

    /**
     * Creates a ClientRegistrationException for BAD REQUESTS
     *
     * @param error       the error to be set
     * @param description is any human-readable text providing additional information, used to assist the client developer in understanding the error that occurred
     * @return CR exception
     */
    private ClientRegistrationException setBadRequest(HttpServletResponse response, ClientRegistrationException.ErrorCode error, String description) {
        return new ClientRegistrationException(Response.Status.BAD_REQUEST, error, description);
    }

    /**
     * Log audit
     *
     * @param request
     * @param clientId
     * @param method
     * @param message
     */
    private static void logAudit(HttpServletRequest request, String clientId, String method, String message) {
        // A temporary Client carries only the id into the audit context. The id is null when no
        // usable token was read.
        Client client = new Client();
        client.setClientId(clientId);
        AsAuditLogger.setInMsgCtx(request, client);
        AsAuditLogger.setAppUrl(method);
        AsAuditLogger.setUserName(clientId);
        AsAuditLogger.setProtocol("OAuth");
        AsAuditLogger.setConnectionId("dcr");
        // The setters above fill the audit context for this request and must run before log writes
        // the entry.
        AsAuditLogger.log(message);
    }
}
