/*
 * Validates dynamic client registration requests that carry a JWT, and handles create, update,
 * read and delete of registered clients. getPluginDescriptor defines the admin form and a
 * cross-field validator. configure must run before any request handler: it reads that form into a
 * shared CDRAUConfiguration and builds the claims translator and management helper from it. On
 * create, processPlugin checks the content type and audience, verifies and translates the JWT
 * claims onto the client, then records the request host and the software statement in client
 * metadata. Update, get and delete first compare the request host with that stored host, then hand
 * off to the management helper.
 */
package com.teltatec.clientregistration;

import com.teltatec.adapter.idp.utils.HttpRequestHelper;
import com.teltatec.clientregistration.config.CDRAUConfiguration;
import com.teltatec.clientregistration.mgmt.CDRDynamicClientRegistrationManagementHelper;
import com.teltatec.clientregistration.utilities.CDRAURequestUtilities;
import com.teltatec.clientregistration.utilities.JwksHandler;
import com.teltatec.sdk.GuiConfigDescriptor;
import com.teltatec.sdk.PluginDescriptor;
import com.teltatec.sdk.oauth20.registration.ClientRegistrationException;
import com.teltatec.sdk.oauth20.registration.DynamicClient;
import com.teltatec.sdk.oauth20.registration.DynamicClientFields;
import com.teltatec.sdk.oauth20.registration.DynamicClientRegistrationPlugin;
import com.teltatec.sdk.oauth20.registration.DynamicClientRegistrationPluginDescriptor;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jose4j.jwa.AlgorithmConstraints;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.MalformedClaimException;
import org.json.simple.JSONObject;
import org.sourceid.oauth20.domain.DynamicOAuthClient;
import org.sourceid.saml20.adapter.conf.Configuration;
import org.sourceid.saml20.adapter.conf.Field;
import org.sourceid.saml20.adapter.gui.CheckBoxFieldDescriptor;
import org.sourceid.saml20.adapter.gui.FieldDescriptor;
import org.sourceid.saml20.adapter.gui.TextFieldDescriptor;
import org.sourceid.saml20.adapter.gui.validation.FieldValidator;
import org.sourceid.saml20.adapter.gui.validation.ValidationException;
import org.sourceid.saml20.adapter.gui.validation.impl.HttpURLValidator;
import org.sourceid.saml20.adapter.gui.validation.impl.RequiredFieldValidator;

/**
 * Provider Integration for Client Registration
 */
public class CDRAUPlugin implements DynamicClientRegistrationPlugin {

    private static final Log LOG = LogFactory.getLog(CDRAUPlugin.class);
    /**
     * Plugin type name shown in the admin console; passed with VERSION into the descriptor built
     * at the end of getPluginDescriptor.
     */
    private static final String TYPE = "CDR AU Software Assertion Validator - Sandbox";

    private static final String VERSION = "1.1";
    /**
     * Matched as a lowercase substring of the Content-Type header in processPlugin, so parameters
     * such as a charset suffix still pass.
     */
    private static final String MEDIA_TYPE_JWT = "application/jwt";

    /**
     * Client metadata key holding the host seen at registration. validateHostHeader enforces it
     * only when exactly one value is stored.
     */
    public static final String METADATA_DHHOST = "dh_host";

    /**
     * Metadata key under which the latest software statement is kept, so processPluginGet can put
     * it back on the client before rendering.
     */
    private static final String LAST_SOFTWARE_STATEMENT = "last_software_statement";

    /**
     * Set by configure; processPlugin reads its id from here.
     */
    private Configuration configuration;

    /**
     * These collaborators stay null until configure runs, so the request handlers depend on
     * configure having been called first.
     */
    private CDRAUConfiguration cdrConfig = null;
    private CDRAUClaimsTranslator claimTranslator = null;
    private CDRDynamicClientRegistrationManagementHelper dcrmHelper = null;
    /**
     * Name of the header used to read the original host for host checks and for the audience
     * fallback.
     */
    private String hostHeader;

