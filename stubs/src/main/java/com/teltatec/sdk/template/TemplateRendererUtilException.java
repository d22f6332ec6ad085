/* Stand-in for the host authorization server: lets the extensions run outside it; not the real server. */
package com.teltatec.sdk.template;

import java.io.IOException;

public class TemplateRendererUtilException extends IOException {
    private static final long serialVersionUID = 1L;

    public TemplateRendererUtilException(Throwable cause) {
        super(cause);
    }
}
