/*
 * Servlet endpoint that accepts a pushed authorization request by POST, authenticates the client
 * from its assertion, checks the form parameters or the request object JWT, stores the result at a
 * reference drop-off endpoint and answers with a request_uri and expires_in as JSON. doPost runs
 * the steps in order: client validation, copying form parameters, processRequestObject,
 * dropUserDetails, then one of four writers for the outcome. Each failure stops the flow with a
 * JSON error body: 401 for client authentication, 400 for request checks and 500 when storing
 * fails. Settings are read once in init and shared by every request.
 */
package com.teltatec.cdr.par;

import com.teltatec.cdr.par.utils.HttpResponseObj;
import com.teltatec.cdr.par.utils.MASSLClient;
import com.teltatec.cdr.par.utils.RequestParameterWrapper;
import com.teltatec.clientregistration.utilities.CDRAURequestUtilities;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jose4j.jwt.MalformedClaimException;
import org.jose4j.jwt.consumer.JwtContext;
import org.jose4j.jwt.consumer.Validator;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.sourceid.oauth20.bindings.AuthorizationEndpointBinding;
import org.sourceid.oauth20.domain.Client;
import org.sourceid.oauth20.handlers.AuthorizationRequestException;
import org.sourceid.oauth20.protocol.Parameters;
import org.sourceid.oauth20.validate.ClientJwtValidator;
import org.sourceid.websso.servlet.HttpStatusCodeException;

public class PARRequestServlet extends HttpServlet {

    private static final String DEFAULT_PF = "https://localhost:9031";
    /**
     * Appended to the configured base URL; a successful POST there answers with a JSON object
     * whose REF value becomes the request_uri suffix.
     */
    private static final String REF_DROPOFF = "/ext/ref/dropoff";
    private static final String DEFAULT_REQUEST_URI_PREFIX = "urn:ietf:params:oauth:request_uri:";
    /**
     * Reported as expires_in in the 201 answer; init overrides it from RequestURITimeout.
     */
    private static final int DEFAULT_REQUEST_URI_TIMEOUT = 30;
    private final Log log = LogFactory.getLog(this.getClass());
    private String requestUriPrefix = DEFAULT_REQUEST_URI_PREFIX;
    private String pingfederateBaseUrl = DEFAULT_PF;
    private String pfRefUsername = "";
    private String pfRefPassword = "";
    private String pfRefAdapter = "";
    private int requestUriTimeout = DEFAULT_REQUEST_URI_TIMEOUT;
    private static final long serialVersionUID = 1L;

