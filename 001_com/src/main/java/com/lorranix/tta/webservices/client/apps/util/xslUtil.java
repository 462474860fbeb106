/*
 * Turns a time in milliseconds since the epoch into text with Date.toLocaleString, which uses the
 * JVM's default locale and time zone. The String overload first parses decimal text and throws
 * NumberFormatException if the text is not a valid long.
 */
package com.lorranix.tta.webservices.client.apps.util;

import java.util.Date;

public class xslUtil
{
    public xslUtil() {
    }
    
    public String getLoginTime(long time) {
        Date loginTime = new Date(time);
        return loginTime.toLocaleString();
    }

    public String getLoginTime(String time) {
        Date loginTime = new Date( Long.parseLong(time) );
        return loginTime.toLocaleString();
    }

    public String getCurrentTime() {
        return (new Date(System.currentTimeMillis())).toLocaleString();
    }
}
