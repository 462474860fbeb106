/*
 * Runs an interactive command loop. Each line read is stripped of comments, joined with following
 * lines when it ends in a backslash, and split into words with quote and backslash handling; the
 * first word names the command. Commands come from script files registered through
 * addCommandsFromDir into a Vector sorted by name, and each is run by a JACLCommandContext with
 * the remaining words plus --noexit. Unregistered names are handled as exit, help, or else started
 * as an operating-system process. Commands must be added before run, which looks names up in the
 * shared list.
 */
package com.jalnotor.tta.admin.shell;

import com.jalnotor.cid.common.ApplicationError;
import com.jalnotor.tta.admin.common.AdminErrorHandler;
import com.jalnotor.tta.admin.common.AdminMiscLogPolicy;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public class AdminShell implements Runnable {
    private static final String IOERROR = "AdminShell.IO";
    private static final String SHELLERROR = "AdminShell.Shell";
    private static final String COMMANDERROR = "AdminShell.Command";

    protected static final String OTHERERROR = "AdminShell.Other";

    /**
     * A double quote groups words, # or ; starts a comment outside quotes, and a backslash escapes
     * the next character or, at the end of a line, continues it.
     */
    private static final String quoteChar = "\"";
    private static final String commentChars = "#;";
    private static final String overlapChar = "\\";

    private InputStream is;
    private OutputStream os;
    private boolean bVerboseOutput;
    private String prompt="";
    private CommandContext cmdCtx;

    /**
     * One registered command; cmdDesc stays null when no description was found, and such commands
     * are left out of help.
     */
    public static class Command {
        String cmdName;
        String cmdFileName; // also name of object
        String cmdDesc;
    }

    /**
     * Entries ordered by cmdName and unique by name; only addCommand changes it and keeps both.
     */
    private Vector commands;

    /*****************************************************************\
    |* Constructor
    \*****************************************************************/

    public AdminShell( InputStream is, OutputStream os,
        boolean bVerboseOutput, String[] envArgs )
    {
        this.commands = new Vector();
        this.is = is;
        // A null stream is replaced by NullOutputStream, so output is discarded instead of
        // failing.
        this.os = os != null ? os : new NullOutputStream();
        this.bVerboseOutput = bVerboseOutput;

        // Command files are interpreted by JACL.
        cmdCtx = new JACLCommandContext( envArgs );
    }

    /*****************************************************************\
    |* Public methods
    \*****************************************************************/

    public void addCommandsFromDir( String dirName, String msgDir,
        String nameStart, String nameEnd )
    {
        // Registers each file in dirName named nameStart + name + nameEnd as command name, reading
        // its description from the file nameStart + name in msgDir.
        File dir;
        if ( ( dir = new File( dirName ) ) == null ) {
            return;
        }

        FileFilter filter;
        if ( ( filter = new FileFilter( nameStart, nameEnd ) ) == null ) {
            return;
        }

        String names[];
        // list returns null when dirName does not denote a directory or an I/O error occurs;
        // nothing is added then.
        if ( ( names = dir.list( filter ) ) == null ) {
            return;
        }

        for ( int i = 0; i < names.length; i++ ) {
            File cmd = new File( dirName, names[i] );
            Command c = new Command();

            // For object_list.tsh with nameStart object_ and nameEnd .tsh, the name is list.
            c.cmdName =
                names[i].substring( nameStart.length(),
                    names[i].length() - nameEnd.length() );
            c.cmdDesc = null;
            c.cmdFileName = cmd.getPath();

            BufferedReader br = null;
            File msgFile = new File ( msgDir, nameStart + c.cmdName );
            try {
                if (msgFile != null) {
                    // A description file that cannot be opened only leaves the description null;
                    // the command is still added.
                    br = new BufferedReader( new InputStreamReader( new FileInputStream (msgFile)));
                }
            }
            catch ( Exception e ) {
                br = null;
            }

            if ( br != null ) {
                String descName = msgFile.getName() + "_desc";
                String line, desc = null;

                // Stops at the first line starting with the key, e.g. object_list_desc for command
                // list; later matching lines are ignored.
                while ( desc == null ) {
                    try {
                        line = br.readLine();
                    }
                    catch ( IOException ioe ) {
                        line = null;
                    }
                    if ( line == null ) {
                        break;
                    }
                    if ( line.startsWith( descName ) ) {
                        desc = line.substring( descName.length() ).trim();

                        // String should be in the form <descName> "<value>"
                        if ( desc.startsWith( "=" ) ) {
                            desc = desc.substring( 1 );
                        }
                        // Splitting on double quotes keeps the quoted text: the line
                        // object_list_desc="List objects" yields List objects.
                        StringTokenizer st = new StringTokenizer(desc, quoteChar, false);

                        if ( st.hasMoreElements() ) {
                            desc = (String)st.nextElement();
                        }
                    }
                }

                if ( desc != null ) {
                    c.cmdDesc = desc;
                }
                try {
                    br.close();
                } catch( Exception e ) {}
            }

            // Added even without a description; addCommand drops it if the name is already
            // registered.
            addCommand( c );
        }
    }

    /**
     * Linear search stops at the first entry whose name is not smaller. Adding b to [a, c] stops
     * at c and inserts at index 1; a name above all appends; an equal name sets i to -1, keeping
     * the earlier command.
     */
    public void addCommand( Command cmd ) {
        int i;
        for ( i = 0; i < commands.size(); i++ ) {
            Command c = (Command)commands.elementAt( i );
            int ret = cmd.cmdName.compareTo( c.cmdName );
            if ( ret > 0 ) {
                continue;
            }

            // a command with the same name is not added again
            if ( ret == 0 ) i = -1;
            break;
        }
        if ( i == -1 ) return;

        commands.insertElementAt( cmd, i );
    }

    /**
     * Exact, case-sensitive linear search; a null result makes run try the built-ins or an
     * external program.
     */
    public Command getCommand( String cmdName ) {
        for ( Enumeration e = commands.elements();
              e.hasMoreElements(); )
        {
            Command c = (Command)e.nextElement();
            if ( c.cmdName.equals( cmdName ) ) {
                return c;
            }
        }

        return null;
    }

    public boolean getVerboseOutput() {
        return bVerboseOutput;
    }

    public void setVerboseOutput( boolean bVerboseOutput ) {
        this.bVerboseOutput = bVerboseOutput;
    }

    public InputStream getInputStream() {
        return is;
    }

    public OutputStream getOutputStream() {
        return os;
    }

    /**
     * Returns the value from the first argument of the form name=value, or the argument after one
     * starting with --name; [--SCRIPTDIR, /opt/s] gives /opt/s. Without a match the loop runs past
     * the end and the caught exception leaves null, as when --name is last.
     */
    public static String getArg( String[] args, String argName ) {

        String ret = null;
        int i = 0;
        String prefix = "--";
        String realPrefix = null;

        try {
            do {
                // Allow a name of either format:
                //   name=value
                //   --name value

                realPrefix = argName + "=";
                if ( args[i].startsWith( realPrefix ) ) {
                    ret = args[i].substring ( realPrefix.length() );

                } else if ( args[i].startsWith( prefix + argName ) ) {
                    ret = args[i+1];
                }
                i++;
            } while ( ret == null );

        } catch ( ArrayIndexOutOfBoundsException e ) {
            //not an error
        }

        return ret;
    }

    /**
     * ShellException is rethrown so run can decide whether to exit; everything else is logged and
     * dispatched under OTHERERROR here.
     */
    private void execCommand( Command cmd, String args[] )
        throws ShellException
    {
        if ( cmdCtx != null ) {
            try {
                cmdCtx.runCmd( cmd.cmdFileName, args );
            } catch ( Exception | ApplicationError e ) {
                if ( e instanceof ShellException ) {
                    throw (ShellException)e;
                }
                // An ApplicationError (e.g. no server configuration after a refused login) ends
                // the command, not the shell.
                AdminMiscLogPolicy.POLICY.adminShellException (e);

                AdminErrorHandler.instance().dispatchError
                    ( new Object[] { e }, OTHERERROR );
            }
        }
    }

    /**
     * Prints descriptions in name order because commands is kept sorted; undescribed commands and
     * the built-ins exit and help are not listed.
     */
    private void doHelp( PrintWriter pw ) {
        for ( Enumeration e = commands.elements();
              e.hasMoreElements(); )
        {
            Command c = (Command)e.nextElement();
            if ( c.cmdDesc != null ) {
                pw.println( c.cmdDesc );
            }
        }
    }

    /**************************************************************\
    |* Public methods
    \**************************************************************/

    public void run() {
        // args, argsnum and cmdName outlive a single line so that continued lines add to the same
        // command.
        PrintWriter pw = new PrintWriter( os );
        BufferedReader br = new BufferedReader( new InputStreamReader( is ) );

        boolean done = false;
        Vector args = new Vector();
        // Counts every word of the pending command including its name, so it is always args.size()
        // + 1 once a name is set.
        int argsnum = 0;
        String cmdName = null;
        boolean bMoreLines = false;

        lines:
        while ( !done ) {

            if ( !bMoreLines ) {
                pw.print(prompt + ">");
                pw.flush();
            }

            String line = null;
            try {
                line = br.readLine();
            } catch ( IOException e ) {
                AdminMiscLogPolicy.POLICY.adminShellException (e);

                AdminErrorHandler.instance().dispatchError
                    ( new Object[] { e }, IOERROR );

                // A read error ends the shell after reporting; end of input ends it through the
                // null line instead.
                return;
            }

            if ( line != null ) {
                boolean foundQuoteChar = false;
                boolean bInsideQuotes = false;

                // Strip out any comments.
                if ( line.length() > 0 ) {
                    char chars[] = line.toCharArray();
                    for ( int i = 0; i < chars.length; i++ ) {
                        // Quote state lets # and ; survive inside quotes: list "a;b" ; note
                        // becomes list "a;b" before trimming.
                        if ( quoteChar.charAt(0) == chars[i] ) {
                            bInsideQuotes = !bInsideQuotes;
                        }

                        // Outside quotes, a comment char ends the line.
                        if ( !bInsideQuotes &&
                             commentChars.indexOf( chars[i] ) != -1 )
                        {
                            line = line.substring( 0, i );
                            break;
                        }

                    }
                }

                line = line.trim();

                // Comments are removed first, so cmd a \ # more still continues onto the next
                // line.
                if ( line.endsWith( overlapChar ) ) {
                    bMoreLines = true;
                    line = line.substring( 0, line.length() - 1 ).trim();
                } else {
                    bMoreLines = false;
                }

                StringTokenizer st = new StringTokenizer( line ); //whitespace delimiter
                int lastIndex = 0;
                for ( foundQuoteChar = false;
                    !foundQuoteChar && st.hasMoreTokens(); )
                {
                    String tok = st.nextToken();

                    // If a token starts with a quote, read until the closing
                    // quote.  In this case, delimiters will be part of the
                    // string.
                    if ( tok.startsWith( quoteChar ) ||
                         ( tok.startsWith( overlapChar ) && line.indexOf( quoteChar ) >= 0 ) )
                    {
                        boolean isOverlap = false;

                        int startIndex = line.indexOf( tok, lastIndex );

                        // a token starting with a backslash keeps the
                        // backslash and skips the escaped character
                        if (line.charAt(startIndex) == '\\') {
                            isOverlap = true;
                            lastIndex = startIndex + 2;
                        } else {
                            // skip the opening quote
                            startIndex++;
                            lastIndex = startIndex;
                        }

                        // Searches for the closing quote; for a word starting with a backslash the
                        // do-while body runs only once.
                        int quoteIndex;
                        do {
                            quoteIndex = line.indexOf( quoteChar, lastIndex );
                            int oldIdx = lastIndex;
                            lastIndex = quoteIndex + 1;

                            // check to see if this quote has been escaped:
                            // total up number of \ represented by n.
                            // if n is even, the quote closes the token.  If odd,
                            // it is escaped and reading goes on.
                            if ( quoteIndex <= 0 || line.charAt( quoteIndex-1 ) != '\\' ) {
                                break;
                            }
                            // With two backslashes before the quote n is 2 and the word closes;
                            // with one, n is 1 and the search resumes after that quote. The run is
                            // counted only back to oldIdx.
                            int n = 1;
                            for ( int idx = quoteIndex-2;
                                  idx >= oldIdx && line.charAt(idx) == '\\'; idx-- ) {
                                n++;
                            }

                            if ( n % 2 == 0 ) {
                                break;
                            }
                            quoteIndex++;
                        } while( !isOverlap );

                        // indexOf returned -1, so there is no closing quote: the pending command
                        // is discarded and the next line starts a new one.
                        if ( quoteIndex < 1 ) {
                            pw.println( "error: no matching quotes" );
                            args = new Vector();
                            argsnum = 0;
                            cmdName = null;
                            continue lines;
                        }

                        // Continue tokenizing after the closing quote
                        if ( quoteIndex < line.length()-1 ) {
                            st = new StringTokenizer( line.substring( quoteIndex+1, line.length() ) );

                        }

                        // Happens if token at end of line.
                        else {
                            foundQuoteChar = true;
                        }

                        // Tracing echo "a b" c: the opening quote at 5 gives startIndex 6, the
                        // closing quote is at 9, the word is a b, and the tokenizer restarts on
                        // the text after index 9.
                        tok = line.substring( startIndex, quoteIndex );
                    }

                    //skip a lone \ and remove the \ before escaped characters
                    if ( tok.equals( overlapChar ) ) {
                        continue;
                    }

                    StringBuilder toksb = new StringBuilder();
                    // Each backslash is dropped and the next character kept literally, so a\\b
                    // becomes a\b and a trailing lone backslash vanishes.
                    for ( int i = 0; i < tok.length(); i++ ) {
                        if ( tok.charAt(i) != overlapChar.charAt(0) ) {
                            toksb.append( tok.charAt(i) );
                        } else if ( ++i < tok.length() ) {
                            toksb.append( tok.charAt(i) );
                        }
                    }

                    tok = toksb.toString();

                    // Process tokens
                    //assign cmdName if it hasn't been yet
                    if ( ++argsnum == 1 && cmdName == null ) {
                        // Only the first word of a command, even across continued lines, becomes
                        // cmdName; the rest go to args.
                        cmdName = tok;
                        continue;
                    }

                    args.addElement( tok );
                }

                if ( argsnum <= 0 ) {
                    continue;
                }

                // Handle continued lines
                if ( bMoreLines ) {
                    continue;
                }

                //see if we should execute command
                Command cmd = getCommand( cmdName );
                // Built-in names are checked only after registered commands, so a script named
                // exit or help takes precedence.
                if ( cmd == null ) {
                    if ( cmdName.equalsIgnoreCase( "exit" ) ) {
                        done = true;

                    } else if ( cmdName.equalsIgnoreCase ( "help" ) ||
                                cmdName.indexOf ('?') >= 0 ) {
                        doHelp( pw );
                    } else
                        try {
                            // The program comes from the current physical line split on
                            // whitespace, without the quote and escape handling above; its merged
                            // error and standard output is copied to the shell output until the
                            // stream ends.
                            StringTokenizer cmdTok = new StringTokenizer( line );
                            String cmdArray[] = new String[cmdTok.countTokens()];
                            for ( int i = 0; i < cmdArray.length; i++ ) {
                                cmdArray[i] = cmdTok.nextToken();
                            }
                            Process proc = new ProcessBuilder( cmdArray ).redirectErrorStream( true ).start();
                            try ( InputStream in = proc.getInputStream();
                                  OutputStream out = proc.getOutputStream() ) {
                                byte[] b = new byte[300];
                                int n;
                                while ( ( n = in.read(b) ) > 0 ) {
                                    pw.print( new String(b, 0, n) );
                                }
                                pw.flush();
                            }
                        }
                        catch ( IOException ioe ) {
                            // An IOException, e.g. when no such program can be started, is
                            // reported as an unrecognized command.
                            pw.println( "error: unrecognized command: "
                                + cmdName );
                        }
                    // Clear the arrays for the next command.
                    args = new Vector();
                    argsnum = 0;
                    cmdName = null;

                    continue;
                }

                String runName = cmdName;
                try {
                    // Holds the args plus a trailing --noexit: for foo a b, argsnum is 3 and
                    // cmdargs is [a, b, --noexit].
                    String cmdargs[] = new String[argsnum];
                    for ( int i = 0; i < argsnum - 1; i++ ) {
                        cmdargs[i] = (String )args.elementAt(i);
                    }
                    cmdargs[argsnum-1] = "--noexit";

                    // Clear the arrays for the next command.
                    args = new Vector();
                    argsnum = 0;
                    cmdName = null;

                    // State was cleared first, so a failure here leaves no words behind for the
                    // next command.
                    execCommand( cmd, cmdargs );
                    if ( bVerboseOutput ) {
                        pw.println( runName + ": sucessful" );
                    }

                } catch ( ShellException e ) {
                    e.getMessage ();
                    AdminMiscLogPolicy.POLICY.adminShellException (e);

                    // error dialog before exit
                    AdminErrorHandler.instance().dispatchError
                        ( new Object[] { e, runName, e.getMessage () }, SHELLERROR );
                    done = e.shouldExit();

                } catch ( Exception e ) {
                    printException( runName, pw, e );
                }
            } else {
                done = true;
            }
        }
    }

    /**************************************************************\
    |* Other methods
    \**************************************************************/

    private void printException( String cmdName, PrintWriter pw,
        Exception e ) {

        printException( cmdName, pw, e, 1 );
    }

    /**
     * Logs and dispatches the error and, in verbose mode, prints its stack trace. If reporting
     * throws, the new exception is reported one level deeper; at depth 5 a last report is made
     * outside any try, ending the recursion.
     */
    private void printException( String cmdName, PrintWriter pw, Exception e,
        int rec ) {
        try {

            AdminMiscLogPolicy.POLICY.adminShellException( e );

            AdminErrorHandler.instance().dispatchError
                ( new Object[] { e, cmdName }, COMMANDERROR );

            if ( bVerboseOutput ) {
                e.printStackTrace( pw );
            }

        } catch ( Exception ee ) {
            if ( rec >= 5 ) {

                AdminMiscLogPolicy.POLICY.adminShellException( ee );

                AdminErrorHandler.instance().dispatchError
                    ( new Object[] { e, cmdName }, COMMANDERROR );
            } else {
                printException( cmdName, pw, ee, rec + 1 );
            }
        }
    }

}
