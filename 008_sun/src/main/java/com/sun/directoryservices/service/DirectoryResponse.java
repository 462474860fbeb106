package com.sun.directoryservices.service;

import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.control.FailControls;
import com.sun.sgd.directoryservices.util.Logger;
import com.sun.sgd.directoryservices.util.ResourceManager;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * A Response for DirectoryService commands
 */
public class DirectoryResponse
        implements Serializable {

    private static final long serialVersionUID = 2809884300775337119L;
    /**
     * Used to store the LookupResults that are processed by DirectoryService clients
     */
    public static final String LOOKUP_RESULT = "result.LOOKUP";
    /**
     * Used to store the SearchResults that are processed by DirectoryService clients
     */
    public static final String SEARCH_RESULT = "result.SEARCH";
    /**
     * Used to store the resolved DN during authentication of a user
     */
    public static final String AUTH_DN_RESULT = "result.AUTH_DN";
    /**
     * Used to store the resolved DN during user search
     */
    public static final String USERSEARCH_DN_RESULT = "result.USERSEARCH_DN";
    /**
     * Used to store the user domain during a dnLookup with search
     */
    public static final String USER_DOMAIN_RESULT = "result.USER_DOMAIN";
    /**
     * Used to store the PasswordPolicy that is stored in a response after a connect
     */
    public static final String PWDPOLICY = "response.PWDPOLICY";
    /**
     * Used to store the ConnectionHealth that is stored in a response after a getConnState.
     * This result should contain the connection state of the admin user.
     */
    public static final String CONNCHECK_RESPONSE = "response.CONNCHECK";
    /**
     * Used to store the ConnectionHealth that is stored in a response after a connect
     * This result should contain the state of all connections from connect cycles, not just the admin
     */
    public static final String CONNTEST_RESPONSE = "response.TESTCONNECT";
    /**
     * Used to store the response from changePassword
     */
    public static final String PWDUPDATE_RESPONSE = "response.PWDUPDATE";
    /**
     * Used to store the response from modify
     */
    public static final String MODIFY_RESPONSE = "response.MODIFY";
    /**
     * Used to store the response from a query
     */
    public static final String QUERY_RESPONSE = "response.QUERY";
    /**
     * Used to store the response from connect
     */
    public static final String CONNECT_RESPONSE = "response.CONNECT";
    /**
     * Used to store the response from disconnect
     */
    public static final String DISCONNECT_RESPONSE = "response.DISCONNECT";
    /**
     * Potentially used to store a Exception that was thrown during processing
     */
    public static final String EXCEPTION_THROWN = "response.EXCEPTION";
    /**
     * Used to store the service hostname where operation occurred
     */
    public static final String OPERATION_HOST = "response.HOST";
    /**
     * Used to store a short description of action performed
     */
    public static final String DESCRIPTION = "response.DESCRIPTION";
    /**
     * Used to store the service id that an operation was performed on
     */
    public static final String SERVICE_ID = "response.SERVICE_ID";
    /**
     * Used to store the Service Version
     */
    public static final String SERVICE_VERSION = "response.SERVICE_VERSION";
    /**
     * The code value that indicates a successful operation
     */
    public static final int SUCCESS = 0x0;
    /**
     * The message that is reported to the end-user related to the response code
     */
    private String userMessage;
    /**
     * The locale-specific message that is reported to an administrator related to the response code
     */
    private String message;
    /**
     * The response code for this DirectoryResponse
     */
    private int code;
    /**
     * Successful responses from multiple operations
     */
    private LinkedHashMap<String, DirectoryResponse> successfulSubOps = new LinkedHashMap<String, DirectoryResponse>();
    /**
     * Failed responses from multiple operations
     */
    private LinkedHashMap<String, DirectoryResponse> failedSubOps = new LinkedHashMap<String, DirectoryResponse>();
    /**
     * the result of the command processed by the DirectoryService
     */
    private DirectoryControls controls;
    /**
     * A datastore that can be used to store various return data (i.e LookupResult, etc)
     */
    private TreeMap<String, Object> data = new TreeMap<String, Object>();
    /**
     * A response id used by multi-response to identify response
     */
    private String responseId = null;
    /**
     * A FailControl that contains the fail-mode information and failures/successes
     * for responses that are part of multi-response operation
     */
    private transient FailControls<DirectoryResponse> failControls = new FailControls<DirectoryResponse>(FailControls.Fail.ALL,
            failedSubOps.values(), successfulSubOps.values());

    /**
     * Constructs a new DirectoryResponse for the specified response code
     *
     * @param code the response code
     */
    public DirectoryResponse(int code) {

        // The code must be set before init(), which looks up both messages from it.
        this.code = code;

        // A fresh empty controls object means init() finds no locale or fail mode, so the default
        // locale and Fail.ALL apply.
        controls = new DirectoryControls();

        init();
    }

    /**
     * Constructs a new DirectoryResponse from an existing DirectoryControls object
     *
     * @param results the result of the command processed by the DirectoryService
     * @throws DirectoryServiceException if an error occurs
     */
    public DirectoryResponse(DirectoryControls results)
            throws DirectoryServiceException {
        this.code = SUCCESS;

        controls = results;

        init();
    }

    /**
     * Constructs a new DirectoryResponse from an existing DirectoryControls object
     *
     * @param code the response code
     * @param controls the result of the command processed by the DirectoryService
     * @throws DirectoryServiceException if an error occurs
     */
    public DirectoryResponse(int code, DirectoryControls controls)
            throws DirectoryServiceException {
        this.code = code;

        this.controls = controls;

        init();
    }

    /**
     * Recomputes both messages from the current code; setCode calls it again so the messages
     * follow a code change. A failed locale read is only logged, and the default-locale lookup
     * continues.
     */
    private void init() {
        Locale displayLocale = null;

        // controls is dereferenced without a null check, so a constructor given null controls
        // throws NullPointerException here.
        if (this.controls.contains("service.LOCALE")) {
            try {
                displayLocale = (Locale) this.controls.getValue("service.LOCALE", 0);
            }
            catch (DirectoryServiceException dse) {
                Logger.FINER.log(this, "Failed to get locale for response : {0}", dse);
            }
        }

        // A null locale is passed through when no locale control is present.
        message = ResourceManager.getLocalAdminMessage(code, displayLocale);
        userMessage = ResourceManager.getLocalUserMessage(code, displayLocale);

        //now see if this response has a fail-mode setting
        if (this.controls.contains("service.FAIL_MODE")) {
            try {
                FailControls.Fail mode = (FailControls.Fail) this.controls.getValue("service.FAIL_MODE", 0);

                this.failControls.setFailMode(mode);
            }
            catch (DirectoryServiceException dse) {
                Logger.FINER.log(this, "Failed to set fail mode for response : {0}", dse);
            }
        }
    }

    /**
     * Returns the Fail.MODE for this response if it represents
     * a multi-response operation
     *
     * @return the Fail.MODE
     */
    public FailControls.Fail getFailureMode() {
        return failControls.getFailMode();
    }

    /**
     * Sets the Fail.MODE for this response if it represents
     * a multi-response operation
     * @param mode the FailControls.Fail
     */
    public void setFailureMode(FailControls.Fail mode) {
        failControls.setFailMode(mode);
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeObject(failControls.getFailMode());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        failControls = new FailControls<DirectoryResponse>(FailControls.Fail.ALL,
                failedSubOps.values(), successfulSubOps.values());
        try {
            failControls.setFailMode((FailControls.Fail) in.readObject());
        }
        catch (OptionalDataException ode) {
            // Streams written without a fail mode keep Fail.ALL.
        }
    }

    /**
     * @return the response code for this DirectoryResponse
     */
    public int getCode() {
        // For a multi-response the code comes from the derived info response rather than the
        // stored code; for example, a stored 0 with one failed sub-response reports that
        // sub-response's code.
        DirectoryResponse info = getInfoResponse();

        return info != null ? info.getCode() : code;
    }

    /**
     * Set the response code for this DirectoryService response
     * @param code the response code
     */
    public void setCode(int code) {
        this.code = code;
        init();
    }

    /**
     * Returns the responseId for this response
     * @return the responseId
     */
    public String getResponseId() {
        return responseId;
    }

    /**
     * Sets the responseId for this response
     * @param id the responseId
     */
    public void setResponseId(String id) {
        responseId = id;
    }

    /**
     * @return the message related to the response code
     */
    public String getMessage() {
        DirectoryResponse info = getInfoResponse();

        return info != null ? info.getMessage() : message;
    }

    /**
     * @param locale the locale to use for the translated message
     * @return the localized message related to this response code
     */
    public String getMessage(Locale locale) {
        DirectoryResponse info = getInfoResponse();

        // Same delegation as getCode, but the message is looked up afresh for the requested locale
        // instead of using the cached one.
        int lcode = info != null ? info.getCode() : code;

        return ResourceManager.getLocalAdminMessage(lcode, locale);
    }

    /**
     * @return the end-user-friendly message related to this response code
     */
    public String getEndUserMessage() {
        DirectoryResponse info = getInfoResponse();

        return info != null ? info.getEndUserMessage() : userMessage;
    }

    /**
     * @param locale the locale to use for the translated message
     * @return the end-user-friendly message related to this response code
     */
    public String getEndUserMessage(Locale locale) {
        DirectoryResponse info = getInfoResponse();

        int lcode = info != null ? info.getCode() : code;

        return ResourceManager.getLocalUserMessage(lcode, locale);
    }

    /**
     * This adds a sub-response to the main response
     * @param id the id to use for the response
     * @param response the sub-response
     */
    public void addResponse(String id, DirectoryResponse response) {
        // The id given here overwrites any response id the sub-response already had.
        response.setResponseId(id);

        // Sorting uses the sub-response's effective code at insertion time; it is not re-sorted if
        // that code changes later. Reusing an id in the other bucket leaves two entries for it.
        if (response.isSuccess()) {
            successfulSubOps.put(id, response);
        }
        else {
            failedSubOps.put(id, response);
        }
    }

    /**
     * Returns the response with the specified id
     * @param id the id of the response
     * @return the response from multiDN operations
     */
    public DirectoryResponse getResponse(String id) {
        DirectoryResponse response = null;

        if (successfulSubOps.containsKey(id)) {
            response =
                    successfulSubOps.get(id);
        }
        else if (failedSubOps.containsKey(id)) {
            response =
                    failedSubOps.get(id);
        }
        else {
            // Fallback for sub-responses whose id differs from their map key; a sub-response with
            // a null id throws NullPointerException here.
            for(DirectoryResponse sub : getAllResponses()) {
                if (sub.getResponseId().equals(id)) {
                    response = sub;
                    break;
                }
            }
        }


        return response;
    }

    /**
     * Returns all the sub-responses
     * @return all the sub-responses
     */
    public DirectoryResponse[] getAllResponses() {
        ArrayList<DirectoryResponse> responses = new ArrayList<DirectoryResponse>();

        // Successful sub-responses come first, then failed ones, each in insertion order, because
        // both maps are LinkedHashMaps.
        responses.addAll(successfulSubOps.values());
        responses.addAll(failedSubOps.values());

        return responses.toArray(new DirectoryResponse[responses.size()]);
    }

    /**
     * Returns all the failed sub-responses
     * @return all the failed sub-responses
     */
    public DirectoryResponse[] getFailedResponses() {
        return new ArrayList<DirectoryResponse>(failedSubOps.values()).toArray(new DirectoryResponse[failedSubOps.size()]);
    }

    /**
     * Returns the successful sub-responses
     * @return all the successful sub-responses
     */
    public DirectoryResponse[] getSuccessfulResponses() {
        return new ArrayList<DirectoryResponse>(successfulSubOps.values()).toArray(new DirectoryResponse[successfulSubOps.size()]);
    }

    /**
     * Follows the last failed sub-response down the given number of levels.
     * A failed response without failed sub-responses is its own last failure.
     * @param depth the number of levels to descend
     * @return the last failure, or null if there is none
     */
    public DirectoryResponse getLastFailure(int depth) {
        // These four guards make sure failures is non-empty below; only a multi-response with a
        // failure reaches the array access.
        if (!isSuccess() && !isMultiResponse()) {
            return this;
        }

        if (!isSuccess() && !hasFailure()) {
            return this;
        }

        if (isSuccess() && !isMultiResponse()) {
            return null;
        }

        if (isSuccess() && !hasFailure()) {
            return null;
        }

        DirectoryResponse[] failures = getFailedResponses();

        // The last failure is the most recently added failed sub-response. Depth 0 returns it;
        // depth 1 returns its own last failure, and so on.
        DirectoryResponse lastResponse = failures[failures.length - 1];

        // A negative depth never equals 0, so the descent continues until a guard above returns.
        if (depth == 0) {
            return lastResponse;
        }
        else {
            depth = depth - 1;
            return lastResponse.getLastFailure(depth);
        }
    }

    /**
     * Stores return data
     * @param id the id of the data
     * @param data the data to be returned
     */
    public void addResultData(String id, Object data) {
        this.data.put(id, data);
    }

    /**
     * Returns the result data
     * @param id the id of the data to return
     * @return the result data
     */
    public Object getResultData(String id) {
        return data.get(id);
    }

    /**
     * Returns the result data
     * @return a copy of the result data
     */
    @SuppressWarnings("unchecked")
    public Map getAllResultData() {
        // The copy is shallow: the map is new but the stored values are shared.
        return (Map)this.data.clone();
    }

    /**
     * Determines if this response represents a successful operation
     *
     * @return true if successful, false otherwise
     */
    public boolean isSuccess() {
        return getCode() == SUCCESS;
    }

    /**
     * Determines if this response represents an unsuccessful operation
     *
     * @return true if there is an unsuccesful response, false otherwise
     */
    public boolean hasFailure() {
        // failControls reads live views of the two maps, so its verdict follows every addResponse.
        return isMultiResponse() && failControls.isFailure();
    }

    /**
     * Returns the failed sub-operation
     * @return the failed sub-operation
     */
    public DirectoryResponse getFailure() {
        if (isMultiResponse() && failControls.isFailure()) {
            return failControls.getFail();
        }

        return null;
    }

    /**
     * Determines if this response represents a multi-response operation
     *
     * @return true if responses are present in the operation, false otherwise
     */
    public boolean isMultiResponse() {
        return ((!successfulSubOps.isEmpty()) || (!failedSubOps.isEmpty()));
    }

    /**
     * @return a String representation of this DirectoryResponse
     */
    @Override
    public String toString() {
        return "DirectoryResponse(code=" + getCode() +
                ",message='" + (getMessage() != null ? getMessage() : "") + "')";
    }

    /**
     * Returns a sub-response that contains info for combined response.
     * @return a DirectoryResponse with info
     */
    protected DirectoryResponse getInfoResponse() {
        if (isMultiResponse()) {
            if (hasFailure()) {
                DirectoryResponse response = failControls.getFail();

                if (response != null) {
                    return response;
                }
                else {
                    // Fallback when the fail controls report failure but yield no response: the
                    // stored code is kept unless it is SUCCESS, in which case -1 forces a
                    // non-success code.
                    return new DirectoryResponse(this.code != SUCCESS ? this.code : -1);
                }
            }
            else {
                // With no failure the combined result is SUCCESS, whatever code was stored on this
                // response.
                return new DirectoryResponse(SUCCESS);
            }
        }

        return null;
    }
}
