package com.jalnotor.cid.common;

/**
 * Pattern matching utility.  The format for the pattern is glob-style,
 * similar to the filename matching syntax used by command-line shells:
 *
 *<blockquote>
 *<pre>
 *
 *match:
 *    the match character (*).  zero or more of any character.
 *    every match char in the pattern saves a synchronization
 *    point;  any undo by a later mismatch will return to the
 *    last synchronization point and retry with one more
 *    character of the source string taken by the match char.
 *    this algorithm works without recursion.
 *
 * question mark:  substitutes a single character.
 *</pre>
 *</blockquote>
 */

public class Match
{
    /**
     * Matches pattern against a string.  Similar to the
     * filename pattern matching used by shell/command line 
     * utilities by most operating systems.
     */

    public static boolean matchGlob(String pat, String val)
    {
        // The default wildcards are '*' for any run of characters and '?' for exactly one
        // character.
        return matchGlob(pat, val, '*', '?');
    }

    public static boolean matchGlobCaseless(String pat, String val)
    {
        return matchGlobCaseless(pat, val, '*', '?');
    }

    private static boolean doLoop = true;

    /**
     * Backtracking matcher without recursion. Each anyString pushes a restart point, and a later
     * mismatch resumes from the newest one with one more value character consumed. An empty
     * pattern matches only an empty value.
     */
    public static boolean matchGlob(String pat0, String val0,
                    char anyString, char anyChar)
    {
    int p = 0, v = 0;
    int pl = pat0.length(), vl = val0.length();
        // A lone anyString matches every value, including the empty one.
        if (pl == 1 && pat0.charAt(0) == anyString)
        return true;

    char[] pat = pat0.toCharArray();
    char[] val = val0.toCharArray();

    // save stack: value position and pattern position for each match char
    
    int[] saveSubVi = new int[pl+1];
    // Each stack entry comes from a distinct pattern position, so pl+1 slots are always enough.
    int[] savePi = new int[pl+1];

    int sp = -1;              // save stack pointer

    while (doLoop)  {
            if (p >= pl)  {
            if (v >= vl)        // matched all at end of both strings
                return true;

            if (sp < 0)         // mismatch, nowhere else to go
                return false;

                    // Give the newest anyString one more character. Once it covers the rest of the
                    // value, pop it so the next failure backtracks further out.
                    p = savePi[sp];  // try a new sub val 
                    saveSubVi[sp]++;
                    if ((v = saveSubVi[sp]) >= vl)
                        sp--;
                continue;
        }

            else if (pat[p] == anyString)  {
                if (p == pl - 1)      // if pattern char is last one, match.
                    return true;

                sp++;
                saveSubVi[sp] = v;    // save & rewind, start from here if fail
                savePi[sp] = ++p;   // pattern position after the match char

                continue;
            }

            else if (v >= vl)  {
            if (sp < 0)  return false;  // mismatch and nowhere to restore to?

                    p = savePi[sp];
                    saveSubVi[sp]++;
                    if ((v = saveSubVi[sp]) >= vl)
                        sp--;
                continue;
        }

            else if (pat[p] == anyChar)  {
                p++;  // any single character matches
                v++;
                continue;
            }

            else if (pat[p] == val[v])  {
                p++;  
                v++;  
                continue;
            }

            // pattern and value do not match at this point.

            else if (sp < 0)
                return false;  // mismatch and nowhere to restore to?

            p = savePi[sp];  // retry from the last save point
            saveSubVi[sp]++;
            if ((v = saveSubVi[sp]) >= vl)
                sp--;
    }

    return false;
    }


    public static boolean matchGlobCaseless(String glob0, String in0,
                        char anyString, char anyChar)
    {
    // The wildcards are compared after lowercasing, so they must be characters that toLowerCase
    // leaves unchanged.
    return matchGlob(glob0.toLowerCase(), in0.toLowerCase(), anyString, anyChar);
    }

}