    /**
     * Get the Plugin Descriptor for this plugin
     */
    @Override
    public PluginDescriptor getPluginDescriptor() {
        GuiConfigDescriptor guiDescriptor = new GuiConfigDescriptor(
                "Complete the configuration below and enable this instance in your dynamic client registration policy to support Open Banking conformant client registration requests.");
        // Field labels double as lookup keys in configure and in the form validator below, so
        // renaming a label means changing those getFieldValue calls too.
        FieldDescriptor pfBaseUrl = new TextFieldDescriptor("PingFederate Base URL",
                "The Base URL of PingFederate.");
        pfBaseUrl.addValidator(new RequiredFieldValidator());
        pfBaseUrl.setDefaultValue("https://localhost:9031");
        guiDescriptor.addField(pfBaseUrl);

        FieldDescriptor orgIdClaim = new TextFieldDescriptor("Org ID Claim Name",
                "The org id claim expected in the received software statement JWT.");
        orgIdClaim.addValidator(new RequiredFieldValidator());
        orgIdClaim.setDefaultValue("org_id");
        guiDescriptor.addField(orgIdClaim);

        FieldDescriptor issuer = new TextFieldDescriptor("Issuer",
                "Value of the iss claim expected in the received software statement JWT.");
        issuer.addValidator(new RequiredFieldValidator());
        issuer.setDefaultValue("OpenBanking Ltd");
        guiDescriptor.addField(issuer);

        FieldDescriptor jwksEndpointUrl = new TextFieldDescriptor("JWKS URL",
                "A set of JSON Web Keys (JWKs) are downloaded from this endpoint and used for software statement JWT signature verification.");
        jwksEndpointUrl.addValidator(new RequiredFieldValidator());
        jwksEndpointUrl.setDefaultValue("https://jwks.openbanking.org.uk/org_id/software_id.jkws");
        guiDescriptor.addField(jwksEndpointUrl);

        FieldDescriptor correlationRequestHeader = new TextFieldDescriptor("Correlation ID Request Header",
                "Request header containing correlation ID.");
        correlationRequestHeader.addValidator(new RequiredFieldValidator());
        correlationRequestHeader.setDefaultValue("X-CorrelationID");
        guiDescriptor.addAdvancedField(correlationRequestHeader);

        FieldDescriptor hostRequestHeader = new TextFieldDescriptor("Host Header",
                "Host header name expected when validating the host.");
        hostRequestHeader.addValidator(new RequiredFieldValidator());
        hostRequestHeader.setDefaultValue("X-Forwarded-Host");
        guiDescriptor.addAdvancedField(hostRequestHeader);

        // Required but has no default. configure wraps this single value in a one-element list.
        FieldDescriptor atmValidator = new TextFieldDescriptor("CDR Access Token Manager",
                "Access Token Manager instance to validate DCRM access tokens.");
        atmValidator.addValidator(new RequiredFieldValidator());
        guiDescriptor.addField(atmValidator);

        // configure splits this on plain commas without trimming. For example, "openid, profile"
        // yields "openid" and " profile" with a leading space.
        FieldDescriptor commonScopes = new TextFieldDescriptor("Common Scopes",
                "Comma delimited string of scopes to be applied on top of the exclusive CDR scopes (e.g. openid,profile).");
        commonScopes.setDefaultValue("openid,profile");
        commonScopes.addValidator(new RequiredFieldValidator());
        guiDescriptor.addField(commonScopes);

        // Optional. Its value is passed into CDRAUConfiguration, while validateAudience derives
        // the expected audience from the request URL instead.
        FieldDescriptor requestJwtAudienceField = new TextFieldDescriptor("Audience",
                "Value of the aud claim expected in the received request JWT.");
        guiDescriptor.addField(requestJwtAudienceField);

        // ECDSA is the only algorithm checked by default. The other two boxes start unset.
        FieldDescriptor ecAlgorithm = new CheckBoxFieldDescriptor("ECDSA",
                "Allow the ECDSA algorithm to be used for signatures.");
        ecAlgorithm.setDefaultValue(Boolean.TRUE.toString());
        guiDescriptor.addField(ecAlgorithm);

        FieldDescriptor pssAlgorithm = new CheckBoxFieldDescriptor("RSA-PSS",
                "Allow the RSA-PSS  algorithm to be used for signatures.");
        guiDescriptor.addField(pssAlgorithm);

        FieldDescriptor rsaAlgorithm = new CheckBoxFieldDescriptor("RSA",
                "Allow the RSA  algorithm to be used for signatures.");
        guiDescriptor.addField(rsaAlgorithm);

        FieldDescriptor enableRevokedJwksValidation = new CheckBoxFieldDescriptor("Revoked JWKS validation",
                "Consider revoked JWKS during signature validation.");
        enableRevokedJwksValidation.setDefaultValue(Boolean.TRUE.toString());
        guiDescriptor.addAdvancedField(enableRevokedJwksValidation);

        // Optional. When left blank, getPrefixTwo returns an empty string for every request.
        FieldDescriptor prefixTwoHeader = new TextFieldDescriptor("Prefix Two Header Name",
                "HTTP Header name to determine second prefix. This is useful for multi-branding. Header is passed in from front end load balancer." +
                        " If enabled, the load balancer must cancel header values injected from the client.");
        guiDescriptor.addAdvancedField(prefixTwoHeader);

        // Cross-field check run when the form is saved. Errors are collected so that a blank JWKS
        // URL and a missing algorithm are reported together.
        guiDescriptor.addValidator(configuration -> {
            Field jwksUrlField = configuration.getField("JWKS URL");
            String jwksUriValue = jwksUrlField.getValue();
            List<String> errors = new ArrayList<>();
            // A blank URL is collected as an error. A non-blank one goes to HttpURLValidator,
            // whose own ValidationException may stop the check before the algorithm test.
            if(StringUtils.isBlank(jwksUriValue)) {
                errors.add("JWKS URL is required to verify the request payload.");
            }
            else {
                FieldValidator httpURLValidator = new HttpURLValidator();
                httpURLValidator.validate(jwksUrlField);
            }

            // Rejects the case in which getSignatureConstraint would build an empty algorithm
            // whitelist.
            if(!configuration.getBooleanFieldValue("ECDSA") &&
                    !configuration.getBooleanFieldValue("RSA-PSS") &&
                    !configuration.getBooleanFieldValue("RSA")) {
                errors.add("At least one of the signature algorithms should be selected.");
            }
            if (!errors.isEmpty()) {
                throw new ValidationException(errors);
            }

        });

        DynamicClientRegistrationPluginDescriptor pluginDescriptor = new DynamicClientRegistrationPluginDescriptor(
                TYPE, this, guiDescriptor, VERSION);
        pluginDescriptor.setSupportsExtendedContract(false);
        return pluginDescriptor;
    }

