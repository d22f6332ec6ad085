/* Stand-in for the host authorization server: lets the extensions run outside it; not the real server. */
package org.sourceid.oauth20.validate;

import javax.servlet.http.HttpServletRequest;

import org.jose4j.jwt.MalformedClaimException;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.sourceid.oauth20.domain.Client;
import org.sourceid.oauth20.domain.ClientVerificationKeyResolver;
import org.sourceid.saml20.domain.mgmt.MgmtFactory;
import org.sourceid.websso.servlet.HttpStatusCodeException;

/** private_key_jwt client authentication: a client_assertion signed by a known, enabled client's key. */
public class ClientJwtValidator {
    public Client getValidClient(HttpServletRequest request) throws HttpStatusCodeException {
        String assertion = request.getParameter("client_assertion");
        if (assertion == null) {
            throw new HttpStatusCodeException("No client_assertion", 401);
        }
        try {
            String clientId = new JwtConsumerBuilder().setSkipAllValidators().setDisableRequireSignature()
                    .setSkipSignatureVerification().build().processToClaims(assertion).getIssuer();
            Client client = MgmtFactory.getClientManager().getCachedClient(clientId);
            if (client == null || !client.isEnabled()) {
                throw new HttpStatusCodeException("Unknown or disabled client " + clientId, 401);
            }
            new JwtConsumerBuilder().setExpectedIssuer(clientId).setExpectedSubject(clientId)
                    .setRequireExpirationTime().setSkipDefaultAudienceValidation()
                    .setVerificationKeyResolver(new ClientVerificationKeyResolver(client, false)).build().process(assertion);
            return client;
        } catch (InvalidJwtException | MalformedClaimException e) {
            throw new HttpStatusCodeException("Invalid client_assertion: " + e.getMessage(), 401);
        }
    }
}
