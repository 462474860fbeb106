package com.jalnotor.cid.common;

import java.util.Date;
import java.util.MissingResourceException;
import java.util.NoSuchElementException;
import java.util.ResourceBundle;
import java.util.SimpleTimeZone;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 * A TimeZone built from a POSIX time zone description of the form
 * <p>
 * <var>std offset [dst[offset][,rule]]</var>
 * <p>
 * Before parsing, the description is looked up in the
 * <code>com.jalnotor.cid.common.resources.TimeZones</code> resource bundle
 * and, as long as an entry is found, replaced by the mapped value.
 * <p>
 * <code>std</code> is the name of the time zone when standard time
 * applies, <code>offset</code> is given as <var>hh[:mm[:ss]]</var>
 * and <code>dst</code> is the name of the time zone when daylight
 * saving time applies.  Descriptions starting with a colon (:) are
 * not supported.
 * <p>
 * If <code>dst</code> is given, the rule must be given too, and only
 * this form is supported:
 * <p>
 * <var>Mm.n.d[/time],Mm.n.d[/time]</var>
 * <p>
 * The first date part defines when daylight saving time starts and the
 * second one when standard time starts again.
 * <ul>
 * <li><var>m</var> - the month, 1 through 12</li>
 * <li><var>n</var> - the week of the month, 1 through 5, where 5 is
 *  the last week</li>
 * <li><var>d</var> - the day of the week, 0 (Sunday) through 6</li>
 * </ul>
 * The optional <var>time</var> defaults to 2 (2 AM).
 * <p>
 * The work itself is done by a SimpleTimeZone.
 */
public class POSIXTimeZone extends TimeZone
{
    /** Where the real work goes on */
    protected TimeZone zone;

    private String description,
        std, stdOffset,
               dst, dstOffset,
               start, startTimePOSIX,
               end, endTimePOSIX;

    private int rawOffset,
            startMonth, startDay, startDayOfWeek, startTime,
            endMonth, endDay, endDayOfWeek, endTime;

    private String id;
    private static final int SECOND = 1000;
    private static final int MINUTE = 60000;
    private static final int HOUR = 3600000;
    /**
     * Maps POSIX day 0 (Sunday) through 6 to Calendar.SUNDAY (1) through Calendar.SATURDAY (7).
     */
    private static final int[] JAVA_DAY_OF_WEEK = { 1, 2, 3, 4, 5, 6, 7 };

    /**
     * Without a dst part all rule fields stay 0, and SimpleTimeZone treats a start or end day of 0
     * as no daylight saving time.
     */
    public POSIXTimeZone(String description)
    {
        this.description = confirmDescription(description);

        parseFormat(this.description);

        // A dst name with no rule would otherwise reach SimpleTimeZone with an all-zero rule.
        if (dst != null && (start == null || end == null))  {
            throw new UnsupportedPOSIXTimeZoneException(
                2,
                this.description, 

                "We can't support Time Zones that have daylight savings "
                + "time, but don't specify the start and end dates."
            );
        }

        checkForDefaultUsage();
        convertForSimpleTimeZone();

        zone = new SimpleTimeZone(
            rawOffset, id,
            startMonth, startDay, startDayOfWeek, startTime,
            endMonth, endDay, endDayOfWeek, endTime
        );
    }

    /* 
     * Determine if the time zone description is listed in the resource
     * bundle.  If so, then it is mapped to another string.
     */

    private String confirmDescription(String description)
    {
        // The lookup repeats on each mapped value, so one entry can lead to another, and the first
        // string with no entry is used. A missing bundle throws MissingResourceException from
        // getBundle.
        ResourceBundle bundle =  ResourceBundle.getBundle(
            "com.jalnotor.cid.common.resources.TimeZones"
        );

        String mapped = description;

        while (true)  {
            try  {
                mapped = bundle.getString(mapped);
            }

            catch (MissingResourceException e) {
                return mapped;
            }
        }
    }

    /**
     * Maps the time zone string into its member parts.
     */

