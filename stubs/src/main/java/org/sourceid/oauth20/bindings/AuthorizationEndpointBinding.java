/* Stand-in for the host authorization server: lets the extensions run outside it; not the real server. */
package org.sourceid.oauth20.bindings;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.MalformedClaimException;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.sourceid.oauth20.domain.Client;
import org.sourceid.oauth20.domain.ClientVerificationKeyResolver;
import org.sourceid.oauth20.handlers.AuthorizationRequestException;
import org.sourceid.oauth20.protocol.Parameters;
import org.sourceid.saml20.domain.mgmt.MgmtFactory;
import org.sourceid.websso.servlet.HttpStatusCodeException;

/** Receives an authorization request: a known enabled client, a response_type and a verified request object. */
public class AuthorizationEndpointBinding {
    public void doReceive(HttpServletRequest request)
            throws MalformedClaimException, AuthorizationRequestException, HttpStatusCodeException, IOException {
        String clientId = request.getParameter(Parameters.CLIENT_ID);
        Client client = MgmtFactory.getClientManager().getCachedClient(clientId);
        if (client == null || !client.isEnabled() || request.getParameter("response_type") == null) {
            throw new AuthorizationRequestException(null, "Unknown client or no response_type");
        }
        JwtClaims claims;
        try {
            claims = new JwtConsumerBuilder().setRequireExpirationTime().setSkipDefaultAudienceValidation()
                    .setVerificationKeyResolver(new ClientVerificationKeyResolver(client, false)).build()
                    .processToClaims(String.valueOf(request.getParameter("request")));
        } catch (InvalidJwtException e) {
            throw new HttpStatusCodeException("The request object cannot be verified", 400);
        }
        if (!clientId.equals(claims.getStringClaimValue(Parameters.CLIENT_ID))) {
            throw new AuthorizationRequestException(null, "The request object is not the client's");
        }
    }
}
