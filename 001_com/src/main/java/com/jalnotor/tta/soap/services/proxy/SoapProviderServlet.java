/*
 * Proxies SOAP POST requests to a backend server. At init it registers a JCE provider and loads
 * the configuration. Each POST is wrapped in a SoapDataMessage carrying its URI, remote user,
 * headers and body, and is checked against the configuration's permission for its bean and method
 * names. It is then built into raw request bytes and sent through the ProxyTransport instance for
 * the configured host, port and auth type. The response status and text are copied back to the
 * client, and destroy shuts every transport down.
 */
package com.jalnotor.tta.soap.services.proxy;

import com.jalnotor.cid.security.jceprovider.TtaProvider;

import java.io.IOException;
import java.security.Security;
import java.util.Enumeration;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Provides a set of SOAP calls to Webtop listed within the configuration.
 *
 */
public class SoapProviderServlet extends HttpServlet {

    private static final Logger LOG = Logger.getLogger(SoapProviderServlet.class.getName());

    private SoapConfig soapConfig;

    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);

        // Security.addProvider appends at the lowest preference and returns -1 without change if a
        // provider of the same name is already installed, so a repeated init adds no duplicate.
        Security.addProvider(new TtaProvider());

        soapConfig = new SoapConfig();
        soapConfig.load(getServletContext());
    }

    @Override
    public void destroy() {
        ProxyTransport.shutdownTransports();
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) {

    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) {

        LOG.log(Level.FINEST, "Got POST {0}", request.getRequestURI());

        SoapDataMessage soapMessage = new SoapDataMessage();
        soapMessage.setUri(request.getRequestURI());
        soapMessage.setRemoteUser(request.getRemoteUser());

        // Add headers to message for processing
        Enumeration<String> headerKeys = request.getHeaderNames();
        while (headerKeys.hasMoreElements()) {
            String key = headerKeys.nextElement();
            // addHeader parses SOAPAction into the bean and method names, so this loop must finish
            // before the permission check reads them.
            soapMessage.addHeader(key, request.getHeader(key));
        }

        // Read in content
        try {
            // Lines are rejoined with the platform separator, so original line endings and any
            // trailing newline are not kept; Content-Length is later computed from this rejoined
            // text.
            soapMessage.setBody(request.getReader().lines()
                    .collect(Collectors.joining(System.lineSeparator())));
        } catch (IOException ex) {
            LOG.log(Level.WARNING, "Unable to read incoming POST data", ex);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return;
        }

        Optional<String> responseData = Optional.empty();

        try {
            // Checked before buildRequest, so a refused request is never built or sent.
            if (!soapConfig.isPermitted(soapMessage.getBeanName(), soapMessage.getMethodName())) {
                LOG.log(Level.FINE, "SOAP request, {0}:{1} is not permitted", new Object[]{soapMessage.getBeanName(), soapMessage.getMethodName()});
                response.setStatus(HttpServletResponse.SC_FORBIDDEN);
                return;
            }

            // Must run before sending, because getData returns null until the request bytes are
            // built.
            soapMessage.buildRequest();
            ProxyTransport.getInstance(soapConfig.getHost(), soapConfig.getPort(), soapConfig.getAuthType())
                    .sendMessage(soapMessage, soapConfig.getTimeout());

            response.setCharacterEncoding("UTF-8");
            response.setStatus(soapMessage.getResponseStatus());

            responseData = Optional.ofNullable(soapMessage.getResponse());
        } catch (IOException ex) {
            LOG.log(Level.WARNING, "Unable to send request to JServer", ex);
            response.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
            return;
        } catch (Exception ex) {
            LOG.log(Level.WARNING, "Failed to proxy SOAP request", ex);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return;
        }

        try {
            if (responseData.isPresent()) {
                LOG.log(Level.FINEST, "Got response: {0}", responseData);
                response.getWriter().write(responseData.get());
                response.getWriter().flush();
            } else {
                LOG.log(Level.WARNING, "No data in response for {0}", request);
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        } catch (IOException ex) {
            // The status was already set before writing began, so a write failure can only be
            // logged.
            LOG.log(Level.WARNING, "Failed to write SOAP response", ex);
        }
    }

}
