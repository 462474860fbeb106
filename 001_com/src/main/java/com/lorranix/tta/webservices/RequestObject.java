package com.lorranix.tta.webservices;

/**
 * One call of a batch request: the service namespace (URN), the method and its arguments, and
 * whether a fault stops the rest of the batch.
 */
public class RequestObject {
    private String urnName;
    private String methodName;
    private Object[] parameters;
    private boolean abortRequest;

    public String getUrnName() {
        return urnName;
    }

    public void setUrnName(String urnName) {
        this.urnName = urnName;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public Object[] getParameters() {
        return parameters;
    }

    public void setParameters(Object[] parameters) {
        this.parameters = parameters;
    }

    public boolean getAbortRequest() {
        return abortRequest;
    }

    public void setAbortRequest(boolean abortRequest) {
        this.abortRequest = abortRequest;
    }
}
