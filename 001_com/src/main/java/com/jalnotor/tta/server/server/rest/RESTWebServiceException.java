package com.jalnotor.tta.server.server.rest;

import com.jalnotor.tta.common.soap.ResourceManager;
import com.jalnotor.tta.common.soap.SOAPCallException;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

/**
 * An exception that is build from an exception thrown by a web service call. This
 * class will locate the locale from the SOAPExeption or from the request properties
 * and create a short and long version of the error.
 */
public class RESTWebServiceException extends java.lang.Exception {
    private static final Logger LOG = Logger.getLogger(RESTWebServiceException.class.getName());
    private static final String CLIENT      = "Client.";
    private static final String TIMED_OUT   = "Timed out";

    private final String bean;
    private final String method;
    private final Exception exception;
    private final Map<String, String> requestData;
    private String errorCode;
    private String shortErrorString;
    private String errorString;
    private Response response;
    private Response.Status httpCode;

    /**
     * Create an exception from the passed exception. The locale of the exception
     * will be determine and the short and long message will be translated before this
     * is returned.
     * @param ex the exeption
     * @param bean name of service
     * @param mtd of service
     * @param requestData used in messages
     */
    public RESTWebServiceException(Exception ex, String bean, String mtd, Map<String, String> requestData) {
        exception = ex;
        this.bean = bean;
        method = mtd;
        this.requestData = requestData;
        generate();
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getShortErrorString() {
        return shortErrorString;
    }

    /**
     * Get the response for the error contained in the exception
     * @return the response with the error data and an appropriate HTTP type
     */
    public Response getResponse() {
        return response;
    }

    /**
     * Generate response
     */
    private void generate() {
        // Each branch sets errorCode, errorString and httpCode before buildResponse, which uses
        // all three.
        if (exception instanceof TimeoutException) {
            setErrorCodeAndString("Server.CannotDo", TIMED_OUT, Response.Status.INTERNAL_SERVER_ERROR);
        } else if (exception instanceof InterruptedException) {
            setErrorCodeAndString("Server.Exception", exception.getMessage(), Response.Status.INTERNAL_SERVER_ERROR);
        } else if (exception instanceof ExecutionException) {
            handleExecutionException();
        } else {
            setErrorCodeAndString("Server.Exception", exception.getMessage(), Response.Status.INTERNAL_SERVER_ERROR);
        }
        buildResponse();
    }

    @Override
    public String toString() {
        return "http-code: " + httpCode + "; code: " + errorCode + "; message: " + errorString;
    }

    /**
     * Deal with ExecutionException
     */
    private void handleExecutionException() {
        Throwable throwable = exception.getCause();
        if (!(throwable instanceof SOAPCallException)) {
            // A cause that is not a SOAP fault gives a 500 with no short error string set.
            setErrorCodeAndString("Server.Failed", throwable.getMessage(), Response.Status.INTERNAL_SERVER_ERROR);
            return;
        }
        SOAPCallException soapException = (SOAPCallException) throwable;
        StringWriter writer = new StringWriter();
        PrintWriter pwriter = new PrintWriter(writer);
        // Only a nested SOAPCallException carries a fault type that can be localized. Any other
        // wrapped cause is reported as Server.Exception together with its stack trace.
        if (soapException.getRealException() instanceof SOAPCallException) {
            errorCode = soapException.getType();
            shortErrorString = RESTWebServiceException.localizeError(errorCode, soapException, requestData);
            StringBuilder sb = new StringBuilder(shortErrorString);
            if (soapException.getDetails() != null) {
                sb.append("\n");
                sb.append(soapException.getDetails());
            }
            errorString = sb.toString();
            soapException.printStackTrace(pwriter);
            pwriter.flush();
        } else {
            errorCode = "Server.Exception";
            StringBuilder sb = new StringBuilder();
            sb.append(soapException.getRealException().getClass().getName());
            sb.append(": ");
            sb.append(soapException.getMessage());
            shortErrorString = sb.toString();

            StringBuilder longErrorSb = new StringBuilder(shortErrorString);
            longErrorSb.append("\n");
            soapException.getRealException().printStackTrace(pwriter);
            pwriter.flush();
            longErrorSb.append(writer.toString());
            errorString = longErrorSb.toString();
        }

        // Fault codes beginning with "Client." map to HTTP 400, and all others map to 500.
        if (errorCode.startsWith(CLIENT)) {
            httpCode = Response.Status.BAD_REQUEST;
        } else {
            httpCode = Response.Status.INTERNAL_SERVER_ERROR;
        }
        LOG.log(Level.FINEST, "Webservice [{0},{1}] failed\nError: {2}\nException: {3}",
                new Object[] {bean, method, errorString, writer.toString()});
    }

    /**
     * Construct a Response from HTTP code (httpCode), and code and message
     */
    private void buildResponse() {
        String errorJson = RESTUtils.buildErrorString(errorCode, errorString);
        response = Response.status(httpCode).entity(errorJson).build();
    }

    /**
     * Set the error code and string and http code, and log a debug message for this.
     * @param errorCode
     * @param errorString
     * @param httpCode
     */
    private void setErrorCodeAndString(String errorCode, String errorString,
            Response.Status httpCode) {
        this.errorCode = errorCode;
        this.errorString = errorString;
        this.httpCode = httpCode;
        LOG.log(Level.FINEST, "Webservice [{0},{1}] failed\nError: {2}\nException: {3}",
                new Object[] {bean, method, errorString, exception});
    }

    /**
     * A helper method used by other classes to translate exceptions. The locale
     * is extracted from the exception, from the locality entry of the request data
     * or a default is used.
     * @param errorCode
     * @param soapException
     * @param requestData
     * @return localized error string
     */
    public static String localizeError(String errorCode, SOAPCallException soapException,
                                       Map<String, String> requestData) {
        String locale;
        if (soapException != null && soapException.getLocale() != null) {
            locale = soapException.getLocale();
        } else if (requestData.containsKey("locality")) {
            locale = requestData.get("locality");
        } else {
             locale = Locale.getDefault().toString();
        }

        ResourceManager resourceManager = ResourceManager.getResourceManager();
        String localizedError;
        // The fault's arguments are passed to the resource lookup only when they are present.
        if (soapException != null && soapException.getArguments() != null) {
            localizedError = resourceManager.getResource(errorCode, locale, soapException.getArguments());
        } else {
            localizedError = resourceManager.getResource(errorCode, locale);
        }
        return localizedError;
    }
}
