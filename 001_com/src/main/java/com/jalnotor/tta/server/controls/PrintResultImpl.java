/*
 * Holds the values of a print or server query result behind IPrintResult, with plain setters and
 * getters and no checks. Fields left unset read back as null.
 */
package com.jalnotor.tta.server.controls;

import com.jalnotor.tta.common.config.IPrintResult;
import com.jalnotor.tta.server.replication.IArrayAuthority;

import java.util.Hashtable;

public class PrintResultImpl implements IPrintResult {

    Hashtable sessionsCount;
    Hashtable sessionsTypesTable;
    Object serverstatus;
    IArrayAuthority arrayAuth;
    String type;

    /**
     * This setter and setSessionsCountTable write the same field, so whichever is called last
     * wins.
     */
    public void setSessionsCount(Hashtable sesCount) {
        sessionsCount = sesCount;
    }

    public void setSessionsTypesTable(Hashtable sesTypesTable) {
        sessionsTypesTable = sesTypesTable;
    }

    public void setServerStatus(Object status) {
        serverstatus = status;
    }

    public void setArrayAuthority(IArrayAuthority auth) {
        arrayAuth = auth;
    }

    public Object getServerStatus() {
        return serverstatus;
    }

    public Hashtable getSessionsCountTable() {
        return sessionsCount;
    }

    public void setSessionsCountTable(Hashtable sessionsCount) {
        this.sessionsCount = sessionsCount;
    }

    public Hashtable getSessionsTypesTable() {
        return sessionsTypesTable;
    }

    public IArrayAuthority getArrayAuthority() {
        return arrayAuth;
    }

    /**
     * PrintControl stores the string returned by the print-admin operation here.
     */
    public void setPrintResultType(String type) {
        this.type = type;
    }

    public String getPrintResultType() {
        return type;
    }
}
