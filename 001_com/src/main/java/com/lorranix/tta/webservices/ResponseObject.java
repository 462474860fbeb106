package com.lorranix.tta.webservices;

/**
 * The answer to one call of a batch request: the reply XML, or the fault XML when isFault is set.
 */
public class ResponseObject {
    private boolean isFault;
    private String xml;

    public boolean getIsFault() {
        return isFault;
    }

    public void setIsFault(boolean isFault) {
        this.isFault = isFault;
    }

    public String getXML() {
        return xml;
    }

    public void setXML(String xml) {
        this.xml = xml;
    }
}
