package com.teltatec.clientregistration.utilities;

import com.teltatec.adapter.idp.utils.HttpRequestHelper;
import com.teltatec.clientregistration.CDRAUClaimsTranslator;
import com.teltatec.clientregistration.config.CDRAUConfiguration;
import com.teltatec.sdk.oauth20.registration.ClientRegistrationException;
import com.teltatec.sdk.oauth20.registration.DynamicClient;
import com.teltatec.sdk.oauth20.registration.DynamicClientFields;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.json.simple.JSONObject;
import org.sourceid.saml20.domain.mgmt.MgmtFactory;

/**
 * Reading and verifying registration request JWTs, and the request checks the CDR extensions share.
 */
public final class CDRAURequestUtilities {
    private static final Log LOG = LogFactory.getLog(CDRAURequestUtilities.class);

    /** Key, in the processed request claims, of the verified software statement's claims. */
    public static final String SOFTWARE_STATEMENT_CLAIMS = "software_statement_claims";

    private CDRAURequestUtilities() {
    }

    /**
     * The JWT's claims, read without verifying its signature.
     *
     * @param allowUnsigned whether a JWT with no signature (alg none) is read too
     */
    public static JwtClaims getClaimsWithoutSignatureVerification(String jwt, boolean allowUnsigned)
            throws ClientRegistrationException {
        // Parse only: no signature, time or audience checks. The result only locates the software
        // statement, which is verified next.
        JwtConsumerBuilder builder = new JwtConsumerBuilder().setSkipAllValidators().setSkipSignatureVerification();
        // Without this, a JWT with alg none is refused even though signatures are not checked.
        if (allowUnsigned) {
            builder.setDisableRequireSignature();
        }
        return process(builder, jwt, ClientRegistrationException.ErrorCode.invalid_payload, "The request is not a readable JWT");
    }

    /**
     * Verifies the request JWT and the software statement it carries: the statement with the register's key
     * set, issuer, algorithm whitelist, times and org id claim; the request with the software's own key set
     * (the statement's jwks_uri), whitelist and times.
     *
     * @return the request's claims with the statement's under {@link #SOFTWARE_STATEMENT_CLAIMS}, or null when
     * the request carries no software statement
     */
    public static JSONObject getProcessedRequestJWT(CDRAUConfiguration configuration, String requestJwt,
            boolean allowUnsigned) throws ClientRegistrationException {
        Object softwareStatement = getClaimsWithoutSignatureVerification(requestJwt, allowUnsigned)
                .getClaimValue(DynamicClientFields.SOFTWARE_STATEMENT.getName());
        // A missing or non-string software_statement ends with null. processModify treats that as
        // an error.
        if (!(softwareStatement instanceof String)) {
            return null;
        }
        // The statement is checked with the configured key set and whitelist. Its aud is not
        // checked, exp is required, and 60 s of skew is allowed, so an exp 50 s past still passes.
        JwtClaims statementClaims = process(configuration.getJwksHandler().newConsumerBuilder()
                        .setExpectedIssuer(configuration.getIssuer()).setRequireExpirationTime()
                        .setAllowedClockSkewInSeconds(60).setSkipDefaultAudienceValidation(),
                (String) softwareStatement, ClientRegistrationException.ErrorCode.invalid_software_statement,
                "The software statement cannot be verified");
        // The request is verified only after the statement, because the key set that verifies it
        // is named by the statement's jwks_uri.
        Object softwareJwksUri = statementClaims.getClaimValue("jwks_uri");
        if (!statementClaims.hasClaim(configuration.getOrgIdClaim()) || !(softwareJwksUri instanceof String)) {
            throw new ClientRegistrationException(Response.Status.BAD_REQUEST,
                    ClientRegistrationException.ErrorCode.invalid_software_statement,
                    "The software statement lacks " + configuration.getOrgIdClaim() + " or jwks_uri");
        }
        // A new JwksHandler is made per call, so no key cache is shared across calls. true lets
        // each of several matching keys be tried.
        JwtConsumerBuilder requestBuilder = new JwksHandler((String) softwareJwksUri,
                configuration.getRequestJwtAlgorithmConstraints(), true).newConsumerBuilder()
                .setRequireExpirationTime().setAllowedClockSkewInSeconds(60);
        // A blank configured audience turns aud checking off. Otherwise aud must include the
        // configured value.
        if (StringUtils.isBlank(configuration.getRequestJwtAudience())) {
            requestBuilder.setSkipDefaultAudienceValidation();
        } else {
            requestBuilder.setExpectedAudience(configuration.getRequestJwtAudience());
        }
        JwtClaims requestClaims = process(requestBuilder, requestJwt, ClientRegistrationException.ErrorCode.invalid_payload,
                "The request JWT cannot be verified");
        // The result holds the verified request's claims, not the ones parsed first without
        // checks.
        JSONObject processed = new JSONObject(requestClaims.getClaimsMap());
        processed.put(SOFTWARE_STATEMENT_CLAIMS, new JSONObject(statementClaims.getClaimsMap()));
        return processed;
    }