    protected void parseFormat(String description)
    {
        // check for POSIX time zone prefix.

        if (description.startsWith(":"))
            throw new UnsupportedPOSIXTimeZoneException(
                0,
                this.description, "This time zone description starts "
                + "with a colon (:)"
            );

        // For "EST5EDT,M3.2.0,M11.1.0" this gives std "EST", stdOffset "5", dst "EDT", dstOffset
        // "1", start "M3.2.0" and end "M11.1.0", both at time "2".
        StringBuilder buf = new StringBuilder();
        int i = 0;
        char ch;

        // get the standard time

        try  {
            // The name runs up to the first digit or sign. Running off the end means there is no
            // offset, which is reported below.
            for (i = 0 ; ; i++)  {
                ch = description.charAt(i);

                if (Character.isDigit(ch) || ch == '-' || ch == '+')
                    break;

                else if (ch == ',')
                    throw new IllegalPOSIXTimeZoneException(
                    0,
                    this.description,

                    "There is a comma ',' that shouldn't be here."
                );

                else
                    buf.append(ch);
            }

            description = description.substring(i);
        }

        catch (StringIndexOutOfBoundsException e) {
            throw new IllegalPOSIXTimeZoneException(
                0,
                this.description,

                "This is an illegal POSIX time zone description as there "
                + "isn't an offset to go with the standard time code"
            );
        }

        std = buf.toString();
        buf.setLength(0);

        // get standard time offset

        for (i = 0 ; i < description.length() ; i++)  {
            ch = description.charAt(i);

            if (Character.isDigit(ch) || ch == '-' || ch == '+'
                || ch == ':')
                buf.append(ch);

            if (Character.isLetter(ch))  {
                description = description.substring(i);
                break;
            }
        }

        // Offset characters are digits, signs and colons up to the first letter; other characters
        // in between are dropped.
        stdOffset = buf.toString();
        buf.setLength(0);

        // No letter followed the offset (e.g. "EST5"), so there is no daylight saving part.
        if (description.equals(stdOffset))
            return;

        // Daylight Saving Time

        if (description.startsWith(":"))
            throw new UnsupportedPOSIXTimeZoneException(
                0,
                this.description, "This time zone description starts with a "
                + "colon (:)"
            );

        // The dst name ends at a digit, a sign, or the comma that starts the rule.
        for (i = 0 ; i < description.length() ; i++)  {
            ch = description.charAt(i);

            if (Character.isDigit(ch) || ch == '-' || ch == '+' || ch == ',') 
            {
                description = description.substring(i);
                break;
            } 
            else
                buf.append(ch);
        }

        dst = buf.toString();
        buf.setLength(0);

        // A dst name with nothing after it returns here, and the constructor then rejects the
        // missing rule.
        if (description.equals(dst))
            return;

        if (!description.startsWith(","))  {
            for (i = 0 ; i < description.length() ; i++)  {
                ch = description.charAt(i);

                if (Character.isDigit(ch) || ch == '-' || ch == '+' 
                    || ch == ':')
                    buf.append(ch);

                if (Character.isLetter(ch) || ch == ',')  {
                    description = description.substring(i);
                    break;
                }
            }                   
        }
        else
            buf.append("1");

        // A rule directly after the dst name gives the default offset "1".
        dstOffset = buf.toString();
        buf.setLength(0);

        if (description.equals(dstOffset))
            return;

        // rules

        try  {
            // Commas and whitespace split the rule. The first two tokens are start and end, later
            // ones are ignored, and fewer than two is an IllegalPOSIXTimeZoneException.
            StringTokenizer st = new StringTokenizer(description, ", \t\n\r\f");
            String ruleStart = st.nextToken();

            if (!ruleStart.startsWith("M"))  {
                throw new UnsupportedPOSIXTimeZoneException(
                    1,
                    this.description, "We only support the 'Mm.n.d' format "
                    + "for start dates."
                );
            }

            i = ruleStart.indexOf('/');

            // No /time part means 2 AM; the end rule below is handled the same way.
            if (i == -1)  {
                start = ruleStart;
                startTimePOSIX = "2";
            }

            else  {
                start = ruleStart.substring(0, i);
                startTimePOSIX = ruleStart.substring(i + 1);
            }

            String ruleEnd = st.nextToken();

            if (!ruleEnd.startsWith("M"))  {
                throw new UnsupportedPOSIXTimeZoneException(
                    1,
                    this.description, "We only support the 'Mm.n.d' format "
                    + "for end dates."
                );
            }

            i = ruleEnd.indexOf('/');

            if (i == -1)  {
                end = ruleEnd;
                endTimePOSIX = "2";
            }

            else  {
                end = ruleEnd.substring(0, i);
                endTimePOSIX = ruleEnd.substring(i + 1);
            }
        }

        catch (NoSuchElementException e) {
            throw new IllegalPOSIXTimeZoneException(
                4,
                this.description, "The rule part of the description is invalid."
            );
        }
    }

