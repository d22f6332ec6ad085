/* Stand-in for the host authorization server: lets the extensions run outside it; not the real server. */
package org.sourceid.oauth20.domain;

import java.security.Key;
import java.util.List;

import org.jose4j.jwk.HttpsJwks;
import org.jose4j.jwk.JsonWebKeySet;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwx.JsonWebStructure;
import org.jose4j.keys.resolvers.HttpsJwksVerificationKeyResolver;
import org.jose4j.keys.resolvers.JwksVerificationKeyResolver;
import org.jose4j.keys.resolvers.VerificationKeyResolver;
import org.jose4j.lang.JoseException;
import org.jose4j.lang.UnresolvableKeyException;

/** Resolves a client's signature verification keys from its inline key set or its key set URL. */
public class ClientVerificationKeyResolver implements VerificationKeyResolver {
    private final Client client;

    public ClientVerificationKeyResolver(Client client, boolean unused) {
        this.client = client;
    }

    @Override
    public Key resolveKey(JsonWebSignature jws, List<JsonWebStructure> nestingContext) throws UnresolvableKeyException {
        VerificationKeyResolver resolver;
        if (client.getJwks() != null) {
            try {
                resolver = new JwksVerificationKeyResolver(new JsonWebKeySet(client.getJwks()).getJsonWebKeys());
            } catch (JoseException e) {
                throw new UnresolvableKeyException("The client's key set cannot be read", e);
            }
        } else if (client.getJwksUrl() != null) {
            resolver = new HttpsJwksVerificationKeyResolver(new HttpsJwks(client.getJwksUrl()));
        } else {
            throw new UnresolvableKeyException("The client " + client.getClientId() + " has no keys");
        }
        return resolver.resolveKey(jws, nestingContext);
    }
}
