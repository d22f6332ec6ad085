package com.teltatec.clientregistration;

import com.teltatec.clientregistration.config.CDRAUConfiguration;
import com.teltatec.clientregistration.utilities.CDRAURequestUtilities;
import com.teltatec.sdk.oauth20.registration.ClientRegistrationException;
import com.teltatec.sdk.oauth20.registration.DynamicClient;
import com.teltatec.sdk.oauth20.registration.DynamicClientFields;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONObject;

/**
 * Puts the verified registration request claims on a client.
 */
public class CDRAUClaimsTranslator {

    /**
     * The configuration is given again to each processClaims call, which reads it from there.
     */
    public CDRAUClaimsTranslator(CDRAUConfiguration configuration) {
    }

    /**
     * Redirect URIs (each must be in the software statement's), grant and response types, name, the
     * software's jwks_uri, scopes (the statement's and the common scopes), the software statement, the
     * software and org ids as metadata, and the default access token manager (the configured one + prefixTwo).
     */
    @SuppressWarnings("unchecked")
    public void processClaims(CDRAUConfiguration configuration, DynamicClient dynamicClient, JSONObject claims,
            String prefixTwo) throws ClientRegistrationException {
        // Requires claims from getProcessedRequestJWT, which puts the statement's claims under
        // SOFTWARE_STATEMENT_CLAIMS.
        Map<String, Object> statement = (Map<String, Object>) claims.get(CDRAURequestUtilities.SOFTWARE_STATEMENT_CLAIMS);
        List<String> statementRedirectUris = values(statement.get("redirect_uris"));
        // When the request has no redirect_uris, all of the statement's are taken. An empty list
        // in the request stays empty.
        List<String> redirectUris = claims.containsKey("redirect_uris") ? values(claims.get("redirect_uris")) : statementRedirectUris;
        // Each requested URI must appear exactly in the statement. For example, [cb] against a
        // statement with [cb, cb2] passes, and [evil] fails.
        for (String redirectUri : redirectUris) {
            if (!statementRedirectUris.contains(redirectUri)) {
                throw new ClientRegistrationException(Response.Status.BAD_REQUEST,
                        ClientRegistrationException.ErrorCode.invalid_redirect_uri,
                        "The software statement does not hold the redirect URI " + redirectUri);
            }
        }
        dynamicClient.setRedirectUris(redirectUris);
        dynamicClient.setGrantTypes(new LinkedHashSet<>(values(claims.get("grant_types"))));
        dynamicClient.setResponseTypes(new LinkedHashSet<>(values(claims.get("response_types"))));
        dynamicClient.setName((String) statement.get("client_name"));
        dynamicClient.setJwksUrl((String) statement.get("jwks_uri"));
        // The statement's scope string is split on whitespace, and a missing scope adds none.
        // Common scopes that are already present collapse, and the statement's scopes come first.
        Set<String> scopes = new LinkedHashSet<>(Arrays.asList(StringUtils.split((String) statement.getOrDefault("scope", ""))));
        scopes.addAll(configuration.getCommonScopes());
        dynamicClient.setScopes(scopes);
        dynamicClient.setSoftwareStatement((String) claims.get(DynamicClientFields.SOFTWARE_STATEMENT.getName()));
        dynamicClient.addClientMetadataValues("software_id", values(statement.get("software_id")));
        dynamicClient.addClientMetadataValues(configuration.getOrgIdClaim(), values(statement.get(configuration.getOrgIdClaim())));
        // For example, access token manager atm with prefixTwo X gives atmX.
        dynamicClient.setDefaultAccessTokenManagerId(configuration.getAccessTokenManager() + prefixTwo);
    }

    @SuppressWarnings("unchecked")
    private static List<String> values(Object claim) {
        if (claim instanceof List) {
            return (List<String>) claim;
        }
        return claim == null ? Collections.emptyList() : Collections.singletonList(claim.toString());
    }
}
