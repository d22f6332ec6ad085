/* Stand-in for the host authorization server: lets the extensions run outside it; not the real server. */
package org.sourceid.websso.servlet;

public class HttpStatusCodeException extends Exception {
    private static final long serialVersionUID = 1L;

    public HttpStatusCodeException(String message, int statusCode) {
        super(statusCode + " " + message);
    }
}
