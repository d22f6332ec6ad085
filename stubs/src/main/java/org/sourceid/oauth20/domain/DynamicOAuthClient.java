/* Stand-in for the host authorization server: lets the extensions run outside it; not the real server. */
package org.sourceid.oauth20.domain;

import com.teltatec.sdk.oauth20.registration.DynamicClient;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A client made through dynamic client registration; it joins the client store like any other. */
public class DynamicOAuthClient extends Client implements DynamicClient {
    private String name;
    private Set<String> grantTypes = new LinkedHashSet<>();
    private Set<String> responseTypes = new LinkedHashSet<>();
    private Set<String> scopes = new LinkedHashSet<>();
    private String softwareStatement;
    private String defaultAccessTokenManagerId;
    private final Map<String, List<String>> clientMetadata = new LinkedHashMap<>();
    private boolean validateUsingAllEligibleAtms = true;
    private boolean restrictToDefaultAccessTokenManager;
    private boolean requireProofKeyForCodeExchange;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Set<String> getGrantTypes() {
        return grantTypes;
    }

    public void setGrantTypes(Set<String> grantTypes) {
        this.grantTypes = grantTypes;
    }

    public Set<String> getResponseTypes() {
        return responseTypes;
    }

    public void setResponseTypes(Set<String> responseTypes) {
        this.responseTypes = responseTypes;
    }

    public Set<String> getScopes() {
        return scopes;
    }

    public void setScopes(Set<String> scopes) {
        this.scopes = scopes;
    }

    public String getSoftwareStatement() {
        return softwareStatement;
    }

    public void setSoftwareStatement(String softwareStatement) {
        this.softwareStatement = softwareStatement;
    }

    public String getDefaultAccessTokenManagerId() {
        return defaultAccessTokenManagerId;
    }

    public void setDefaultAccessTokenManagerId(String defaultAccessTokenManagerId) {
        this.defaultAccessTokenManagerId = defaultAccessTokenManagerId;
    }

    public Map<String, List<String>> getClientMetadata() {
        return clientMetadata;
    }

    public List<String> getClientMetadataValues(String name) {
        return clientMetadata.get(name);
    }

    public void addClientMetadataValues(String name, List<String> values) {
        clientMetadata.put(name, values);
    }

    public void setValidateUsingAllEligibleAtms(boolean validateUsingAllEligibleAtms) {
        this.validateUsingAllEligibleAtms = validateUsingAllEligibleAtms;
    }

    public void setRestrictToDefaultAccessTokenManager(boolean restrictToDefaultAccessTokenManager) {
        this.restrictToDefaultAccessTokenManager = restrictToDefaultAccessTokenManager;
    }

    public boolean isRequireProofKeyForCodeExchange() {
        return requireProofKeyForCodeExchange;
    }

    public void setRequireProofKeyForCodeExchange(boolean requireProofKeyForCodeExchange) {
        this.requireProofKeyForCodeExchange = requireProofKeyForCodeExchange;
    }
}
