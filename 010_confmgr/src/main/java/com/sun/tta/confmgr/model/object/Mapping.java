package com.sun.tta.confmgr.model.object;

/**
 * Bean to represent a mapping of an EntityObject.
 */
public class Mapping implements Cloneable {
         
    /** application of the mapping */
    private String m_application;
    
    /** type of the mapping */
    private String m_type;
         
    /**
     * No-argument constructor leaves type and application null until the setters run.
     */
    public Mapping() {
    }
    
    public Mapping(String type, String application) {
        m_type = type;
        m_application = application;
    }

    public String getType() {
        return m_type;
    }
    
    public void setType(String type) {
        m_type = type;
    }

    public String getApplication() {
        return m_application;
    }
    
    public void setApplication(String application) {
        m_application = application;
    }
}
