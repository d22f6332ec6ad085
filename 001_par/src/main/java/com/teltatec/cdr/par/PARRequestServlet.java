/*
 * Accepts pushed authorization requests by POST, checks the client and any request object, stores
 * the parameters at a remote drop-off endpoint and answers with a request URI built from the
 * reference that endpoint returns. doPost copies the form parameters into a JSON object.
 * processRequestObject validates the client and, when a request object is present, adds client_id,
 * response_type and the raw request to that object. dropUserDetails posts the object and turns the
 * reply into the URI. A validation failure becomes a 400 JSON error, a failed store a 500, and
 * success a 201. Settings are read once, in init, from servlet init parameters.
 */
package com.teltatec.cdr.par;

import com.teltatec.cdr.par.utils.HttpResponseObj;
import com.teltatec.cdr.par.utils.MASSLClient;
import com.teltatec.clientregistration.utilities.CDRAURequestUtilities;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jose4j.jwa.AlgorithmConstraints;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.MalformedClaimException;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.jwt.consumer.JwtConsumer;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.jose4j.jwt.consumer.JwtContext;
import org.jose4j.jwt.consumer.Validator;
import org.jose4j.keys.resolvers.VerificationKeyResolver;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.sourceid.oauth20.domain.Client;
import org.sourceid.oauth20.domain.ClientManager;
import org.sourceid.oauth20.domain.ClientVerificationKeyResolver;
import org.sourceid.oauth20.handlers.AuthorizationRequestException;
import org.sourceid.oauth20.protocol.Parameters;
import org.sourceid.openid.connect.domain.ConnectProviderRuntimePolicySupport;
import org.sourceid.openid.connect.domain.OpenIdConnectProviderInfo;
import org.sourceid.saml20.domain.mgmt.MgmtFactory;
import org.sourceid.websso.servlet.HttpStatusCodeException;

public class PARRequestServlet extends HttpServlet {
	private final Log log = LogFactory.getLog(this.getClass());
	private static final String DEFAULT_PF = "https://localhost:9031";
	private static final String REF_DROPOFF = "/ext/ref/dropoff";
	
	private static final String DEFAULT_REQUEST_URI_PREFIX = "urn:ietf:params:oauth:request_uri:";
	/**
	 * The prefix is joined to the returned reference to form the request URI. It is replaced in
	 * init by RequestURIPrefix unless that parameter is blank.
	 */
	private String requestUriPrefix = DEFAULT_REQUEST_URI_PREFIX;
	private String pingfederateBaseUrl = DEFAULT_PF;
	/**
	 * These three values are sent as headers on every drop-off call and stay empty strings unless
	 * configured.
	 */
	private String pfRefUsername= "";
	private String pfRefPassword = "";
	private String pfRefAdapter = "";

	private final static int DEFAULT_REQUEST_URI_TIMEOUT = 60;
	/**
	 * This value is reported to callers as expires_in. It stays 60 unless RequestURITimeout parses
	 * as an int.
	 */
	private int requestUriTimeout = DEFAULT_REQUEST_URI_TIMEOUT;
	
	/**
	 * This client registry serves both the check without a request object and the building of the
	 * JWT consumer.
	 */
	private final ClientManager clientManager = MgmtFactory.getClientManager();
	/**
	 * This object supplies the issuer that request objects must name as their audience.
	 */
	private ConnectProviderRuntimePolicySupport connectProviderRuntimePolicySupport = new ConnectProviderRuntimePolicySupport();
	private static final long serialVersionUID = 1L;
	
	/**
	 * Each setting is read through getConfiguration, so a missing or blank init parameter keeps
	 * its default.
	 */
	public void init(ServletConfig config) throws ServletException {
        super.init(config);
        requestUriPrefix = getConfiguration(config, "RequestURIPrefix", DEFAULT_REQUEST_URI_PREFIX);
        pingfederateBaseUrl = getConfiguration(config, "PFBaseURL", DEFAULT_PF);
        pfRefUsername= getConfiguration(config, "PFAgentlessUsername", "");
        pfRefPassword = getConfiguration(config, "PFAgentlessPassword", "");
        pfRefAdapter = getConfiguration(config, "PFAgentlessAdapterId", "");
        try {
        	requestUriTimeout = Integer.parseInt(getConfiguration(config, "RequestURITimeout", String.valueOf(DEFAULT_REQUEST_URI_TIMEOUT)));
        }
        catch(NumberFormatException e) {
           // A non-numeric value such as "abc" falls back to 60 instead of failing servlet
           // startup.
           requestUriTimeout = DEFAULT_REQUEST_URI_TIMEOUT; 
        }
	}
	
