package com.teltatec.adapter.idp.utils;

import javax.servlet.http.HttpServletRequest;

public final class HttpRequestHelper {

    private HttpRequestHelper() {
    }

    /**
     * The host the caller used: the value of the named header (null when the request lacks it), or the
     * request's Host header when no header name is given.
     */
    public static String getOriginalHostHeader(HttpServletRequest request, String headerName) {
        // A null name reads Host. A given name never falls back to Host when its header is absent.
        return request.getHeader(headerName == null ? "Host" : headerName);
    }
}
