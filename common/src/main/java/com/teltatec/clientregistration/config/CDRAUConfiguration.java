/*
 * Holds the client registration plug-in's settings in fields that getInstance sets once;
 * afterwards the object only exposes them through getters. The private constructor leaves
 * getInstance as the way to build one. The claims translator and the request utilities read it on
 * each call: the issuer, key set handler and request JWT constraints when verifying, and the org
 * id claim, common scopes and access token manager when filling in a client.
 */
package com.teltatec.clientregistration.config;

import com.teltatec.clientregistration.utilities.JwksHandler;

import java.util.List;
import java.util.Map;

import org.jose4j.jwa.AlgorithmConstraints;

/**
 * The client registration plug-in's settings, as read from its configuration.
 */
public class CDRAUConfiguration {
    /**
     * Claim the software statement must hold; the translator also stores its value as client
     * metadata under this same name.
     */
    private String orgIdClaim;
    /**
     * Added to every registered client's scopes after the software statement's own scopes.
     */
    private List<String> commonScopes;
    private String registrationScope;
    /**
     * The iss a software statement must carry to be verified.
     */
    private String issuer;
    /**
     * When blank the request JWT's audience is not checked; otherwise it must equal this value.
     */
    private String requestJwtAudience;
    /**
     * Builds the consumers that verify software statements against the register's key set.
     */
    private JwksHandler jwksHandler;
    private AlgorithmConstraints requestJwtAlgorithmConstraints;
    private String pingfederateCorrelationIdHeader;
    private List<String> accessTokenManagers;
    private String prefixTwoHeaderName;

    private CDRAUConfiguration() {
    }

    /**
     * The software statement is verified by the jwksHandler, under the constraints it was made with; the
     * request JWT under requestJwtAlgorithmConstraints.
     */
    public static CDRAUConfiguration getInstance(String orgIdClaim, List<String> commonScopes, String registrationScope,
            String issuer, String requestJwtAudience, JwksHandler jwksHandler, Map<String, String> headers,
            AlgorithmConstraints softwareStatementAlgorithmConstraints, AlgorithmConstraints requestJwtAlgorithmConstraints,
            String pingfederateCorrelationIdHeader, List<String> accessTokenManagers, String prefixTwoHeaderName) {
        CDRAUConfiguration configuration = new CDRAUConfiguration();
        // Values are stored as given, with no checks, so null lists or handlers surface only when
        // a getter's caller uses them.
        configuration.orgIdClaim = orgIdClaim;
        configuration.commonScopes = commonScopes;
        configuration.registrationScope = registrationScope;
        configuration.issuer = issuer;
        configuration.requestJwtAudience = requestJwtAudience;
        configuration.jwksHandler = jwksHandler;
        configuration.requestJwtAlgorithmConstraints = requestJwtAlgorithmConstraints;
        configuration.pingfederateCorrelationIdHeader = pingfederateCorrelationIdHeader;
        configuration.accessTokenManagers = accessTokenManagers;
        configuration.prefixTwoHeaderName = prefixTwoHeaderName;
        return configuration;
    }

    public String getOrgIdClaim() {
        return orgIdClaim;
    }

    public List<String> getCommonScopes() {
        return commonScopes;
    }

    public String getRegistrationScope() {
        return registrationScope;
    }

    public String getIssuer() {
        return issuer;
    }

    public String getRequestJwtAudience() {
        return requestJwtAudience;
    }

    public JwksHandler getJwksHandler() {
        return jwksHandler;
    }

    public AlgorithmConstraints getRequestJwtAlgorithmConstraints() {
        return requestJwtAlgorithmConstraints;
    }

    public String getPingfederateCorrelationIdHeader() {
        return pingfederateCorrelationIdHeader;
    }

    /** The configured access token manager id (the first of the list). */
    public String getAccessTokenManager() {
        // The translator appends the prefix-two value to this id, e.g. atm plus an empty prefix
        // gives atm; an empty list throws IndexOutOfBoundsException here.
        return accessTokenManagers.get(0);
    }

    public String getPrefixTwoHeaderName() {
        return prefixTwoHeaderName;
    }
}
