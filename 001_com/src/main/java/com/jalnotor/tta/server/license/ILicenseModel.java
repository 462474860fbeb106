package com.jalnotor.tta.server.license;

import com.jalnotor.tta.common.config.IBasicServerPolicy;

import java.io.IOException;

import javax.xml.stream.XMLStreamWriter;

/**
 * Queries the licensing state used by command-line tools and server checks.
 */
public interface ILicenseModel {
  
    public final static String EX_PRODUCT_TYPE = "EX";
    public final static String EVAL_PRODUCT_TYPE = "EVAL";
    public final static String EXTENDED_EVAL_PRODUCT_TYPE = "EXTENDED_EVAL";
    
    public final static String STATUS_NAMESPACE = "status";
    public final static String STATUS_LICENSE = "licensemodel";
    
    String cmdLineStatus(IBasicServerPolicy policy);
    LicenseAttributes cmdLineQueryMaxUsers(String licType);
    String cmdLineQueryNow ();
    void cmdLineQueryHistory (XMLStreamWriter xsw) throws IOException;
    boolean isComponentLicensePresent(String licType);
    boolean isComponentLicensedForBaseUsers(String licType);
   
    /**
     * Ask this when you want to know if something is free.
     */
    boolean isFreeLicense(String licType, String app);
    
    /**
     * Ask this when you want to know if all components are free.
     */
    boolean isFreeLicenses(String app,String[] licTypes,boolean fromStart);
    
    /**
     * Whether the evaluation period has expired.
     */
    boolean isEvalExpired();
    
    /**
     * Whether the array itself (slaves) is restricted
     * in size.
     */
    int getArrayLicensedSize(IBasicServerPolicy policy);
    
    /**
     * Tests whether the licensed product type matches, e.g. one of the product type constants.
     */
    boolean productIs(String testProduct, IBasicServerPolicy policy);
}
