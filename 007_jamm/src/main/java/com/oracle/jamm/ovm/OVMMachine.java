/*
 * Adapts a JSON VM record to the Machine interface by reading fields on demand from the wrapped
 * JsonObject. The id is the "value" of a nested "id" object, and status is mapped from vmRunState.
 * Nothing is refreshed, so every call reflects only the JSON given at construction.
 */
package com.oracle.jamm.ovm;

import com.oracle.jamm.Machine;

import javax.json.JsonObject;

public class OVMMachine implements Machine {
    /**
     * Names accepted by getProperty; any other name yields null.
     */
    public static final String PROP_ID = "ID";
    public static final String PROP_VIRTUALNICIDS = "VIRTUALNICIDS";
    public static final String PROP_DESCRIPTION = "DESCRIPTION";
    public static final String PROP_OSTYPE = "OSTYPE";
    public static final String PROP_IDURI = "IDURI";
    
    /**
     * A snapshot; a status change on the server needs a fresh lookup to show up here.
     */
    private final JsonObject ovmMachine;
    
    public OVMMachine(JsonObject vm) {
        this.ovmMachine = vm;
    }
    
    @Override
    public String getName() {
        return ovmMachine.getString("name");
    }

    @Override
    public String getId() {
        // Throws if the nested id object or its value string is absent.
        return ovmMachine.getJsonObject("id").getString("value");
    }
    
    @Override
    public boolean isUp() {
        return getStatus() == Status.READY;
    }
    
    @Override
    public Object getProperty(String name) {
        Object result;
        
        switch (name) {
            case PROP_ID:
                result = getId();
                break;
            case PROP_VIRTUALNICIDS:
                result = ovmMachine.getJsonArray("virtualNicIds");
                break;
            case PROP_DESCRIPTION:
                result = ovmMachine.getString("description");
                break;
            case PROP_OSTYPE:
                result = ovmMachine.getString("osType");
                break;
            case PROP_IDURI:
                result = ovmMachine.getJsonObject("id").getString("uri");
                break;
            default:
                result = null;
                break;
        }
        
        return result;
    }
    
    @Override
    public Status getStatus() {
        // The state is upper-cased first, so "Running" maps to READY. Any value other than the
        // three listed gives UNKNOWN.
        switch (ovmMachine.getString("vmRunState").toUpperCase()) {
            case "RUNNING":
                return Status.READY;
            case "STARTING":
                return Status.STARTING;
            case "STOPPED":
                return Status.STOPPED;
        }

        return Status.UNKNOWN;
    }

    @Override
    public String toString() {
        return "OVM VM " + getName() + " [id=" + getId() + " status="
                + getStatus() + "]";
    }
    
    
}
