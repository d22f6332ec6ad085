/* Stand-in for the host authorization server: lets the extensions run outside it; not the real server. */
package org.sourceid.host;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.simple.JSONObject;

/** The authorization endpoint: answers the parameters it received, as JSON. */
public class AuthorizationEndpointServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        JSONObject received = new JSONObject();
        for (Map.Entry<String, String[]> parameter : request.getParameterMap().entrySet()) {
            received.put(parameter.getKey(), parameter.getValue()[0]);
        }
        response.setContentType("application/json");
        response.getWriter().print(received.toJSONString());
    }
}
