package com.jalnotor.cid.common;

/*
* The unchecked POSIXTimeZone exception.
*
* Carries the POSIX description the exception was raised for.
*/

public class POSIXTimeZoneException extends RuntimeException
{
    private String description;

    /**
     * cause becomes the detail message, not a Throwable cause. description is kept for
     * getPOSIXDescription.
     */
    public POSIXTimeZoneException(String description, String cause)
    {
        super(cause);
        this.description = description;
    }

    public String getPOSIXDescription()
    {
        return description;
    }
}
