package com.jalnotor.tta.soap.services.proxy;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import javax.servlet.http.HttpServletResponse;

/**
 * Holds one inbound SOAP request from the servlet: headers, body and the bean and method names
 * parsed from SOAPAction. buildRequest must run after all headers and the body are set, and before
 * getData, which is null until then.
 */
public class SoapDataMessage implements SoapMessage {

    private static final String ACTION_WEBTOPSESSION = "http://sgd.sun.com/webservices/document/webtopsession";
    private static final String ACTION_EXTERNAL_AUTH = "http://sgd.sun.com/webservices/document/externalauth";
    private static final String AUTH_ID = "Auth-Id";
    private static final String MESSAGE_ID = "Message-Id";
    private static final String ACTION_BASE = "http://sgd.sun.com/webservices/document/";

    private final int id;

    private final HashMap<String, String> headers;

    private String body;
    private int contentLength;

    private String beanName;
    private String methodName;

    private byte[] requestData;

    private String uri;
    private String soapAction;
    private String beanAction;
    private String remoteUser;
    private boolean translateBody;

    private String response;
    private int responseStatus;
    private int responseLength;

    /**
     * Create a new SOAP data message.
     */
    public SoapDataMessage() {

        this.headers = new HashMap<>();
        this.id = SoapMessageId.getNextMessageId();
    }

    /**
     * Add an HTTP header to the data request. Certain headers are skipped, such as "Authorization" or "Content-Length";
     * the content length is added during processing.
     *
     * @param name name of the HTTP header
     * @param value value of the HTTP header
     */
    public void addHeader(String name, String value) {
        // The match is case-sensitive, so a "soapaction" header is stored unchanged and no bean or
        // method name is parsed.
        if (name.equals("SOAPAction")) {
            value = setSoapAction(value);
        } else if (name.equalsIgnoreCase("Authorization") || name.equalsIgnoreCase("Content-Length")
                || name.equalsIgnoreCase(AUTH_ID) || name.equalsIgnoreCase(MESSAGE_ID)) {
            // These headers are dropped so that buildRequest alone writes them. A client-supplied
            // Auth-Id or Message-Id can never override the values set here.
            return;
        }

        // A repeated header name replaces the earlier value.
        headers.put(name, value);
    }

    /**
     * Set the remote user for this SOAP data request.
     *
     * @param user remote user as found in the request, or null
     */
    public void setRemoteUser(String user) {

        remoteUser = user;
    }

    /**
     * Set the body of the SOAP data message.
     *
     * @param body XML content
     */
    public void setBody(String body) {

        this.body = body;
    }

    /**
     * Set the URI of the SOAP data message.
     *
     * @param uri of the SOAP data
     */
    public void setUri(String uri) {

        this.uri = uri;
    }

    /**
     * Construct the HTTP request for being sent to JCS.
     */
    public void buildRequest() {

        if (translateBody) {
            // This keeps the body in line with the SOAPAction, which setSoapAction already rewrote
            // to the webtopsession service.
            body = body.replace(ACTION_EXTERNAL_AUTH, ACTION_WEBTOPSESSION);
        }

        StringBuilder request = new StringBuilder("POST ");
        request.append(uri);
        request.append("\r\n");

        // Add original headers
        headers.keySet().stream().forEach((header) -> {
            appendHeader(request, header, headers.get(header));
        });

        // Add the SSO user, if present
        if (remoteUser != null) {
            appendHeader(request, AUTH_ID, remoteUser);
        }

        // Add the SOAP message ID
        appendHeader(request, MESSAGE_ID, Integer.toString(id));

        // Add the content length - lastly: the body's length in the UTF-8 bytes that are sent
        contentLength = body.getBytes(StandardCharsets.UTF_8).length;
        appendHeader(request, "Content-Length", Integer.toString(contentLength));

        request.append("\r\n");

        // Add the body content
        request.append(body);

        // The request is encoded as UTF-8 once, after all parts are joined.
        requestData = request.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Return the SOAP request.
     */
    @Override
    public byte[] getData() {

        return requestData;
    }

    private void appendHeader(StringBuilder builder, String name, String value) {
        builder.append(name);
        builder.append(": ");
        builder.append(value);
        builder.append("\r\n");
    }

    // not all SOAP calls have a SOAPAction header
    private String setSoapAction(String soapAction) {
        // A null or empty action leaves the bean and method names null. It is stored as given.
        if ((soapAction != null) && (!soapAction.isEmpty())) {
            // if the soap action contains externalauth, substitute with the webtopsession service
            if (soapAction.indexOf(ACTION_EXTERNAL_AUTH) >= 0) {
                // set the bean name to "externalauth"
                beanName = "externalauth";
                // replaceAll treats the constant as a regex, where each "." matches any char. Here
                // it still matches the literal text.
                soapAction = soapAction.replaceAll(ACTION_EXTERNAL_AUTH, ACTION_WEBTOPSESSION);
                translateBody = true;
            }
            // example: "http://sgd.sun.com/webservices/document/authentication/getSessionKey"
            this.soapAction = soapAction.replace("\"", "");
            // the method name follows the last slash
            int lastElement = this.soapAction.lastIndexOf("/");
            if (lastElement < 0) {
                return soapAction;
            }
            // for the example, beanAction would be "http://sgd.sun.com/webservices/document/authentication"
            beanAction = this.soapAction.substring(0, lastElement);
            // for the example, methodName would be "getSessionKey"
            methodName = this.soapAction.substring(lastElement + 1, this.soapAction.length());
            // if the bean name wasn't a special case....
            // for the example, the bean name would be "authentication"
            if (beanName == null) {
                beanName = beanAction.substring(beanAction.lastIndexOf("/") + 1, beanAction.length());
            }
        }

        return soapAction;
    }

    @Override
    public String getFullAction() {

        return soapAction;
    }

    @Override
    public String getBeanAction() {

        return beanAction;
    }

    @Override
    public int getID() {

        return id;
    }

    @Override
    public int getContentLength() {

        return contentLength;
    }

    /**
     * Set the response content for this message.
     *
     * @param data SOAP data
     * @param length content length
     */
    @Override
    public void setResponse(String data, int length) {

        response = data;
        responseLength = length;
        // Any stored response is marked 200, whatever the length.
        setResponseStatus(HttpServletResponse.SC_OK);
    }

    /**
     * Set the status of the SOAP response, usually set relative to JCS transport step.
     *
     * @param status HTTP status code
     */
    public void setResponseStatus(int status) {

        responseStatus = status;
    }

    /**
     * Return the SOAP response status.
     *
     * @return status as a HTTP status code
     */
    public int getResponseStatus() {

        return responseStatus;
    }

    /**
     * Get the SOAP response content for this message.
     *
     * @return textual content representing the SOAP response, or null
     */
    public String getResponse() {

        return response;
    }

    /**
     * Return the SOAP bean name for this message.
     *
     * @return bean name, or null
     */
    public String getBeanName() {

        return beanName;
    }

    /**
     * Return the service method name.
     *
     * @return method name, or null
     */
    public String getMethodName() {

        return methodName;
    }
}
