/* Stand-in for the host authorization server: lets the extensions run outside it; not the real server. */
package org.sourceid.host;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.simple.JSONObject;

/** The reference store: POST /ext/ref/dropoff keeps a JSON body under a new REF, GET /ext/ref/pickup?REF= gives it back once. */
public class ReferenceStoreServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;
    private final Map<String, String> references = new ConcurrentHashMap<>();

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (!request.getServletPath().endsWith("/dropoff")) {
            response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
            return;
        }
        String reference = UUID.randomUUID().toString();
        references.put(reference, new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        response.setContentType("application/json");
        response.getWriter().print(new JSONObject(Map.of("REF", reference)).toJSONString());
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String reference = request.getParameter("REF");
        String stored = reference == null || !request.getServletPath().endsWith("/pickup") ? null : references.remove(reference);
        if (stored == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        response.setContentType("application/json");
        response.getWriter().print(stored);
    }
}
