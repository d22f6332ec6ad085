/* Stand-in for the host authorization server: lets the extensions run outside it; not the real server. */
package org.sourceid.saml20.domain.mgmt;

import com.teltatec.sdk.oauth20.AccessToken;

import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.MalformedClaimException;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.sourceid.oauth20.token.AccessTokenWrapper;

/** Access token managers: reads a bearer token as a JWT's claims, without checking its signature. */
public class BearerAccessTokenMgmtPluginMgr {
    /** The token's client_id, scope, aud and iss, or null when the token cannot be read. */
    public AccessTokenWrapper validateAccessToken(String accessTokenManagerId, String token) {
        try {
            JwtClaims claims = new JwtConsumerBuilder().setSkipAllValidators().setDisableRequireSignature()
                    .setSkipSignatureVerification().build().processToClaims(token);
            return new AccessTokenWrapper(new AccessToken(claims.getStringClaimValue("client_id"),
                    claims.getStringClaimValue("scope"), claims.getAudience(), claims.getIssuer()));
        } catch (InvalidJwtException | MalformedClaimException e) {
            return null;
        }
    }
}
