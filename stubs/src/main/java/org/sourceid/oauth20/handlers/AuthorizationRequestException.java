/* Stand-in for the host authorization server: lets the extensions run outside it; not the real server. */
package org.sourceid.oauth20.handlers;

public class AuthorizationRequestException extends Exception {
    private static final long serialVersionUID = 1L;

    public AuthorizationRequestException(String redirectUri, String message) {
        super(message);
    }
}