    /**
     * Process Plugin Map.
     *
     * @param request           the request
     * @param response          the response
     * @param dynamicClient
     * @param inParameters
     */
    @Override
    public void processPlugin(HttpServletRequest request, HttpServletResponse response,
                                             DynamicClient dynamicClient, Map<String, Object> inParameters)
            throws ClientRegistrationException {
        // A missing Content-Type is let through. Only a non-JWT value is rejected with 415. For
        // example, "Application/JWT; charset=utf-8" is lowercased and then contains
        // "application/jwt", so it passes.
        String contentType = request.getHeader("Content-Type");
        if (contentType != null && !contentType.toLowerCase().contains(MEDIA_TYPE_JWT)) {
            throw new ClientRegistrationException(Response.Status.UNSUPPORTED_MEDIA_TYPE,
                    ClientRegistrationException.ErrorCode.invalid_client_metadata, "This plugin only handles JWT request type.");
        }
        String pluginId = configuration.getId();
        // Get the request body (at this point the plugin is assumed to have been given a JWT)
        String requestJwt = (String) inParameters.get("com.teltatec.oauth.client.registration.request.body");
        // Validate the audience of the request
        validateAudience(request, requestJwt);
        // Verify the JWT and update the dynamic client
        processJwt(dynamicClient, pluginId, requestJwt, getPrefixTwo(request));

        // The host is recorded here without the configured header name. validateHostHeader later
        // reads the host using hostHeader for comparison.
        String host = HttpRequestHelper.getOriginalHostHeader(request, null);

        LOG.info(String.format("Creating client %s for host %s", dynamicClient.getClientId(), host));
        // Stored as a one-element list because validateHostHeader only enforces the check when
        // exactly one value is present.
        dynamicClient.addClientMetadataValues(METADATA_DHHOST, Collections.singletonList(host));
        // Keeps the statement in metadata so a later GET can restore it with setSoftwareStatement.
        if (dynamicClient.getSoftwareStatement() != null) {
            dynamicClient.addClientMetadataValues(LAST_SOFTWARE_STATEMENT, Collections.singletonList(dynamicClient.getSoftwareStatement()));
        }
        // The same client is passed for both arguments. setDefaults only acts on the first.
        setDefaults(dynamicClient, dynamicClient);
    }