    /**
     * The update path: verifies the request JWT as on create, then puts its claims on the client.
     */
    public static void processModify(CDRAUConfiguration configuration, DynamicClient dynamicClient, String requestJwt,
            String correlationId, String prefixTwo) throws ClientRegistrationException {
        LOG.debug(String.format("Modifying client %s, correlation id %s", dynamicClient.getClientId(), correlationId));
        // An update never accepts an unsigned request JWT.
        JSONObject requestClaims = getProcessedRequestJWT(configuration, requestJwt, false);
        // On update a software statement is mandatory.
        if (requestClaims == null) {
            throw new ClientRegistrationException(Response.Status.BAD_REQUEST,
                    ClientRegistrationException.ErrorCode.invalid_client_metadata,
                    "[" + DynamicClientFields.SOFTWARE_STATEMENT.getName() + "] is required.");
        }
        new CDRAUClaimsTranslator(configuration).processClaims(configuration, dynamicClient, requestClaims, prefixTwo);
    }

    /**
     * The base URL the caller used: https:// and the named host header when the request carries it, else the
     * request URL's scheme://host[:port].
     */
    public static String getExpectedAudience(HttpServletRequest request, String hostHeaderName) {
        String host = HttpRequestHelper.getOriginalHostHeader(request, hostHeaderName);
        // A present header always wins and gives https, whatever scheme the request came in on.
        if (host != null) {
            return "https://" + host;
        }
        StringBuffer url = request.getRequestURL();
        return url.substring(0, url.indexOf("/", url.indexOf("//") + 2));
    }

    /**
     * The expected issuer and the expected audience are the same base URL.
     */
    public static String getExpectedIssuer(HttpServletRequest request, String hostHeaderName) {
        return getExpectedAudience(request, hostHeaderName);
    }

    /**
     * @return the arrangement id when the host holds that CDR arrangement for that client, else null
     */
    public static String getValidatedArrangementId(String clientId, String arrangementId, String correlationId) {
        // The arrangement's recorded client must equal the caller's id. A null client id never
        // matches.
        if (clientId != null && clientId.equals(MgmtFactory.getClientManager().getArrangementClientId(arrangementId))) {
            return arrangementId;
        }
        LOG.info(String.format("No arrangement %s for client %s, correlation id %s", arrangementId, clientId, correlationId));
        return null;
    }

    /**
     * Throws instead of returning null, and logs with no correlation id.
     */
    public static void validateArrangementId(String clientId, String arrangementId) {
        if (getValidatedArrangementId(clientId, arrangementId, null) == null) {
            throw new IllegalArgumentException("Invalid cdr_arrangement_id");
        }
    }

    /**
     * Every JWT failure becomes 400 with the given error code. The cause is only logged at debug
     * and is not sent back.
     */
    private static JwtClaims process(JwtConsumerBuilder builder, String jwt, ClientRegistrationException.ErrorCode errorCode,
            String message) throws ClientRegistrationException {
        try {
            return builder.build().processToClaims(jwt);
        } catch (InvalidJwtException e) {
            LOG.debug(message, e);
            throw new ClientRegistrationException(Response.Status.BAD_REQUEST, errorCode, message);
        }
    }
}
