/*
 * Servlet filter that resolves a pushed authorization request on the authorization endpoint: it
 * strips the configured prefix from request_uri, fetches the stored parameters from a pickup
 * endpoint over HTTP, and replays them into a wrapped request for the rest of the chain. Requests
 * without request_uri, or aimed at other paths, pass through unchanged. A bad prefix, failed
 * lookup, empty result or conflicting parameter ends in a rendered 400 error page instead of the
 * chain. The prefix, base URL and pickup credentials are read once in init and shared by every
 * request.
 */
package com.teltatec.cdr.par;

import com.teltatec.cdr.par.utils.HttpResponseObj;
import com.teltatec.cdr.par.utils.MASSLClient;
import com.teltatec.cdr.par.utils.RequestParameterWrapper;
import com.teltatec.sdk.template.TemplateRendererUtil;
import com.teltatec.sdk.template.TemplateRendererUtilException;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class PARAuthorizationParamFilter implements Filter {

    private static final String REF_PICKUP = "/ext/ref/pickup";

    private static final String DEFAULT_PF = "https://localhost:9031";

    private static final String DEFAULT_REQUEST_URI_PREFIX = "urn:ietf:params:oauth:request_uri:";
    private final Log log = LogFactory.getLog(this.getClass());
    private String requestUriPrefix = DEFAULT_REQUEST_URI_PREFIX;
    private String pingfederateBaseUrl = DEFAULT_PF;
    /**
     * Sent as headers on every pickup call; they stay empty unless init finds the matching init
     * parameters.
     */
    private String pfRefUsername = "";
    private String pfRefPassword = "";
    private String pfRefAdapter = "";

    public PARAuthorizationParamFilter() {
    }

    public void destroy() {
    }

    public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {

        HttpServletRequest reqObj = (HttpServletRequest) req;
        RequestParameterWrapper requestWrapper = new RequestParameterWrapper(reqObj);
        HttpServletResponse myResponse = (HttpServletResponse) resp;
        // A null request URI also passes through, and the original request, not the wrapper, goes
        // down the chain.
        if (reqObj.getParameter("request_uri") == null
                || null == reqObj.getRequestURI() || !reqObj.getRequestURI().contains("/as/authorization.oauth2")) {
            chain.doFilter(req, myResponse);
        } else {
            // A request_uri without the configured prefix is refused before any remote call.
            if (!reqObj.getParameter("request_uri").startsWith(requestUriPrefix)) {
                if (log.isDebugEnabled()) {
                    log.debug("request_uri has incorrect prefix");
                }
                setError(reqObj, myResponse);
                return;
            }

            // e.g. urn:ietf:params:oauth:request_uri:abc123 leaves the bare reference abc123.
            String refToken = reqObj.getParameter("request_uri").replace(requestUriPrefix, "");
            JSONObject parParameters = pickupRef(refToken);
            // Null covers every pickup failure (exception, non-200 status, unparsable body); an
            // empty object is refused the same way.
            if (parParameters == null || parParameters.isEmpty()) {
                if (log.isDebugEnabled()) {
                    log.debug("PAR values not resolved");
                }
                setError(reqObj, myResponse);
                return;
            }

            if (log.isDebugEnabled()) {
                log.debug("PAR values resolved");
            }
            for (Object key : parParameters.keySet()) {

                String paramName = key.toString();
                String paramValue = parParameters.get(key).toString();
                // Read from the original request, so values added to the wrapper earlier never
                // affect this check; e.g. stored scope openid with sent scope openid accounts
                // gives 400.
                String actualValue = req.getParameter(paramName);
                if (actualValue != null) {
                    if (!paramValue.equals(actualValue)) {
                        if (log.isDebugEnabled()) {
                            log.debug("request_uri contains mismatched parameter values");
                        }
                        setError(reqObj, myResponse);
                        return;
                    }
                }
                requestWrapper.addParameter(paramName, paramValue);
            }
            // Downstream handlers then see only the resolved parameters, as if sent directly.
            requestWrapper.removeParameter("request_uri");
            chain.doFilter(requestWrapper, myResponse);
        }
    }

    /**
     * Sets 400 and renders the error template with a fixed message; callers must return right
     * after it without calling the chain.
     */
    private void setError(HttpServletRequest reqObj, HttpServletResponse myResponse)
            throws TemplateRendererUtilException
    {
        if (log.isDebugEnabled()) {
            log.debug("PAR values not resolved");
        }
        Map<String, Object> params = new HashMap<>();
        params.put("errorCode", "400");
        params.put("CurrentPingFedBaseURL", "/");
        params.put("message", "Unknown or invalid request_uri");
        myResponse.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        TemplateRendererUtil.render(reqObj, myResponse, "http.error.page.template.html", params);
    }

    public void init(FilterConfig config) throws ServletException {

        log.info("Initialising CorrelationID Tracker Filter");
        requestUriPrefix = getConfiguration(config, "RequestURIPrefix", DEFAULT_REQUEST_URI_PREFIX);
        pingfederateBaseUrl = getConfiguration(config, "PFBaseURL", DEFAULT_PF);
        pfRefUsername = getConfiguration(config, "PFAgentlessUsername", "");
        pfRefPassword = getConfiguration(config, "PFAgentlessPassword", "");
        pfRefAdapter = getConfiguration(config, "PFAgentlessAdapterId", "");
    }

    /**
     * Whitespace-only values count as unset, so an init parameter of three spaces yields the
     * default.
     */
    private String getConfiguration(FilterConfig config, String configurationName, String defaultValue) {

        String configurationValue = config.getInitParameter(configurationName);
        if (configurationValue == null || configurationValue.trim().equals("")) {
            return defaultValue;
        }
        return configurationValue;
    }

    /**
     * Any failure is reported as null rather than an exception, and nothing is logged here.
     */
    private JSONObject pickupRef(String ref) {
        String refPickupEndpoint = pingfederateBaseUrl + REF_PICKUP;
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("Accept", "application/json");
        headers.put("ping.uname", pfRefUsername);
        headers.put("ping.pwd", pfRefPassword);
        headers.put("ping.instanceId", pfRefAdapter);
        HttpResponseObj pickupResponse = null;
        try {
            // URL-encoding with UTF-8 keeps characters such as & or + from breaking the REF query
            // parameter.
            pickupResponse = MASSLClient.executeHTTP(refPickupEndpoint + "?REF=" + URLEncoder.encode(ref, "UTF-8"), "GET", headers, "", null, null,
                    true, 10000);
        } catch (Exception e) {
            return null;
        }
        if (pickupResponse == null) {
            return null;
        }
        // Only 200 counts as a successful pickup; other statuses, including other 2xx codes,
        // return null.
        if (pickupResponse.getStatusCode() != HttpServletResponse.SC_OK) {
            return null;
        }
        JSONParser parser = new JSONParser();
        JSONObject jsonRespObj;
        try {
            jsonRespObj = (JSONObject) parser.parse(pickupResponse.getResponseBody());
        } catch (ParseException e) {
            return null;
        }

        return jsonRespObj;
    }
}