    /**
     * Plugin to handle a PUT request
     *
     * @param request              in request
     * @param response             out response
     * @param dynamicClient
     * @param existingDynamicClient
     * @param inParameters
     * @throws ClientRegistrationException
     */
    @Override
    public void processPluginUpdate(HttpServletRequest request, HttpServletResponse response,
                                     DynamicClient dynamicClient, DynamicClient existingDynamicClient,
                                     Map<String, Object> inParameters) throws ClientRegistrationException {
        // The host check runs before the body is parsed, so a request arriving on a different host
        // is rejected with 403 before any audience or update work.
        validateHostHeader(request, existingDynamicClient);
        // Validate the audience of the request
        String requestJwt = (String) inParameters.get("com.teltatec.oauth.client.registration.request.body");
        validateAudience(request, requestJwt);

        // The helper performs the update using the prefix-two value and the host header name.
        dcrmHelper.doPut(request, response, inParameters, dynamicClient, existingDynamicClient, getPrefixTwo(request), hostHeader);
        // Defaults are applied after doPut, so these client flags end up with the values
        // setDefaults sets.
        setDefaults(dynamicClient, existingDynamicClient);
        // Refreshes the stored statement so later GETs return the one from this update.
        if (dynamicClient.getSoftwareStatement() != null) {
            dynamicClient.addClientMetadataValues(LAST_SOFTWARE_STATEMENT, Collections.singletonList(dynamicClient.getSoftwareStatement()));
        }
    }

    /**
     * Checks the host against the stored registration host, then lets the helper carry out the
     * delete.
     */
    @Override
    public void processPluginDelete(HttpServletRequest request, HttpServletResponse response,
                                     DynamicClient dynamicClient,
                                     Map<String, Object> inParameters) throws ClientRegistrationException {
        validateHostHeader(request, dynamicClient);
        dcrmHelper.doDelete(request, response, dynamicClient, hostHeader);
    }

    @Override
    public void processPluginGet(HttpServletRequest request, HttpServletResponse response,
                                    DynamicClient dynamicClient,
                                    Map<String, Object> inParameters) throws ClientRegistrationException {
        validateHostHeader(request, dynamicClient);
        // The statement is restored only when exactly one value is stored. Clients without it are
        // rendered as they are.
        List<String> lastSoftwareStatement = dynamicClient.getClientMetadataValues(LAST_SOFTWARE_STATEMENT);
        if (lastSoftwareStatement != null && lastSoftwareStatement.size() == 1) {
            ((DynamicOAuthClient) dynamicClient).setSoftwareStatement(lastSoftwareStatement.get(0));
        }
        // Runs after the host check and the statement restore, so the helper sees the restored
        // statement.
        dcrmHelper.doGet(request, response, dynamicClient, hostHeader);
        // Removes the validate_bearer grant type from the set returned by getGrantTypes once doGet
        // has run.
        Set<String> grantTypes = dynamicClient.getGrantTypes();
        if (grantTypes.contains("urn:teltatec.com:oauth2:grant_type:validate_bearer")) {
            grantTypes.remove("urn:teltatec.com:oauth2:grant_type:validate_bearer");
        }
    }

    /**
     * Only DynamicOAuthClient instances are changed; other client types are returned untouched. It
     * forces PKCE, restricts the client to the default access token manager and turns off
     * validation against all eligible managers.
     */
    private void setDefaults(
            DynamicClient dynamicClient,
            DynamicClient existingDynamicClient) {
        if (!(dynamicClient instanceof DynamicOAuthClient)) {
            return;
        }
        DynamicOAuthClient dynamicOAuthClient = (DynamicOAuthClient) dynamicClient;
        dynamicOAuthClient.setValidateUsingAllEligibleAtms(false);
        dynamicOAuthClient.setRestrictToDefaultAccessTokenManager(true);
        dynamicOAuthClient.setRequireProofKeyForCodeExchange(true);
    }

