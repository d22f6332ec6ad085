package com.teltatec.clientregistration.mgmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.teltatec.clientregistration.config.CDRAUConfiguration;
import com.teltatec.sdk.oauth20.registration.ClientRegistrationException;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;

import org.junit.Test;
import org.sourceid.oauth20.domain.DynamicOAuthClient;

/** 005's helper: the token's issuer must be the host the caller used. */
public class CDRDynamicClientRegistrationManagementHelperTest {
    /**
     * The registration scope cdr:registration equals the scope claim of every token built below,
     * so scope never decides between acceptance and refusal here.
     */
    private final CDRDynamicClientRegistrationManagementHelper helper = new CDRDynamicClientRegistrationManagementHelper(
            CDRAUConfiguration.getInstance("org_id", List.of(), "cdr:registration", "register", null, null, Map.of(),
                    null, null, "X-CorrelationID", List.of("atm"), null));
    private final DynamicOAuthClient client = new DynamicOAuthClient();

    @Test
    public void tokenIssuerMustBeTheCallersHost() throws Exception {
        client.setClientId("client-1");
        helper.doGet(request(token("https://as.example/as")), mock(HttpServletResponse.class), client, "X-Forwarded-Host");
        assertUnauthorized(token("https://other.example"));
    }

    @Test
    public void unreadableTokenIsUnauthorized() {
        assertUnauthorized("not-a-token");
    }

    private void assertUnauthorized(String token) {
        ClientRegistrationException e = assertThrows(ClientRegistrationException.class,
                () -> helper.doGet(request(token), mock(HttpServletResponse.class), client, "X-Forwarded-Host"));
        // The refusal is carried by the exception's status, not by the mocked response.
        assertEquals(Response.Status.UNAUTHORIZED, e.getStatus());
    }

    private static HttpServletRequest request(String token) {
        HttpServletRequest request = mock(HttpServletRequest.class);
        // Only these two headers are stubbed; Mockito returns null for any other header the helper
        // reads.
        when(request.getHeader("Authorization")).thenReturn("Bearer " + token);
        when(request.getHeader("X-Forwarded-Host")).thenReturn("as.example");
        return request;
    }

    private static String token(String issuer) {
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        String claims = "{\"client_id\":\"client-1\",\"scope\":\"cdr:registration\",\"iss\":\"" + issuer + "\"}";
        // The header names alg none and the trailing dot leaves the signature part empty.
        return encoder.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + encoder.encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".";
    }
}
