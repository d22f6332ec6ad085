package com.teltatec.clientregistration.utilities;

import org.jose4j.jwa.AlgorithmConstraints;
import org.jose4j.jwk.HttpsJwks;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.jose4j.keys.resolvers.HttpsJwksVerificationKeyResolver;

/**
 * A JSON Web Key Set served at a URL, used to verify JWT signatures under an algorithm whitelist.
 */
public class JwksHandler {
    private final HttpsJwksVerificationKeyResolver keyResolver;
    private final AlgorithmConstraints algorithmConstraints;

    /**
     * @param disambiguateWithVerifySignature when several keys fit a JWT's header, try each one's signature
     */
    public JwksHandler(String jwksUrl, AlgorithmConstraints algorithmConstraints, boolean disambiguateWithVerifySignature) {
        this.keyResolver = new HttpsJwksVerificationKeyResolver(new HttpsJwks(jwksUrl));
        // Needed when several keys fit one header, such as a shared kid or no kid at all.
        this.keyResolver.setDisambiguateWithVerifySignature(disambiguateWithVerifySignature);
        this.algorithmConstraints = algorithmConstraints;
    }

    /** A consumer builder that verifies with this key set's keys and algorithm whitelist. */
    public JwtConsumerBuilder newConsumerBuilder() {
        // A fresh builder on each call, sharing one resolver, so checks one caller adds do not
        // reach another.
        return new JwtConsumerBuilder().setVerificationKeyResolver(keyResolver)
                .setJwsAlgorithmConstraints(algorithmConstraints);
    }
}