    /**
     * Process JWT has been sent in with the client.
     *
     * @param dynamicClient
     * @param pluginId      the plugin Id
     * @param requestJwt    the JWT to process
     * @param prefixTwo     the second prefix
     */
    private void processJwt(DynamicClient dynamicClient, String pluginId, String requestJwt, String prefixTwo)
            throws ClientRegistrationException {
        LOG.debug("Obtain claims from input JWT.");
        // Uses cdrConfig, which holds the JWKS handler and algorithm constraints, to obtain the
        // claims. A null result is treated as a missing software statement.
        JSONObject requestClaims = CDRAURequestUtilities.getProcessedRequestJWT(cdrConfig, requestJwt, false);
        LOG.debug("Successfully obtained claims from input JWT.");

        if (requestClaims != null) {
            LOG.debug("Processing claims from software_statement to create a client.");

            if (LOG.isDebugEnabled()) {
                LOG.debug("Request claims: " + requestClaims.toJSONString());
            }

            // process and translate the claims to the client
            claimTranslator.processClaims(cdrConfig, dynamicClient, requestClaims, prefixTwo);

            LOG.debug(" Successfully processed claims from software_statement JWT.");
        } else {
            // Reached only when no claims came back, and answered with 400 naming the
            // software_statement field.
            throw new ClientRegistrationException(Response.Status.BAD_REQUEST,
                    ClientRegistrationException.ErrorCode.invalid_client_metadata,
                    "[" + DynamicClientFields.SOFTWARE_STATEMENT.getName() + "] is required.");
        }
    }

    /**
     * Builds a whitelist from the checked boxes, three algorithms per box. With ECDSA alone it is
     * ES256, ES384 and ES512; with all three boxes it holds nine names. With no box checked it
     * would be empty, which the form validator prevents.
     */
    private AlgorithmConstraints getSignatureConstraint(Configuration configuration) {
        String[] algorithms = new String[]{};

        if (configuration.getBooleanFieldValue("ECDSA")) {
            algorithms = (String[]) ArrayUtils.addAll(algorithms, new String[]{"ES256", "ES384", "ES512"});
        }

        if (configuration.getBooleanFieldValue("RSA-PSS")) {
            algorithms = (String[]) ArrayUtils.addAll(algorithms, new String[]{"PS256", "PS384", "PS512"});
        }

        if (configuration.getBooleanFieldValue("RSA")) {
            algorithms = (String[]) ArrayUtils.addAll(algorithms, new String[]{"RS256", "RS384", "RS512"});
        }

        return new AlgorithmConstraints(AlgorithmConstraints.ConstraintType.WHITELIST, algorithms);
    }


    /**
     * Each call rebuilds cdrConfig, the translator and the helper from the saved form. The
     * translator and helper are created after cdrConfig because both take it as input.
     */
    @Override
    public void configure(Configuration configuration) {

        this.configuration = configuration;

        // [REQUIRED] The Issuer to expect as part of client assertion validation
        String issuer = configuration.getFieldValue("Issuer");

        // Audience claim expected in the received request JWT.
        String requestJwtAudience = configuration.getFieldValue("Audience");

        String jwksUrl = configuration.getFieldValue("JWKS URL");
        // Request Header containing correlation ID
        String pingfederateCorrelationIdHeader = configuration.getFieldValue("Correlation ID Request Header");

        String atm = configuration.getFieldValue("CDR Access Token Manager");
        // Passed on as a list holding exactly one access token manager name.
        List<String> atmList = Collections.singletonList(atm);

        AlgorithmConstraints signatureConstraint = getSignatureConstraint(configuration);

        // Header map handed to CDRAUConfiguration, holding only a JSON content type.
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");

        // The same signature constraint built above is passed here and twice more to
        // CDRAUConfiguration.
        JwksHandler jwksHandler = new JwksHandler(jwksUrl, signatureConstraint, true);

        final String orgIdClaim = configuration.getFieldValue("Org ID Claim Name");

        // Entries are kept exactly as they come out of the split, including empty strings and
        // surrounding spaces.
        String[] commonScopesString = configuration.getFieldValue("Common Scopes").split(",");
        String prefixTwoHeaderName = configuration.getFieldValue("Prefix Two Header Name");
        List<String> commonScopes = new ArrayList<String>(commonScopesString.length);

        for (String currentScope : commonScopesString) {
            commonScopes.add(currentScope);
        }

        // Fixed scope name passed to the configuration; there is no form field for it.
        final String registrationScope = "cdr:registration";

        cdrConfig = CDRAUConfiguration.getInstance(orgIdClaim, commonScopes, registrationScope, issuer,
                requestJwtAudience, jwksHandler, headers, signatureConstraint, signatureConstraint,
                pingfederateCorrelationIdHeader, atmList, prefixTwoHeaderName);

        claimTranslator = new CDRAUClaimsTranslator(cdrConfig);
        dcrmHelper = new CDRDynamicClientRegistrationManagementHelper(cdrConfig);
        hostHeader = configuration.getFieldValue("Host Header");
    }