    /**
     * Fill in default values for the parts of the description that
     * were left out.
     */

    private void checkForDefaultUsage()
    {
        // Only fields still null are filled; parseFormat already sets these in the usual paths.
        if (dst != null && dstOffset == null)
            dstOffset = "1";

        if (start != null && startTimePOSIX == null)
            startTimePOSIX = "2";           // daylight saving time @ 2AM

        if (end != null && endTimePOSIX == null)
            endTimePOSIX = "2";             // standard time @ 2AM
    }

    /* Converts the parsed parts into the values needed by a
     * SimpleTimeZone, including the daylight saving time rule.
     */
    private void convertForSimpleTimeZone()
    {
        // For example, "5" gives -18,000,000 and "5:30" gives -19,800,000.
        rawOffset = stdOffset.startsWith("-") ? parseStringTime(stdOffset.substring(1))
            : -parseStringTime(stdOffset);        // rawOffset is in ms

        if (dst != null)  {
            // The id is the text before the rule, e.g. "EST5EDT".
            id = new StringBuilder(std).append(stdOffset).append(dst).toString();

            int[] s = parseRuleDate(start);

            startMonth = s[0];
            startDay = s[1];
            startDayOfWeek = s[2];
            startTime = parseStringTime(startTimePOSIX);

            int[] e = parseRuleDate(end);

            endMonth = e[0];
            endDay = e[1];
            endDayOfWeek = e[2];
            endTime = parseStringTime(endTimePOSIX);
        }

        else
            id = new StringBuilder(std).append(stdOffset).toString();
            
    }

    /**
     * Patterns of POSIX time:  hh[:mm[:ss]]
     *
     * @return The time in milliseconds.
     */

    private int parseStringTime(String in)
    {
        int ms = 0;

        try  {
            // With no colon the whole string is the hour. "1:30:15" gives 3,600,000 + 1,800,000 +
            // 15,000 = 5,415,000.
            int firstc = in.indexOf(':');
            int hour = Integer.valueOf(in.substring(0, firstc != -1 ? firstc
                : in.length() - 1 == 0 ? 1 : in.length())).intValue();

            // An offset's sign is stripped before this call; a leading '-' in a rule time parses to
            // a negative hour and is rejected here; 24 is accepted.
            if (hour < 0 || hour > 24)  {
                throw new IllegalPOSIXTimeZoneException(
                    5,
                    description, "The value of the hour field isn't between "
                    + "0 and 24, it's - " + hour
                );
            }

            ms += hour * HOUR;

            if (firstc == -1)
                return ms;

            int lastc = in.lastIndexOf(':');
            // With one colon the minutes run to the end; with two they stop at the last colon.
            int min = Integer.valueOf(in.substring(firstc + 1, (lastc == -1 ||
                lastc == firstc) ? in.length() : lastc)).intValue();

            if (min < 0 || min > 59)  {
                throw new IllegalPOSIXTimeZoneException(
                    5,
                    description, "The value of the minute field isn't between "
                    + "0 and 59, it's - " + min
                );
            }

            ms += min * MINUTE;
            int seconds = 0;

            if (lastc != -1 && lastc != firstc)  {
                seconds = Integer.valueOf(in.substring(lastc + 1)).intValue();

                if (seconds < 0 || seconds > 59)  {
                    throw new IllegalPOSIXTimeZoneException(
                        5,
                        description, "The value of the seconds field isn't "
                        + "between 0 and 59, it's - " + seconds
                    );
                }

                ms += seconds * SECOND;
            }
        }

        catch (NumberFormatException e) {
            throw new IllegalPOSIXTimeZoneException(
                5,
                description, e.getMessage()
            );
        }

        return ms;
    }

