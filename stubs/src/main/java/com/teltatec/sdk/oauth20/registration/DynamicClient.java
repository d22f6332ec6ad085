/* Stand-in for the host authorization server: lets the extensions run outside it; not the real server. */
package com.teltatec.sdk.oauth20.registration;

import java.util.List;
import java.util.Set;

public interface DynamicClient {
    String getClientId();

    void setName(String name);

    void setRedirectUris(List<String> redirectUris);

    Set<String> getGrantTypes();

    void setGrantTypes(Set<String> grantTypes);

    void setResponseTypes(Set<String> responseTypes);

    void setScopes(Set<String> scopes);

    void setJwksUrl(String jwksUrl);

    String getSoftwareStatement();

    void setSoftwareStatement(String softwareStatement);

    void setDefaultAccessTokenManagerId(String accessTokenManagerId);

    List<String> getClientMetadataValues(String name);

    void addClientMetadataValues(String name, List<String> values);
}
