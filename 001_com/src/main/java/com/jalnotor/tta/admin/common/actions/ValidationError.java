/*
 * Holds one failed validation check: an error code and attribute name, plus, depending on the
 * constructor used, the offending value, the allowed values, or the min/max bounds. Fields a
 * constructor does not set stay null. Instances are never changed after construction.
 */
package com.jalnotor.tta.admin.common.actions;

/**
 * This class records error conditions found during an attribute
 * Validation check
 *
 */
public class ValidationError {

    /**
     * Holds one of the codes defined in ValidateCommand, for example 1 for an out-of-range value
     * and 4 for a value outside the allowed list.
     */
    private int errorType;
    private String attributeName;
    private String attributeValue;
    private String minimum;
    private String maximum;
    /**
     * Set only by the possible-values constructor, which stores the caller's array itself.
     */
    private String[] possibleValues;

    /** 
     * @param errorType
     * @param attname
     */
    public ValidationError(int errorType, String attname) {    
        this.errorType = errorType;
        this.attributeName = attname;
    }

    /** 
     * @param errorType
     * @param attname
     * @param attvalue
     */
    public ValidationError(int errorType, String attname, String attvalue) {    
        this.errorType = errorType;
        this.attributeName = attname;
        this.attributeValue = attvalue;
    }

    /** 
     * @param errorType
     * @param attname
     * @param attvalue
     * @param possibleValues
     */
    public ValidationError(int errorType, String attname, String attvalue, String[] possibleValues) {    
        this.errorType = errorType;
        this.attributeName = attname;
        this.attributeValue = attvalue;
        this.possibleValues = possibleValues;
    }

    /**
     * @param errorType
     * @param attname
     * @param attvalue
     * @param min
     * @param max 
     */
    public ValidationError(int errorType, String attname, String attvalue, String min, String max) {        
        this.errorType = errorType;
        this.attributeName = attname;
        this.attributeValue = attvalue;
        this.minimum = min;
        this.maximum = max;
    }

    public int getErrorType() {
        return this.errorType;
    }

    public String getAttributeName() {
        return this.attributeName;
    }

    public String getAttributeValue() {
        return this.attributeValue;
    }

    public String getMinimum() {
        return this.minimum;
    }

    public String getMaximum() {
        return this.maximum;
    }
    
    /**
     * Returns the stored array itself, so a change made by one caller is seen by every holder of
     * this error.
     */
    public String[] getPossibleValues() {
        return this.possibleValues;
    }

    /**
     * @return String
     *
     */
    public String toString() {  
        // Leaves out the bounds and allowed values. Unset fields print as "null".
        return "errorType: " + errorType + " attname: " + attributeName + " attvalue: " + attributeValue;
    }
}
