/* Stand-in for the host authorization server: lets the extensions run outside it; not the real server. */
package com.teltatec.sdk.template;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Writes a plain HTML error page from the params; the template name is not read. */
public final class TemplateRendererUtil {
    private TemplateRendererUtil() {
    }

    public static void render(HttpServletRequest request, HttpServletResponse response, String template,
            Map<String, Object> params) throws TemplateRendererUtilException {
        response.setContentType("text/html");
        try {
            response.getWriter().print("<html><body><h1>Error " + params.get("errorCode") + "</h1><p>"
                    + params.get("message") + "</p></body></html>");
        } catch (IOException e) {
            throw new TemplateRendererUtilException(e);
        }
    }
}