    private int[] parseRuleDate(String rdate)
    {
        int[] mwd = new int[3];
        // Drops the leading 'M'. The fields are month, week and day separated by dots, and extra
        // fields are ignored.
        String date = rdate.substring(1);

        try  {
            StringTokenizer dl = new StringTokenizer(date, ".");
            int i = Integer.parseInt(dl.nextToken());

            if (i < 1 || i > 12)  {
                throw new IllegalPOSIXTimeZoneException(
                    4,
                    description, "This month " + i + ", is outside "
                    + "the allowed bounds of 1 <= m <= 12"
                );
            }

            // Calendar months start at 0, so M3 becomes 2 (March).
            mwd[0] = i - 1;

            i = Integer.parseInt(dl.nextToken());

            if (i < 1 || i > 5)  {
                throw new IllegalPOSIXTimeZoneException(
                    4,
                    description, "This week " + i + ", is outside "
                    + "the allowed bounds of 1 <= m <= 5"
                );
            }

            // Week 5 means the last one. SimpleTimeZone counts a negative day-of-week-in-month
            // from the month's end, so M10.5.0 becomes {9, -1, 1}.
            if (i == 5)
                i = -1;
            mwd[1] = i;

            i = Integer.parseInt(dl.nextToken());

            if (i < 0 || i > 6)  {
                throw new IllegalPOSIXTimeZoneException(
                    4,
                    description, "This day " + i + ", is outside the "
                    + "allowed bounds of 0 <= m <= 6"
                );
            }

            mwd[2] = JAVA_DAY_OF_WEEK[i];
        }

        catch (NoSuchElementException e)  {
            throw new IllegalPOSIXTimeZoneException(
                4,
                description, "One of the date parts of the rule is "
                + "illegal, it should be of the form Mm.n.d."
            );
        }

        catch (NumberFormatException e)  {
            throw new IllegalPOSIXTimeZoneException(
                4,
                description, e.getMessage()
            );
        }

        return mwd;
    }

    /**
     * Easy String representation.
     *
     * @return A String representation of the POSIX compliant
     * time zone with the original description followed by
     * the String representation supplied by the java.util.TimeZone class.
     */
    public String toString()
    {
        return description + " " + super.toString();
    }

    /**
     * <p>
     * Sets the time zone's ID.  This call is redirected to the
     * implementing SimpleTimeZone.
     */
    public void setID(String ID)
    {
        // The ID lives only in the delegate, so getID reads back what is set here.
        zone.setID(ID);
    }

    /**
     * <p>
     * Returns the ID of the implementing SimpleTimeZone.
     */
    public String getID()
    {
        return zone.getID();
    }

    public int getOffset(
        int era, int year, int month, int day, int dayOfWeek,
        int milliseconds)
    {
        return zone.getOffset(
            era, year, month, day, dayOfWeek, milliseconds
        );
    }

    /**
     * <p>
     * Gets the time zone's raw GMT offset (i.e., the offset
     * not including DST adjustments for this time zone).
     * <p>
     * @return the raw offset of the implementing SimpleTimeZone.
     */
    public int getRawOffset()
    {
        return zone.getRawOffset();
    }

    /**
     * <p>
     * Queries if the given date is in Daylight Saving Time.
     *
     * @param date  The given Date.
     * @return true if the given date falls within Daylight Saving Time.
     */
    public boolean inDaylightTime(Date date) 
    {
        return zone.inDaylightTime(date);
    }

    /**
     * Sets the GMT offset for this time zone.
     */
    public void setRawOffset(int offset)
    {
        zone.setRawOffset(offset);
    }

    /**
     * Queries if this time zone uses Daylight Saving Time.
     *
     * @return  true if this time zone uses DLS.  false
     *          otherwise
     */
    public boolean useDaylightTime()
    {
        return zone.useDaylightTime();
    }
}
