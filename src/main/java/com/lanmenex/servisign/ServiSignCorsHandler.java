/*
 * Serves HTTP requests from the local machine and passes each request's parameter value to
 * ServiSign.handleRequest, writing its reply as the response body. The handler finds the client
 * address from proxy headers or the socket, and rejects any request that is not from loopback or
 * has no Origin header. CORS preflight (OPTIONS) requests get POST and private-network permission
 * headers. Every other method is treated as a call carrying one parameter value.
 */
package com.lanmenex.servisign;

import com.lanmenex.util.server.web.SecureCheck;
import com.lanmenex.util.tools.StringUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

/**
 * ServiSignCorsHandler is for CORS.
 */

final class ServiSignCorsHandler extends AbstractHandler {

    ServiSignCorsHandler() {
        super();
    }

    /**
     * Only IOException is caught here, so each RuntimeException thrown below leaves the method and
     * the request is not marked handled.
     */
    public final void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) {
        ServiSign.log.info("in handle");
        try {

            // 获得用户请求的真实ip地址
            String remoteHost = request.getHeader("x-forwarded-for");
            // Each header is used only if it is non-empty and not "unknown" in any case, so
            // "unknown" in x-forwarded-for falls through to the next header and finally to the
            // socket address.
            if (remoteHost == null || remoteHost.length() == 0 || "unknown".equalsIgnoreCase(remoteHost)) {
                remoteHost = request.getHeader("Proxy-Client-IP");
            }

            if (remoteHost == null || remoteHost.length() == 0 || "unknown".equalsIgnoreCase(remoteHost)) {
                remoteHost = request.getHeader("WL-Proxy-Client-IP");
            }

            if (remoteHost == null || remoteHost.length() == 0 || "unknown".equalsIgnoreCase(remoteHost)) {
                remoteHost = request.getRemoteAddr();
            }
            ServiSign.log.info("Host = " + remoteHost + "\n\n");

            if (!ServiSign.isPrefixOf("localhost:", remoteHost) && !ServiSign.isPrefixOf("0:0:0:0:0:0:0:1", remoteHost) && !ServiSign.isPrefixOf("127.0.0.1", remoteHost)
                    || !ServiSign.isPrefixOf("0:0:0:0:0:0:0:1", request.getRemoteAddr()) && !ServiSign.isPrefixOf("127.0.0.1", request.getRemoteAddr())) {
                ServiSign.log.error("This connection is NOT from localhost");
                throw new RuntimeException("This connection is NOT from localhost");
            }

            String referer = request.getHeader("referer");
            String origin = request.getHeader("Origin");

            ServiSign.log.info("Origin = " + origin + "\n\n");
            ServiSign.log.info("Referer = " + referer + "\n\n");

            if (origin == null) {
                throw new RuntimeException("request header origin is null");
            }

            ServiSign.log.error("request header origin = " + origin);

            String serverUrl = "";

            if (StringUtils.isNotBlank(serverUrl)) {
                int result = ServiSign.serviSignVerifyURL(origin, 0);
                if (result != 0) {
                    ServiSign.log.error("Origin serviSignVerifyURL error: " + result);
                    throw new RuntimeException("Origin serviSignVerifyURL error: " + result);
                }
            }

            // The Origin is echoed back only when it starts with "http", which also covers "https"
            // origins.
            if (ServiSign.isPrefixOf("http", origin)) {
                response.addHeader("Access-Control-Allow-Origin", new SecureCheck().getString(origin));
            }

            if ("OPTIONS".equals(request.getMethod())) {
                // A preflight passes only if it asks for POST and sends
                // Access-Control-Request-Private-Network "true"; browsers may then cache the
                // answer for 30 seconds.
                if (!"POST".equals(request.getHeader("Access-Control-Request-Method")) || !"true".equals(request.getHeader("Access-Control-Request-Private-Network"))) {
                    throw new RuntimeException("request.getParameterMap is null");
                }
                response.addHeader("Access-Control-Allow-Methods", "POST");
                response.addHeader("Access-Control-Allow-Private-Network", "true");
                response.addHeader("Access-Control-Max-Age", "30");
                response.setStatus(HttpServletResponse.SC_NO_CONTENT);
            } else {
                Map<String, String[]> map = request.getParameterMap();
                if (map == null) {
                    throw new RuntimeException("request.getParameterMap is null");
                }
                ServiSign.log.info("request map.size=" + map.size());

                String[] param = null;
                // Every parameter is logged, but param keeps only the last entry visited, so with
                // several parameters only that one's value is processed.
                for (Map.Entry<String, String[]> entry : map.entrySet()) {
                    String key = entry.getKey();
                    param = entry.getValue();
                    ServiSign.log.info(new SecureCheck().getString("key=" + key + "\n" + "value=" + Arrays.toString(param)));
                }

                // An empty parameter map leaves param null, so a call with no parameters is
                // rejected here.
                if (param == null || param[0] == null) {
                    throw new RuntimeException("request.getParameterMap is null");
                }

                String handleResp = ServiSign.handleRequest(param[0]);
                // A null reply ends the method before setHandled, so no body is written and the
                // request stays unhandled.
                if (handleResp == null) {
                    return;
                }

                ServiSign.log.info("=====handle resp = " + handleResp);

                response.addHeader("Content-Type", "application/x-www-form-urlencoded");
                response.addHeader("Strict-Transport-Security", new SecureCheck().getString("max-age=31536000; includeSubDomains; preload"));
                response.addHeader("X-XSS-Protection", new SecureCheck().getString("1; mode=block"));
                response.setContentType("text/html;charset=utf-8");
                response.setStatus(HttpServletResponse.SC_OK);
                response.getWriter().println(handleResp);
            }
            baseRequest.setHandled(true);

        } catch (IOException ioe) {
            // A failure from getWriter is only logged, and the request is not marked handled.
            ServiSign.log.error(new SecureCheck().getString("handle: " + ioe));
        }
    }
}