	/**
    * {@inheritDoc}
    */
	@Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// The content type is set first so that every outcome below, error or success, goes out as
		// JSON.
		response.setContentType("application/json");
		// Get all parameters for the request
		JSONObject dropoffObject = new JSONObject();
		// Only the first value of each parameter is kept. The raw request object, in any letter
		// case, is skipped here and is added by processRequestObject only after it verifies.
		for (String paramName : request.getParameterMap().keySet()) {
			if (paramName.equalsIgnoreCase("request")) {
				continue;
			}
			dropoffObject.put(paramName, request.getParameter(paramName));
		}
		try {
			processRequestObject(request, dropoffObject);
		}
		catch(Exception e) {
			log.error("Could not verify the request object", e);
			setBadRequest(response, "invalid_request", e.getMessage());
			return;
		}
		// A null result means the store failed in some way and maps to a 500.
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
     * Writes the OAuth-style error and error_description fields, then closes the writer, so
     * nothing more can be written to this response.
     */
    private void setBadRequest(HttpServletResponse response, String error, String description) throws IOException{
		response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		JSONObject responseObj = new JSONObject();
		responseObj.put("error", error);
		responseObj.put("error_description", description);
		
		PrintWriter pw = response.getWriter();
		pw.print(responseObj.toJSONString());
		pw.close();
	}
	
	/**
	 * The 500 body is fixed; the actual cause is only in the log.
	 */
	private void setServerError(HttpServletResponse response) throws IOException {
		response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		JSONObject responseObj = new JSONObject();
		responseObj.put("error", "server_error");
		responseObj.put("error_description", "Unable to store the pushed request");
		
		PrintWriter pw = response.getWriter();
		pw.print(responseObj.toJSONString());
		pw.close();
	}
	
	/**
	 * Returns the URI with the configured lifetime, so with the defaults expires_in is 60.
	 */
	private void setSuccess(HttpServletResponse response, String requestUri) throws IOException {
		response.setStatus(HttpServletResponse.SC_CREATED);
		JSONObject responseObject = new JSONObject();
		responseObject.put("request_uri", requestUri);
		responseObject.put("expires_in", this.requestUriTimeout);
		
		PrintWriter pw = response.getWriter();
		pw.print(responseObject.toJSONString());
		pw.close();
	}
	
	/**
	 * Posts details back to PingFederate
	 */
	private String dropUserDetails(HttpServletRequest request, JSONObject requestParameters) {
		// The endpoint is the configured base URL followed by the fixed drop-off path.
		String refDropoffEndpoint = this.pingfederateBaseUrl + REF_DROPOFF;
		String data = requestParameters.toJSONString();
		
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "application/json");
		headers.put("Accept", "application/json");
		// These headers identify the caller to the drop-off endpoint; empty strings are sent when
		// nothing is configured.
		headers.put("ping.uname", this.pfRefUsername);
		headers.put("ping.pwd", this.pfRefPassword);
		headers.put("ping.instanceId", this.pfRefAdapter);
		
		HttpResponseObj dropoffResponse = null;
		
		try {
			// The call is a POST with a 10000 ms limit. Any exception is logged and turned into a
			// null result.
			dropoffResponse = MASSLClient.executeHTTP(refDropoffEndpoint, "POST", headers, 
				data, null, null, true, 10000);
		} catch(Exception e) {
			log.error("Could not reach the reference drop-off endpoint", e);
			return null;
		}
		
		// Every failure path returns null so that doPost can answer with a 500.
		if(dropoffResponse == null) {
			return null;
		}
		
		// Only 200 counts as success, so a 201 or any other status is treated as a failure.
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
		
