package com.lorranix.tta.webservices.doclit;

/**
 * A document/literal argument of a batch request, wrapping the value that is handed to the method.
 */
public class BatchParameter {
    private Object parameters;

    public BatchParameter() {
    }

    public BatchParameter(Object parameters) {
        this.parameters = parameters;
    }

    public Object getParameters() {
        return parameters;
    }

    public void setParameters(Object parameters) {
        this.parameters = parameters;
    }
}
