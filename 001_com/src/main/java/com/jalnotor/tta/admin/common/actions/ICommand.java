/*
 * Constants shared by admin commands as parameter and attribute keys, plus the calls a command
 * caller uses around execution. Callers pass values in through setParams, may attach a feedback
 * sink, and read the outcome through getResult.
 */
package com.jalnotor.tta.admin.common.actions;

import com.jalnotor.tta.admin.authentication.IAuthJNDIOp;
import com.jalnotor.tta.admin.common.IObjectOperationFeedback;
import com.jalnotor.tta.server.schema.AttributeNames;

public interface ICommand extends IAuthJNDIOp{

    /**
     * Same value as the schema's object-class attribute name.
     */
    public static final String OBJECTCLASS = AttributeNames.LCOBJECTCLASS;

    public static final String CONTEXT =  "com.jalnotor.tta.admin.CONTEXT";
    public static final String DN =  "dn";
    public static final String TYPE =  "com.jalnotor.tta.admin.TYPE";
    public static final String ATTRIBUTENAME = "attributename";
    public static final String SERVER = "server";
    public static final String TMPDIR =  "tmpdir";
    public static final String STARTTIME =  "starttime";
    public static final String ENDTIME =  "endtime";
    public static final String FORMAT =  "format";
    /**
     * These two keys start with an asterisk, unlike the rest.
     */
    public static final String NEWNAME = "*newname";
    public static final String CONFIGLIST = "*configlist";
    /**
     * String.split reads this as a regex matching exactly one space, so "flush  cn=a" splits into
     * "flush", "" and "cn=a", and the empty token becomes the DN.
     */
    public static final String SEPARATOR = " "; // single whitespace
    
    /**
     * These seven keys name JNDI search settings: filter, scope, count and time limits, returned
     * objects, dereferencing and attributes.
     */
    public static final String FILTER =  "com.jalnotor.tta.admin.FILTER";
    public static final String SCOPE = "com.jalnotor.tta.admin.SCOPE";
    public static final String COUNTLIM = "com.jalnotor.tta.admin.COUNTLIM";
    public static final String TIMELIM = "com.jalnotor.tta.admin.TIMELIM";
    public static final String RETOBJ = "com.jalnotor.tta.admin.RETOBJ";
    public static final String DEREF = "com.jalnotor.tta.admin.DEREF";
    public static final String ATTRS = "com.jalnotor.tta.admin.ATTRS";
    
    public static final java.lang.String TTAHOSTNAME = "ttahostname";
    public static final java.lang.String TTAARRAYMASTER = "ttaarraymaster";
    public static final java.lang.String CREDSFILE = "credsfilename";
    public static final java.lang.String TRUSTFINGERPRINT = "trustfingerprint";
    public static final java.lang.String SHA1FP = "sha1fp";
    
	  public static final String SERVICE = "com.jalnotor.tta.admin.SERVICE";
	  public static final String METHOD = "com.jalnotor.tta.admin.METHOD";

    public static final String JSERVER_AUTH = "request.authenticated.via.soap";

    public static final String SOAPCOMMAND_ARRAY_SERVER = "soapcommand.array.server";

    public static final String CONTACT_ATTEMPTS = "contactattempts";
    public static final String TIME_BETWEEN_ATTEMPTS = "timebetweenattempts";
    public static final String MAPPING = "mapping";
    public static final String OPTYPE = "optype";
    public static final String MAPTYPE = "mappingtype";
     
    /**
     * Implementations here take positional values: the add command uses two, the remove command
     * one.
     */
    public void setParams(Object[] params) throws Exception;
    /**
     * The type depends on the command: a DirContext, possibly null, for the flush command, and a
     * Vector for the others shown.
     */
    public Object getResult();
    public void setFeedback(IObjectOperationFeedback feedback);
}
