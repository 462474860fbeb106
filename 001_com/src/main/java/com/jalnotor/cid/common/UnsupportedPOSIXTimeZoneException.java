package com.jalnotor.cid.common;

/** signals a POSIX TZ string representation that is not supported.
    getReason() returns one of COLON, JULIAN or START_END.
*/
public class UnsupportedPOSIXTimeZoneException extends POSIXTimeZoneException {
    private int reason;
    
    /**
     * Reason codes returned by getReason(); the constructor stores any int without checking it.
     */
    public static final int COLON = 0;
    public static final int JULIAN = 1;
    public static final int START_END = 2;
    
    public UnsupportedPOSIXTimeZoneException(int reason,String timezone,String message) {
         super(timezone,message);
         this.reason = reason;
    }
    
    public int getReason() {
        return this.reason;
    }
}