    /**
     * super.init runs first so the inherited servlet config is kept; a RequestURITimeout that is
     * not an integer, e.g. 30s, falls back to 30 instead of failing startup.
     */
    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        requestUriPrefix = getConfiguration(config, "RequestURIPrefix", DEFAULT_REQUEST_URI_PREFIX);
        pingfederateBaseUrl = getConfiguration(config, "PFBaseURL", DEFAULT_PF);
        pfRefUsername = getConfiguration(config, "PFAgentlessUsername", "");
        pfRefPassword = getConfiguration(config, "PFAgentlessPassword", "");
        pfRefAdapter = getConfiguration(config, "PFAgentlessAdapterId", "");
        try {
            requestUriTimeout = Integer.parseInt(getConfiguration(config, "RequestURITimeout", String.valueOf(DEFAULT_REQUEST_URI_TIMEOUT)));
        } catch (NumberFormatException e) {
            requestUriTimeout = DEFAULT_REQUEST_URI_TIMEOUT;
        }
    }

    /**
     * Client authentication comes first, so nothing from an unauthenticated caller is parsed or
     * stored; a null client is turned into an exception so it shares the 401 path.
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        response.setContentType("application/json");
        Client clientObject = null;
        try {
            ClientJwtValidator jwtValidator = new ClientJwtValidator();
            clientObject = jwtValidator.getValidClient(request);
            if (clientObject == null) {
                throw new Exception("Unable to retrieve client object");
            }
        } catch (Exception e) {
            log.error("Error validating client assertion", e);
            setUnauthorized(response);
            return;
        }
        JSONObject dropoffObject = new JSONObject();
        // Copies every form parameter except request, matched case-insensitively; for a repeated
        // parameter only the first value is kept, as getParameter returns.
        for (String paramName : request.getParameterMap().keySet()) {
            if (paramName.equalsIgnoreCase("request")) {
                continue;
            }
            dropoffObject.put(paramName, request.getParameter(paramName));
        }
        try {
            // Validation may overwrite client_id, response_type and request in dropoffObject, so
            // it must run after the copy and before the drop-off.
            processRequestObject(request, clientObject, dropoffObject);
        } catch (InvalidPARException e) {
            log.error("Could not verify the request object", e);
            setBadRequest(response, e.getErrorCode(), e.getMessage());
            return;
        }
        // Null means the parameters could not be stored, reported as 500 rather than a client
        // error.
        String requestUri = dropUserDetails(request, dropoffObject);
        if (requestUri == null) {
            setServerError(response);
            return;
        }
        setSuccess(response, requestUri);
    }

    public void destroy() {
    }

    /**
     * Each of the four writers sets the status, prints a two-field JSON object and closes the
     * writer, so the response can take no further output.
     */
    private void setBadRequest(HttpServletResponse response, String error, String description) throws IOException {
        response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        JSONObject responseObj = new JSONObject();
        responseObj.put("error", error);
        responseObj.put("error_description", description);
        PrintWriter pw = response.getWriter();
        pw.print(responseObj.toJSONString());
        pw.close();
    }

    /**
     * e.g. {"request_uri":"urn:ietf:params:oauth:request_uri:abc","expires_in":30} with status
     * 201.
     */
    private void setSuccess(HttpServletResponse response, String requestUri) throws IOException {
        response.setStatus(HttpServletResponse.SC_CREATED);
        JSONObject responseObject = new JSONObject();
        responseObject.put("request_uri", requestUri);
        responseObject.put("expires_in", requestUriTimeout);
        PrintWriter pw = response.getWriter();
        pw.print(responseObject.toJSONString());
        pw.close();
    }

    private void setServerError(HttpServletResponse response) throws IOException {
        response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        JSONObject responseObj = new JSONObject();
        responseObj.put("error", "server_error");
        responseObj.put("error_description", "Unable to store the pushed request");
        PrintWriter pw = response.getWriter();
        pw.print(responseObj.toJSONString());
        pw.close();
    }

    private void setUnauthorized(HttpServletResponse response) throws IOException {
        response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        JSONObject responseObj = new JSONObject();
        responseObj.put("error", "invalid_client");
        responseObj.put("error_description", "Unable to verify client assertion");
        PrintWriter pw = response.getWriter();
        pw.print(responseObj.toJSONString());
        pw.close();
    }

    /**
     * Posts the collected parameters as JSON with the configured credential headers and returns
     * the prefix plus the answer's REF value, e.g. REF abc gives
     * urn:ietf:params:oauth:request_uri:abc; every failure returns null.
     */
    private String dropUserDetails(HttpServletRequest request, JSONObject requestParameters) {
        String refDropoffEndpoint = pingfederateBaseUrl + REF_DROPOFF;
        String data = requestParameters.toJSONString();
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("Accept", "application/json");
        headers.put("ping.uname", pfRefUsername);
        headers.put("ping.pwd", pfRefPassword);
        headers.put("ping.instanceId", pfRefAdapter);
        HttpResponseObj dropoffResponse = null;
        try {
            dropoffResponse = MASSLClient.executeHTTP(refDropoffEndpoint, "POST", headers, data, null, null,
                    true, 10000);
        } catch (Exception e) {
            log.error("Could not reach the reference drop-off endpoint", e);
            return null;
        }
        if (dropoffResponse == null) {
            return null;
        }
        // Only 200 counts as stored; any other status, including 201, is a failure.
        if (dropoffResponse.getStatusCode() != HttpServletResponse.SC_OK) {
            log.error("The reference drop-off endpoint answered " + dropoffResponse.getStatusCode());
            return null;
        }
        JSONParser parser = new JSONParser();
        JSONObject jsonRespObj;
        try {
            jsonRespObj = (JSONObject) parser.parse(dropoffResponse.getResponseBody());
        } catch (ParseException e) {
            log.error("Could not parse the reference drop-off answer", e);
            return null;
        }
        String referenceValue = (String) jsonRespObj.get("REF");
        return requestUriPrefix + referenceValue;
    }

    /**
     * Throws on the first failed check, before anything is written; only when every check passes
     * are the validated client_id, response_type and raw request object written into
     * dropoffObject.
     */
    private void processRequestObject(HttpServletRequest request, Client clientObject, JSONObject dropoffObject)
            throws InvalidPARException
    {
        String requestObject = request.getParameter("request");
        // Without a request object, the request is accepted only if the client does not require
        // signed requests and the form client_id equals the authenticated client's id.
        if (requestObject == null) {
            if (clientObject.isRequireSignedRequests()) {
                throw new InvalidPARException("invalid_request", "A signed request object is required for this client");
            }
            if (!StringUtils.equals(clientObject.getClientId(), request.getParameter("client_id"))) {
                throw new InvalidPARException("invalid_request", "Could not validate client_id");
            }
            return;
        }
        // A compact JWS has exactly three dot-separated parts, e.g. header.payload.signature; a
        // five-part compact JWE or a bare token is rejected here.
        String[] splitRequestObject = requestObject.split("\\.");
        if (splitRequestObject.length != 3) {
            throw new InvalidPARException("invalid_request_object", "Request object is not a valid JWT");
        }
        JSONParser parser = new JSONParser();
        // The JWT payload segment is base64url encoded
        Base64.Decoder decoder = Base64.getUrlDecoder();
        JSONObject requestContent = null;
        try {
            // Only the middle part is decoded; invalid base64url, invalid JSON or a non-object
            // payload all become invalid_request_object.
            byte[] decodedContent = decoder.decode(splitRequestObject[1].getBytes());
            String requestClaimString = new String(decodedContent);
            requestContent = (JSONObject) parser.parse(requestClaimString);
        } catch (ParseException | IllegalArgumentException | ClassCastException e) {
            throw new InvalidPARException("invalid_request_object",
                    "An error occurred parsing the request object");
        }
        if (requestContent == null) {
            throw new InvalidPARException("invalid_request_object", "Invalid request object");
        }
        // A form request_uri takes precedence over the claim; a non-empty value from either source
        // is rejected.
        String requestUri = null == request.getParameter("request_uri")
                ? getClaimFromRequestObject(requestContent, "request_uri") : request.getParameter("request_uri");
        if (!StringUtils.isEmpty(requestUri)) {
            throw new InvalidPARException("invalid_request_object",
                    "request_uri should not be presented to PAR request");
        }
        String clientId = getClaimFromRequestObject(requestContent, "client_id");
        if (StringUtils.isEmpty(clientId)) {
            throw new InvalidPARException("invalid_request_object", "Could not determine client_id from request object");
        }
        // The client_id claim must equal the id of the client authenticated by its assertion,
        // tying the request object to the caller.
        if (!StringUtils.equals(clientObject.getClientId(), clientId)) {
            throw new InvalidPARException("invalid_request_object", "Could not validate client_id");
        }
        String redirectUri = getClaimFromRequestObject(requestContent, "redirect_uri");
        // The redirect_uri claim must be one of the client's registered redirect URIs, compared as
        // an exact string.
        if (redirectUri == null || !clientObject.getRedirectUris().contains(redirectUri)) {
            throw new InvalidPARException("invalid_redirect_uri", "Invalid redirect_uri");
        }
        // Only the presence of exp is checked in this method.
        Object exp = getClaimFromRequestObject(requestContent, "exp");
        if (exp == null) {
            throw new InvalidPARException("invalid_request_object", "Missing exp member");
        }
        String scope = getClaimFromRequestObject(requestContent, "scope");
        if (scope == null) {
            throw new InvalidPARException("invalid_request_object", "Request object missing scopes");
        }
        // Split on single spaces, openid must appear as a whole token, e.g. openid accounts passes
        // but openidx does not.
        if (!Arrays.asList(scope.split(" ")).contains("openid")) {
            throw new InvalidPARException("invalid_request_object", "Request object missing openid scope");
        }
        String responseType = getClaimFromRequestObject(requestContent, "response_type");
        if (StringUtils.isEmpty(responseType)) {
            throw new InvalidPARException("invalid_request_object",
                    "Could not determine response_type from request object");
        }
        // The claim values for client_id and response_type are added as parameters before the
        // request is handed to the binding's doReceive; any of the four listed exceptions from it
        // becomes invalid_request.
        RequestParameterWrapper requestWrapper = new RequestParameterWrapper(request);
        requestWrapper.addParameter("client_id", clientId);
        requestWrapper.addParameter("response_type", responseType);
        AuthorizationEndpointBinding authorizationEndpointBinding = new AuthorizationEndpointBinding();
        try {
            authorizationEndpointBinding.doReceive(requestWrapper);
        } catch (MalformedClaimException | AuthorizationRequestException
                | HttpStatusCodeException | IOException e) {
            throw new InvalidPARException("invalid_request", "Could not validate request");
        }
        // The arrangement id is optional; when present it is passed with the client id to
        // getValidatedArrangementId.
        String arrangementId = getClaimFromRequestObject(requestContent, "cdr_arrangement_id");
        if (!StringUtils.isEmpty(arrangementId)) {
            CDRAURequestUtilities.getValidatedArrangementId(clientId, arrangementId, null);
        }
        // These writes replace any same-named values copied from the form, so the stored request
        // carries the validated claim values.
        dropoffObject.put("client_id", clientId);
        dropoffObject.put("response_type", responseType);
        dropoffObject.put("request", requestObject);
    }

    /**
     * Returns null only for an absent claim; a present value is turned into text with toString,
     * e.g. a numeric exp of 1000 becomes 1000.
     */
    private String getClaimFromRequestObject(JSONObject requestContent, String claimName) {
        if (!requestContent.containsKey(claimName)) {
            return null;
        }
        return requestContent.get(claimName).toString();
    }

    /**
     * Blank or whitespace-only init parameters fall back to the default, the same rule the
     * authorization filter uses.
     */
    private String getConfiguration(ServletConfig config, String configurationName, String defaultValue) {
        String configurationValue = config.getInitParameter(configurationName);
        if (configurationValue == null || configurationValue.trim().equals("")) {
            return defaultValue;
        }
        return configurationValue;
    }

    /**
     * Passes when the JWT has no client_id claim or the claim equals the constructor value;
     * otherwise returns the error message.
     */
    class RequestObjectClientIdValidator implements Validator {

        private final String clientId;

        public RequestObjectClientIdValidator(String clientId) {
            this.clientId = clientId;
        }

        public String validate(JwtContext jwtContext) throws MalformedClaimException {
            String clientIdClaimValue = jwtContext.getJwtClaims().getStringClaimValue(Parameters.CLIENT_ID);
            if (clientIdClaimValue != null) {
                if (!clientIdClaimValue.equals(clientId))
                    return "When present in the Request Object, the claim value must match the client_id request parameter value.";
            }
            return null;
        }
    }

    /**
     * Same rule as the client_id validator, applied to the response_type claim.
     */
    class RequestObjectResponseTypeValidator implements Validator {

        private final String responseType;

        public RequestObjectResponseTypeValidator(String responseType) {
            this.responseType = responseType;
        }

        public String validate(JwtContext jwtContext) throws MalformedClaimException {
            String clientResponseType = jwtContext.getJwtClaims().getStringClaimValue("response_type");
            if (clientResponseType != null) {
                if (!clientResponseType.equals(responseType))
                    return "When present in the Request Object, the claim value must match the response_type request parameter value.";
            }
            return null;
        }
    }
}