    /**
     * Enforced only when the client has exactly one stored host. Clients with no value or with
     * several values skip the check. The comparison ignores case, so "Host-A" matches "host-a". A
     * request with no readable host gets 403 "bad host".
     */
    private void validateHostHeader(
            HttpServletRequest request,
            DynamicClient existingDynamicClient)
            throws ClientRegistrationException {
        List<String> clientExpectedHost = existingDynamicClient.getClientMetadataValues(METADATA_DHHOST);
        if(clientExpectedHost != null && clientExpectedHost.size() == 1) {
            String currentHost = HttpRequestHelper.getOriginalHostHeader(request,hostHeader);
            if(currentHost == null || !currentHost.equalsIgnoreCase(clientExpectedHost.get(0))) {
                throw new ClientRegistrationException(
                        Response.Status.FORBIDDEN,
                        ClientRegistrationException.ErrorCode.unauthorized,
                        "bad host");
            }
        }
    }

    /**
     * Claims are read here without signature verification. On create, processJwt verifies the
     * signature afterwards.
     */
    private void validateAudience(HttpServletRequest request, String requestJwt) throws ClientRegistrationException {
        JwtClaims requestClaimsUnverified = CDRAURequestUtilities.getClaimsWithoutSignatureVerification(requestJwt, false);
        String expectedAudience = getExpectedAudience(request);
        try {
            List<String> audiences = requestClaimsUnverified.getAudience();
            for (String audience : audiences) {
                if (!audience.equals(expectedAudience)){
                    String msg =
                            String.format("Invalid audience: %s, Expected: %s", audience, expectedAudience);
                    LOG.error(msg);
                    throw new ClientRegistrationException(Response.Status.FORBIDDEN,
                            ClientRegistrationException.ErrorCode.invalid_payload, msg);
                }
            }
        } catch (MalformedClaimException e){
            LOG.error("Could not verify audience", e);
            throw new ClientRegistrationException(Response.Status.FORBIDDEN,
                    ClientRegistrationException.ErrorCode.invalid_payload, "Invalid audience");
        }
    }

    private String getExpectedAudience(HttpServletRequest request) {
        String urlStr = request.getRequestURL().toString();

        URL url;
        try {
            url = new URL(urlStr);
        } catch (MalformedURLException e) {
            LOG.error("Could not determine remote address from: " + urlStr + ", defaulting to https://<host_value>");
            String currentHost = HttpRequestHelper.getOriginalHostHeader(request, hostHeader);
            return "https://" + currentHost;
        }

        String protocol = url.getProtocol();
        String host = url.getHost();
        int port = url.getPort();
        // A port of -1 means the URL had no explicit port, so none is added to the audience.
        if (port == -1) {
            return String.format("%s://%s", protocol, host);
        }
        return String.format("%s://%s:%d", protocol, host, port);
    }

    /**
     * Never returns null. It returns an empty string when no header name is configured or the
     * request lacks the header, and otherwise the header's raw value.
     */
    private String getPrefixTwo(HttpServletRequest request) {
        if (StringUtils.isEmpty(cdrConfig.getPrefixTwoHeaderName())) {
            return "";
        }

        if (request.getHeader(cdrConfig.getPrefixTwoHeaderName()) == null) {
            return "";
        }
        return request.getHeader(cdrConfig.getPrefixTwoHeaderName());
    }

}
