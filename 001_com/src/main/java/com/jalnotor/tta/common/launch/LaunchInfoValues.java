/*
 * Numeric launch error codes with conversions between each code and its constant name;
 * ErrorCodesLast is one past the highest code.
 */
package com.jalnotor.tta.common.launch;

public class LaunchInfoValues

{

    public static final int errNoResumeConnectionSupport    = 0;
    public static final int errResumeFailed                  = 1;

    public static final int ErrorCodesLast = 2;


    public static final String stringOfErrorCodes (int value)
    {
        switch (value)
        {
            case errNoResumeConnectionSupport :
                return "errNoResumeConnectionSupport";
            case errResumeFailed:
            	return "errResumeFailed";
        }
        
        // Any other number, such as 2, yields a readable placeholder instead of failing.
        return "Unknown ErrorCodes (" + value + ")" ;
    }


    /**
     * The reverse mapping is exact and case-sensitive; an unknown name is reported by throwing
     * ArrayIndexOutOfBoundsException carrying that name.
     */
    public static final int getErrorCodesFromString (String name) throws ArrayIndexOutOfBoundsException
    {
        if (name.equals("errNoResumeConnectionSupport"))
            return errNoResumeConnectionSupport ;
        if (name.equals("errResumeFailed"))
            return errResumeFailed ;
        else
            throw new java.lang.ArrayIndexOutOfBoundsException(name);
    }

}