		// The REF value is appended to the prefix. For example, a reply REF of "abc" gives the
		// prefix followed by abc.
		String referenceValue = (String)jsonRespObj.get("REF");
		return this.requestUriPrefix + referenceValue;
		
	}
	
	/**
	 * Without a request parameter, only the client is checked. With one, the JWT payload is first
	 * read without verification to find client_id and response_type, and getRequestJwtClaims then
	 * verifies it before its fields are added to the drop-off object.
	 */
	private void processRequestObject(HttpServletRequest request, JSONObject dropoffObject) throws Exception {
		// Check for a request object
		String requestObject = request.getParameter("request");
		if (requestObject == null) {
			validateClientWithoutRequestObject(request.getParameter("client_id"));
			return;
		}
		
		// A compact JWT has three dot-separated parts, and the claims are in the middle one.
		String[] splitRequestObject = requestObject.split("\\.");
		
		if (splitRequestObject.length != 3) {
			throw new Exception("Request object is not a valid JWT");
		}
		
		// Need to decode the contents
		JSONParser parser = new JSONParser();
		// The payload is base64url. An invalid character makes decode throw
		// IllegalArgumentException, which doPost reports as a 400.
		byte[] decodedContent = Base64.getUrlDecoder().decode(splitRequestObject[1].getBytes());
		String requestClaimString = new String(decodedContent);
		
		JSONObject requestContent = (JSONObject)parser.parse(requestClaimString);
		if (requestContent == null) {
			throw new Exception("Request content returned null");
		}
		
		// A form parameter wins over the claim; the claim is used only when the parameter is
		// absent.
		String clientId = request.getParameter("client_id") == null ? getClaimFromRequestObject(requestContent, "client_id") : request.getParameter("client_id");
		
		if (StringUtils.isEmpty(clientId)) {
			throw new Exception("Could not determine client_id");
		}
		
		// Check if any other details are configured
		String responseType = request.getParameter("response_type") == null ? getClaimFromRequestObject(requestContent, "response_type") : request.getParameter("response_type");
		// The arrangement id is taken only from the request object, never from the form.
		String arrangementId = getClaimFromRequestObject(requestContent, "cdr_arrangement_id");
		
		if (!StringUtils.isEmpty(arrangementId)) {
			// Validate that this arrangement id is correct
			CDRAURequestUtilities.validateArrangementId(clientId, arrangementId);
		}
		
		// Run the request validator
		getRequestJwtClaims(clientId, requestObject, responseType);
		
		// These lines are reached only after verification succeeds. They overwrite any same-named
		// form values copied in doPost, and response_type may be stored as null.
		dropoffObject.put("client_id", clientId);
		dropoffObject.put("response_type", responseType);
		dropoffObject.put("request", requestObject);
		
	}
	
	/**
	 * Used when no request object is sent. It rejects a blank id, an unknown or disabled client,
	 * and a client whose registration requires signed request objects.
	 */
	private void validateClientWithoutRequestObject(String clientId) throws Exception {
		if (StringUtils.isEmpty(clientId)) {
			throw new Exception("Could not determine client_id");
		}
		Client client = clientManager.getCachedClient(clientId);
		if (client == null || !client.isEnabled()) {
			throw new AuthorizationRequestException(null, "Unknown or invalid " + Parameters.CLIENT_ID);
		}
		if (client.isRequireSignedRequests()) {
			throw new Exception("A signed request object is required for this client");
		}
	}
	
	/**
	 * The claim is returned as text through toString, so a numeric claim such as 5 comes back as
	 * "5". The result is null when the claim is absent.
	 */
	private String getClaimFromRequestObject(JSONObject requestContent, String claimName) {
		if (!requestContent.containsKey(claimName)) {
			return null;
		}
		
		return requestContent.get(claimName).toString();
	}
	
	/**
	 * Builds a jose4j consumer bound to this client and returns the verified claims. The caller
	 * ignores the result and relies only on the exceptions.
	 */
	private JwtClaims getRequestJwtClaims(String clientId, String requestObj, String responseType) throws HttpStatusCodeException, AuthorizationRequestException {

		String issuer = connectProviderRuntimePolicySupport.getIssuer();
		Client client = clientManager.getCachedClient(clientId);

		if (client != null && client.isEnabled()) {
			VerificationKeyResolver verificationKeyResolver = new ClientVerificationKeyResolver(client, false);
			// The issuer must equal the client id and the audience must include the provider
			// issuer. The client_id and response_type claims must match the values chosen earlier,
			// and 60 seconds of clock skew is allowed.
			JwtConsumerBuilder jwtConsumerBuilder = new JwtConsumerBuilder()
					.setExpectedIssuer(false, clientId)
					.registerValidator(new RequestObjectClientIdValidator(clientId))
					.registerValidator(new RequestObjectResponseTypeValidator(responseType))
					.setExpectedAudience(false, issuer)
					.setJwsAlgorithmConstraints(getSigRequiredConstraints(client))
					.setDisableRequireSignature()
					.setAllowedClockSkewInSeconds(60)
					.setVerificationKeyResolver(verificationKeyResolver);
			// When signed requests are optional and the client has registered keys, a token using
			// none skips key lookup instead of failing it.
			if (!client.isRequireSignedRequests() && (StringUtils.isNotBlank(client.getJwksUrl()) || StringUtils.isNotBlank(client.getJwks()))) {
				jwtConsumerBuilder.setSkipVerificationKeyResolutionOnNone();
			}
			JwtConsumer jwtConsumer = jwtConsumerBuilder.build();
			try {
				return jwtConsumer.processToClaims(requestObj);
			} catch (InvalidJwtException e) {
				String msg = "Authorization server can not verify the signed request";
				log.debug(msg, e);
				throw new HttpStatusCodeException(msg, HttpServletResponse.SC_BAD_REQUEST);
			}
		} else {
			// Unknown and disabled clients get the same error, but only a disabled client is
			// logged.
			if (client != null && !client.isEnabled()) {
				log.debug("Client " + client.getClientId() + " is disabled");
			}
			throw new AuthorizationRequestException(null, "Unknown or invalid " + Parameters.CLIENT_ID);
		}
	}
	
	/**
	 * A client-registered signing algorithm is the only one allowed. Otherwise the provider's
	 * supported list is used, with none added when the client does not require signed requests.
	 */
	private AlgorithmConstraints getSigRequiredConstraints(Client client) {
		String[] algsArray;
		if (StringUtils.isNotBlank(client.getRequestObjectSigningAlgorithm())) {
			algsArray = new String[] {client.getRequestObjectSigningAlgorithm()};
		} else {
			// Allow "none" when signed requests are not required
			List<String> algs = OpenIdConnectProviderInfo.getVerificationAlgorithmsSupported();
			if (!client.isRequireSignedRequests()) {
				algs.add("none");
			}
			algsArray = algs.toArray(new String[algs.size()]);
		}
		return new AlgorithmConstraints(AlgorithmConstraints.ConstraintType.WHITELIST, algsArray);
	}
	
	private String getConfiguration(ServletConfig config, String configurationName, String defaultValue) {
		String configurationValue = config.getInitParameter(configurationName);
		// A whitespace-only value counts as missing, while a non-blank value is returned
		// untrimmed.
		if (configurationValue == null || configurationValue.trim().equals("")) {
			return defaultValue;
		}
		return configurationValue;
	}
	
	/**
	 * A token without a client_id claim passes. A returned message marks the token invalid, and
	 * null accepts it.
	 */
	class RequestObjectClientIdValidator implements Validator {

		private final String clientId;

		public RequestObjectClientIdValidator(String clientId) {
			this.clientId = clientId;
		}

		@Override
		public String validate(JwtContext jwtContext) throws MalformedClaimException {
			String clientIdClaimValue = jwtContext.getJwtClaims().getStringClaimValue(Parameters.CLIENT_ID);
			if (clientIdClaimValue != null && !clientIdClaimValue.equals(clientId)) {
				return "When present in the Request Object, the claim value must match the client_id request parameter value.";
			}
			return null;
		}
	}
	
	class RequestObjectResponseTypeValidator implements Validator {

		private final String responseType;

		public RequestObjectResponseTypeValidator(String responseType) {
			this.responseType = responseType;
		}

		@Override
		public String validate(JwtContext jwtContext) throws MalformedClaimException {
			String clientResponseType = jwtContext.getJwtClaims().getStringClaimValue("response_type");
			// When responseType is null, any response_type claim that is present fails, because
			// the claim never equals null.
			if (clientResponseType != null && !clientResponseType.equals(responseType)) {
				return "When present in the Request Object, the claim value must match the response_type request parameter value.";
			}
			return null;
		}
	}

}
