/*
 * Runs REST calls as webservice invocations on a shared fixed-size thread pool, with a timeout on
 * each call. initialise must run before invoke, because only it sets the static executor, policy
 * and convertor that every instance uses. invoke submits a new instance and waits for it. The
 * instance's call builds a WebserviceRequest from the bean name, method name and parameters, and
 * attaches a connection info looked up by session cookie and filled from the request data. It then
 * converts the parameters to typed values and hands them to the policy's SOAP controller,
 * returning the result as a string.
 */
package com.jalnotor.tta.server.server.rest;

import com.jalnotor.tta.common.soap.SOAPCallException;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.server.soap.Convertor;
import com.jalnotor.tta.server.server.soap.SOAPConnectionInfo;
import com.jalnotor.tta.server.server.soap.SessionIdentifier;
import com.jalnotor.tta.server.server.soap.WebserviceRequest;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RESTWebserviceInvoker implements Callable<String> {

    private static final Logger LOG = Logger.getLogger(RESTWebserviceInvoker.class.getName());

    /**
     * Passed as the final argument of every controller invoke made by call.
     */
    protected static final String REST_CONN_ID = "RESTConnId";

    //request data parameter names
    public static final String PARAM_CLIENTIP = "clientip";
    public static final String PARAM_PERMIT_THIRD_PARTY_LOGIN = "permitthirdpartylogin";
    public static final String PARAM_LOCALITY = "locality";

    /**
     * Static and shared by all instances; it stays null until initialise runs, so invoke before
     * then fails with NullPointerException.
     */
    private static ExecutorService commandRunner;
    private static IServerPolicy policy;
    private static Convertor convertor;

    private final String beanName;
    private final String methodName;
    private final Map<String, Object> params;
    private final String sessionCookie;
    private final Map<String, String> requestData;

    public static void initialise(IServerPolicy serverPolicy) {
        // The pool size comes from the policy's REST thread limit, so at most that many calls run
        // at once and the rest wait in the queue.
        commandRunner = Executors.newFixedThreadPool(serverPolicy.getRESTMaxThreads());
        convertor = new Convertor(true);
        policy = serverPolicy;
        RESTMasterConnectionInfo.createInstance();
    }
    
    public static String invoke(String sessionCookie, String beanName, String methodName, Map<String, Object> params, Map<String, String> requestData) throws RESTWebServiceException {
        // The caller blocks until the worker finishes or the policy timeout, in seconds, runs out.
        Future<String> result = commandRunner.submit(new RESTWebserviceInvoker(sessionCookie, beanName, methodName, params, requestData));
        try {
            return result.get(policy.getRESTTimeout(), TimeUnit.SECONDS);
        } catch (ExecutionException | InterruptedException | TimeoutException ex) {
            LOG.log(Level.FINEST, "Caught exception handling REST request: {0}:{1} {2}", new Object[]{beanName, methodName, ex});
            // cancel(true) interrupts the worker if it is still running after a timeout; after an
            // ExecutionException the task has already ended and cancel has no effect.
            result.cancel(true);
            // All three failure kinds reach the caller as one RESTWebServiceException carrying the
            // bean, the method and the request data; a SOAPCallException from call arrives here
            // wrapped in the ExecutionException.
            throw new RESTWebServiceException(ex, beanName, methodName, requestData);
        } 
    }
        
    public RESTWebserviceInvoker(String sessionCookie, String beanName, String methodName, Map<String, Object> params, Map<String, String> requestData) {
        this.beanName = beanName;
        this.methodName = methodName;
        this.params = params;
        this.sessionCookie = sessionCookie;
        this.requestData = requestData;
    }

    @Override
    public String call() throws SOAPCallException {        
        WebserviceRequest wsrequest = new WebserviceRequest();
        
        wsrequest.setFunction(methodName);
        wsrequest.setNamespace(beanName);
        // Parameters are added in the map's iteration order, so callers that pass a LinkedHashMap
        // keep their insertion order.
        for (String key : params.keySet()) {
            wsrequest.addParam(key, params.get(key));
        }
        
        RESTConnectionInfo conInfo = RESTMasterConnectionInfo.getConnectionInfo(sessionCookie, true);
        addClientData(conInfo);
        
        // Without a cookie the connection info is left with no session identifier.
        if (sessionCookie != null) {
            conInfo.setSessionIdentifier(new SessionIdentifier(sessionCookie, true));
        }
        
        //convert the request into a useable call
        ArrayList<Class> types = new ArrayList<>();
        ArrayList<Object> objects = new ArrayList<>();
        try {
            // Fills types and objects as parallel lists, with one entry per converted parameter.
            convertor.convert(wsrequest, types, objects); 
        } catch (NoSuchMethodException | InstantiationException | IllegalAccessException ex) {
            LOG.log(Level.INFO, "Failed to map the request to a webservice: {0} {1}", new Object[]{beanName, methodName});
            throw new SOAPCallException(ex, "Failed to execute webservice");
        }
        
        // Index 0 is reserved for the connection info and each converted value moves up one place;
        // for example, two converted parameters give arrays of length 3, with conInfo first and
        // typed as SOAPConnectionInfo.
        Object[] resolvedParams = new Object[objects.size() + 1];
        Class[] resolvedTypes = new Class[types.size() + 1];
        resolvedParams[0] = conInfo;
        resolvedTypes[0] = SOAPConnectionInfo.class;
        for (int i = 0; i < objects.size(); i++) {
            resolvedParams[i + 1] = objects.get(i);
            resolvedTypes[i + 1] = types.get(i);
        }
        
        //make the call
        try {
            Object result = policy.getSOAPController().invoke(conInfo, wsrequest.getShortNamespace(), methodName, resolvedParams, resolvedTypes, REST_CONN_ID);
            if (result == null) {
                // A null result is returned as an empty JSON object rather than as null.
                return "{}";
            }
            return result.toString();  
        } catch (SOAPCallException ex) {
            LOG.log(Level.FINEST, "Webservice call {0}, {1}, failed with {2}", new Object[]{beanName, methodName, ex.getType()});
            // Rethrown unchanged so its type survives; any other exception is wrapped in a
            // SOAPCallException that keeps its message.
            throw ex;
        } catch (Exception ex) {
            LOG.log(Level.FINEST, "Webservice call failed: {0} {1}", new Object[]{beanName, methodName});
            LOG.log(Level.FINEST, "Exception: {0}", ex);
            throw new SOAPCallException(ex, ex.getMessage());
        }
    }
    
    /**
     * Only keys present in the request data change the connection info; absent keys leave its
     * current values in place.
     */
    private void addClientData(RESTConnectionInfo conInfo) {
        String permit = requestData.get(PARAM_PERMIT_THIRD_PARTY_LOGIN);
        if (permit != null) {
            // Boolean.parseBoolean is true only for "true" in any letter case, so values such as
            // "yes" or "1" turn third-party login off.
            conInfo.setAllowThirdPartyLogin(Boolean.parseBoolean(permit));
        }
        
        //set the client IP addr on the con info (if set)
        String clientip = requestData.get(PARAM_CLIENTIP);
        if (clientip != null) {
            conInfo.setClientIp(clientip);
            
            //we have no way of knowing the remote address so just make it same as client IP
            conInfo.setRemoteAddress(clientip);
        }
    }

}
