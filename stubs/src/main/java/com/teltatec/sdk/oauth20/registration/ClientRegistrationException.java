/* Stand-in for the host authorization server: lets the extensions run outside it; not the real server. */
package com.teltatec.sdk.oauth20.registration;

import javax.ws.rs.core.Response;

public class ClientRegistrationException extends Exception {
    private static final long serialVersionUID = 1L;

    public enum ErrorCode {
        invalid_client_metadata, invalid_redirect_uri, invalid_software_statement, invalid_payload,
        invalid_access_token, unauthorized, resource_not_found
    }

    private final Response.Status status;
    private final ErrorCode errorCode;

    public ClientRegistrationException(Response.Status status, ErrorCode errorCode, String description) {
        super(description);
        this.status = status;
        this.errorCode = errorCode;
    }

    public Response.Status getStatus() {
        return status;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
