package com.sun.sgd.directoryservices.core.auth.password;

import com.sun.directoryservices.auth.Credential;
import com.sun.directoryservices.auth.PasswordUpdateException;
import com.sun.directoryservices.control.ControlConfigException;
import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.ConnectionException;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.sgd.directoryservices.core.auth.managers.UserManager;
import com.sun.sgd.directoryservices.core.service.Codes;
import com.sun.sgd.directoryservices.util.Logger;
import com.sun.sgd.directoryservices.util.ResourceManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.naming.NamingEnumeration;

/**
 * <p>
 * This class updates a password by executing the kpasswd utility.  The behavior
 * of kpasswd can be changed by setting {@link DirectoryControls} as follows.
 * <ul>
 * <li><b>KPASSWD_CMD</b> String : absolute or relative path to kpasswd command</li>
 *
 * <li><b>KPASSWD_ENV</b> String[] : strings representing the KEY=VALUE for the environment</li>
 *
 * <li><b>KPASSWD_EXITCODE_FOR_ERRS</b> Boolean : If set kpasswd exit code will determine
 * the ServiceErrorException.  By default the kpasswd output is used.</li>
 *
 * <li><b>KPASSWD_ERR_RE_MAP.{$DSCODE}</b> String : a regular expression for more detailed
 * mapping of DirectoryServiceExceptions to the remote service.  pattern belongs to the named
 * code.</li>
 *
 * <li><b>KPASSWD_PROMPT_OLDPW</b> String : prompt displayed by kpasswd to prompt for the old
 * password
 * 
 * <li><b>KPASSWD_PROMPT_NEWPW</b> String : prompt displayed by kpasswd to prompt for the new password
 *
 * <li><b>KPASSWD_PROMPT_NEWPWAGAIN</b> String : prompt displayed by kpasswd to prompt to confirm the
 * new password
 *
 * <li><b>KPASSWD_ERROR_PATTERN</b> String : A pattern that indicates that an error has occurred
 * in a response returned by kpasswd.</li>
 *
 * <li><b>KPASSWD_ERR_RE_{$REGEX_NAME}</b>  String : a regular expression used to match kpasswd responses.
 *   Multiple {$REGEX_NAME}_RE patterns can match and each is associated with a directory service exception.</li>
 * </ul>
 *
 */
public class KPasswdUpdater extends PasswordUpdater {

    /** Path to kpasswd command */
    public static final String KPASSWD_CMD                = "auth.password.KPASSWD_CMD";

    /** Environment to supply to kpasswd */
    public static final String KPASSWD_ENV                = "auth.password.KPASSWD_ENV";

    /** Set the kpasswd exit code to cause errors */
    public static final String EXITCODE_FOR_ERRS          = "auth.password.KPASSWD_EXITCODE_FOR_ERRS";

    /** Specify more detailed map of directory service errors to kpasswd errors : {$DSCODE}={$REGEX} */
    public static final String ERROR_RE_CONTROL_MAP       = "auth.password.KPASSWD_ERR_RE_MAP";

    /** Prompt for the old password presented by kpasswd */
    public static final String PROMPT_OLDPW               = "auth.password.KPASSWD_PROMPT_OLDPW";

    /** Prompt for the new password presented by kpasswd */
    public static final String PROMPT_NEWPW               = "auth.password.KPASSWD_PROMPT_NEWPW";

    /** Prompt for the new password confirmation presented by kpasswd */
    public static final String PROMPT_NEWPWAGAIN          = "auth.password.KPASSWD_PROMPT_NEWPWAGAIN";

    /** Pattern indicating an error in the output of kpasswd */
    public static final String ERROR_PATTERN              = "auth.password.KPASSWD_ERROR_PATTERN";

    /** regular expression prefix for kpasswd errors */
    public static final String ERR_RE_PREFIX              = "auth.password.KPASSWD_ERR_RE";

    /** Kpasswd exit codes mapped to DirectoryResponse codes, indexed by exit code */
    static final int[] RESPONSE_CODES                 = new int[] {
        0,
        322,
        323,
        324,
        325,
        326,
        327
    };


    
    /** Newline as a character */
    private final static char NEWLINE_CHAR = '\n';

    /** Generic prompt RE */
    private final static String GENERIC_PROMPT_RE    = "^(?!kpasswd).*: ";
    
    /** Buffer of lines from kpasswd stdout/stderr */
    private Deque<String> linesBuffer            = new ArrayDeque<String>();
    
    /**
     * <p>
     * Initialize the updater without a parent.
     * </p>
     *
     */
    public KPasswdUpdater() {

        init();
    }
    
    /**
     * <p>
     * Build the updater with a parent UserManager.
     * </p>
     *
     * @param userManager  Parent UserManager
     */
    public KPasswdUpdater(UserManager userManager)
                        throws DirectoryServiceException {

        super(userManager);
        init();
    }

    /**
     * Load the controls for this password updater from the "kpasswd" resources.
     */
    private void init() {

        ResourceManager rm = ResourceManager.getManager(this, "kpasswd");
        try {
            controls.addAll(rm.loadAll("").getAll());
        } catch (DirectoryServiceException dse){
            Logger.FINE.log(this, "Failed to load config for kpasswdupdater : {0}", dse);
        }
    }

    /**
     * <p>
     * Get the start command from the DirectoryControls.
     * </p>
     *
     * @param controls  DirectoryControls for this request
     *
     * @return String the path to kpasswd command
     */
    protected String getStartCommand(DirectoryControls controls)
                    throws DirectoryServiceException {

        return (controls.contains(KPASSWD_CMD) ? controls.getStringValue(KPASSWD_CMD, 0) : "kpasswd");
    }

    /**
     * <p>
     * Get the environment to supply to kpasswd from the DirectoryControls.
     * </p>
     *
     * @param controls  DirectoryControls for this request
     *
     * @return String[] the environment strings
     */
    protected String[] getProcessEnv(DirectoryControls controls)
                    throws DirectoryServiceException {

        return (controls.contains(KPASSWD_ENV) ? controls.getStringValues(KPASSWD_ENV) : null);
    }

    /**
     * Get the prompt kpasswd uses for the given password prompt.
     *
     * @param again     {@code true} when getting the prompt for the confirmation of the new password
     * @param controls  control overrides
     *
     * @return String the prompt expected from kpasswd for the new password or its confirmation.
     */
    protected String getNewPassPrompt(boolean again, DirectoryControls controls)
                    throws DirectoryServiceException {

        if (!again) {
            return (controls.contains(PROMPT_NEWPW) ? controls.getStringValue(PROMPT_NEWPW, 0) : GENERIC_PROMPT_RE);
        }
        return (controls.contains(PROMPT_NEWPWAGAIN) ? controls.getStringValue(PROMPT_NEWPWAGAIN, 0) : GENERIC_PROMPT_RE);
    }

    /**
     * <p>
     * Get the prompt that kpasswd uses to prompt for the old password.
     * </p>
     *
     * @param controls  control overrides
     *
     * @return String the prompt expected from kpasswd for the old password.
     */
    protected String getOldPassPrompt(DirectoryControls controls)
                    throws DirectoryServiceException {

        return (controls.contains(PROMPT_OLDPW) ? controls.getStringValue(PROMPT_OLDPW, 0) : GENERIC_PROMPT_RE);
    }

    /**
     * Get the time to wait for a prompt or response from kpasswd
     *
     * @param controls  control overrides
     *
     * @return long the time in milliseconds to wait for the prompt or response.
     */
    protected long getOperationTimeout(DirectoryControls controls)
                    throws DirectoryServiceException {

        Number timeout = controls.getNumberValue("service.OPERATION_TIMEOUT", 0);
        if (timeout == null) {
           // With no "service.OPERATION_TIMEOUT" the wait is 10 seconds. A configured value is in
           // seconds, for example 30 gives 30000 ms.
           return 10000L;
        }
        return timeout.longValue() * 1000L;

    }

    /**
     * <p>
     * Watch stdout/stderr of the process for the given String to end the
     * operation.  If the process exits (error) or times out an exception is thrown.
     * Any data unmatched by the String is left in the buffered reader.  This
     * method reads one character at a time from kpasswd.
     * </p>
     *
     * @param string     Regular expression to match against output from kpasswd
     * @param reader     Reader on the buffered input stream from the process
     * @param kpasswdProcess For connection management
     * @param controls   Control values for the operation
     *
     * @throws DirectoryServiceException Process timed out or disconnected.
     * @throws IOException  I/O error reading kpasswd output.
     */
    private void waitForString(String string, BufferedReader reader, Process kpasswdProcess,
            DirectoryControls controls)
            throws DirectoryServiceException, IOException {

        // The deadline is fixed once per call, so each prompt gets the whole operation timeout,
        // however many characters were read before it.
        long waitUntil = System.currentTimeMillis() + getOperationTimeout(controls);
        StringBuilder buffer = new StringBuilder(1024);
        boolean found = false;
        boolean end = false;
        while (!found && !end) {
            // Use the ready state of reader for consistent wait
            while (!reader.ready()) {
                try {
                    // The exit status is checked before the deadline, so a process that has exited
                    // fails at once with the response for exit code 1, whatever its real exit code
                    // was.
                    if (!connected(kpasswdProcess)) {
                        Logger.FINE.log(this, "Failed to get \"{0}\" from kpasswd", string);
                        readBuffer(reader, kpasswdProcess, controls);
                        // getResponse maps code 1 through the error patterns or RESPONSE_CODES,
                        // and a PasswordUpdateException is rethrown by kpasswd with the credential
                        // attached.
                        DirectoryResponse response = getResponse(1);
                        throw new PasswordUpdateException(response, null, null, response.getMessage());
                    } else if (System.currentTimeMillis() >= waitUntil) {
                        Logger.FINE.log(this, "Failed to get \"{0}\" from kpasswd, timeout", string);
                        String error = readBuffer(reader, kpasswdProcess, controls);
                        DirectoryResponse res = new DirectoryResponse(Codes.KPASSWD_FAILED_TIMEOUT, controls);
                        res.addResultData("response.DESCRIPTION", string);
                        // The text left in the reader is preferred as the message. The literal
                        // prompt pattern is used only when kpasswd printed nothing after the mark.
                        if (error.length() > 0) {
                            throw new ConnectionException(error, res);
                        }
                        throw new ConnectionException("Failed to get '" + string + "' from kpasswd", res);
                    }
                    // Sleep without locking resources
                    Thread.sleep(1000);
                } catch (InterruptedException ie) {
                    Logger.FINEST.log(this, "Interruped while waiting for {0} from kpasswd", ie.toString());
                }
            }
            // Read a character from the process
            int character = reader.read();
            // End of stream while waiting for a prompt is reported as 303, separately from a
            // timeout (302).
            if (character == -1) {
                DirectoryResponse res = new DirectoryResponse(Codes.KPASSWD_IO_ERROR, controls);
                throw new ConnectionException("End of input from kpasswd", res);
            }
            char c = (char)character;
            if (c == NEWLINE_CHAR) {
                // End of line in the input from kpasswd
                Logger.FINEST.log(this, "kpasswd said:  {0}", buffer.toString());
                // Completed lines are kept so getResponse can take the last non-blank line as the
                // error message.
                linesBuffer.addLast(buffer.toString());
                buffer = new StringBuilder();
            } else {
                buffer.append(c);
                // The whole current line is matched on every character, so a prompt pattern must
                // match the full partial line, not just its end. The default "^(?!kpasswd).*: "
                // matches any line ending in colon-space that does not start with "kpasswd".
                if (buffer.toString().matches(string)) {
                    Logger.FINEST.log(this, "Matched {0} to {1} from output, marking buffer", new Object[] { string, buffer });
                    // The mark lets readBuffer reset to just after the matched prompt. Output
                    // beyond 999 characters invalidates the mark, and the reset then fails and is
                    // only logged.
                    reader.mark(999);
                    found = true;
                }
            }
        }
    }

    /**
     * Read to the end of the output buffer from kpasswd without blocking, but
     * with a timeout.  May leave {@link BufferedReader} in bad state.
     *
     * @param reader   Reader for the process
     * @param kpasswdProcess For connection management
     * @param controls The control values for this operation
     *
     * @return String Accumulated String input from the reader
     */
    private String readBuffer(BufferedReader reader, Process kpasswdProcess, DirectoryControls controls)
                            throws DirectoryServiceException, IOException {

        long waitUntil = System.currentTimeMillis() + getOperationTimeout(controls);
        StringBuilder buffer = new StringBuilder();
        try {
            // Going back to the mark after the last prompt means the text that follows it is read
            // again, not lost.
            reader.reset();
        } catch (IOException ioe) {
            Logger.FINEST.log(this, "kpasswd stream not marked");
        }
        boolean complete = false;
        while (!complete) {
            // Use the ready state of reader for consistent wait
            while (!reader.ready()) {
                try {
                    if (!connected(kpasswdProcess)) {
                        Logger.FINE.log(this, "Disconnected while waiting for end of kpasswd");
                        return buffer.toString();
                    } else if (System.currentTimeMillis() < waitUntil) {
                        // Sleep without locking resources
                        Thread.sleep(1000);
                    } else {
                        Logger.FINE.log(this, "Timed out while waiting for end of kpasswd");
                        return buffer.toString();
                    }
                } catch (InterruptedException ie) {
                    Logger.FINEST.log(this, "Interruped while waiting for end of kpasswd", ie.toString());
                }
            }
            int character = reader.read();
            if (character != -1) {
                // Read a character from the process
                char c = (char)character;
                if (c == NEWLINE_CHAR) {
                    // End of line in the input from kpasswd
                    linesBuffer.addLast(buffer.toString());
                    // Blank lines are skipped. Reading stops at the first non-blank line, which is
                    // returned. The line is stored in linesBuffer in both cases.
                    if (buffer.length() > 0) {
                        complete = true;
                    } else {
                        buffer = new StringBuilder();
                    }
                } else {
                    buffer.append(c);
                }
            } else {
                // End of stream ends the read with whatever partial line has been collected, and
                // that partial line is not added to linesBuffer.
                complete = true;
            }
        }
        return buffer.toString();
    }

    /**
     * <p>
     * Run the kpasswd utility using the given Credential.
     * </p>
     *
     * @param upn       The principal name for user
     * @param cred      Credential for the user (has old and new password)
     * @param controls  The configuration values for this operation
     *
     * @return DirectoryResponse built from the result of kpasswd
     * @throws DirectoryServiceException
     */
    private DirectoryResponse kpasswd(String upn, Credential cred,
            DirectoryControls controls)
            throws DirectoryServiceException, IOException {

        // The principal is passed as a separate argument, not through a shell.
        ProcessBuilder pb = new ProcessBuilder(getStartCommand(controls), upn);
        // stderr is merged into stdout so error text from kpasswd can be matched with the same
        // reader.
        pb.redirectErrorStream(true);
        Process kpasswdProcess = null;
        BufferedReader reader = null;
        PrintWriter writer = null;
        try {
            kpasswdProcess = pb.start();
        } catch (IOException ioe) {
            DirectoryResponse res = new DirectoryResponse(Codes.KPASSWD_START_FAILED, controls);
            Logger.FINE.log(this, "Failed to start kpasswd process : {0}", ioe.toString());
            throw new ConnectionException("Failed to start kpasswd process", ioe, res);
        }
        try {
            // A process that has already exited before any prompt counts as a start failure (304).
            if (!connected(kpasswdProcess)) {
                throw new ConnectionException("Failed to start kpasswd process", new DirectoryResponse(Codes.KPASSWD_START_FAILED, controls));
            }
            reader = new BufferedReader(new InputStreamReader(kpasswdProcess.getInputStream()));
            writer = new PrintWriter(kpasswdProcess.getOutputStream());
            DirectoryServiceException thrownException = null;
            try {
                waitForString(getOldPassPrompt(controls), reader, kpasswdProcess, controls);
                // The order old, new, new-again must match the order in which kpasswd prompts. A
                // return value of false from sendToProcess is ignored, and the next waitForString
                // then reports the exit.
                sendToProcess(kpasswdProcess, cred.getPassword(), writer);
                waitForString(getNewPassPrompt(false, controls), reader, kpasswdProcess, controls);
                sendToProcess(kpasswdProcess, cred.getNewPassword(), writer);
                waitForString(getNewPassPrompt(true, controls), reader, kpasswdProcess, controls);
                sendToProcess(kpasswdProcess, cred.getNewPassword(), writer);
                // Flush the rest of the output
                String confirm = readBuffer(reader, kpasswdProcess, controls);
                Logger.FINEST.log(this, "kpasswd completed password update {0}", confirm);
            } catch (PasswordUpdateException pue) {
                pue.setAuthCredential(cred);
                throw pue;
            } catch (DirectoryServiceException dse) {
                // Need to read return code even in error
                thrownException = dse;
            }
            // kpasswd is given the operation timeout to exit by itself, then destroyed so exitValue
            // can be read. Without this, exitValue would throw while kpasswd is still running.
            long exitWaitUntil = System.currentTimeMillis() + getOperationTimeout(controls);
            while (connected(kpasswdProcess) && System.currentTimeMillis() < exitWaitUntil) {
                try {
                    // Sleep without locking resources
                    Thread.sleep(1000);
                } catch (InterruptedException ie) {
                    Logger.FINEST.log(this, "Interruped while waiting for kpasswd to exit", ie.toString());
                }
            }
            if (connected(kpasswdProcess)) {
                Logger.FINE.log(this, "kpasswd still connected, destroying process");
                kpasswdProcess.destroy();
            }
            int code = 0;
            try {
                code = kpasswdProcess.exitValue();
            } catch (IllegalThreadStateException itse) {
                // Cant return code from kpasswd
                Logger.INFO.log(this, "A kpasswd process failed to exit : " + kpasswdProcess.toString());
                // If no exit code is available, an earlier failure is rethrown in preference to
                // the generic 305.
                if (thrownException == null) {
                    DirectoryResponse res = new DirectoryResponse(Codes.KPASSWD_NO_RET_CODE, controls);
                    throw new ConnectionException("No return code from kpasswd binary", res);
                } else {
                    throw thrownException;
                }
            }
            DirectoryResponse response = getResponse(code);
            if (thrownException != null) {
                // Attach the exception to the response
                response.addResultData("response.EXCEPTION", thrownException);
            }
            return response;
        } finally {
            if (reader != null) {
                reader.close();
            }
            if (writer != null) {
                writer.close();
            }
            // The process is destroyed on every path, including when an exception is thrown.
            // kpasswdProcess is not null here because a start failure throws earlier.
            kpasswdProcess.destroy();
        }
    }
    
    /**
     * <p>
     * Runs the kpasswd utility binary and throws exceptions when errors are
     * detected in the response.
     * </p>
     *
     * @param credential    The credential for user to update
     * @param controls      The DirectoryControls for request
     */
    @Override
    public DirectoryResponse updatePassword(Credential credential,
            DirectoryControls controls)
            throws DirectoryServiceException {

        DirectoryResponse response = null;
        try {
            String domain = credential.getDomain();
            String username = (domain == null ? credential.getUser() : (credential.getUser() + '@' + domain.toUpperCase()));
            response = kpasswd(username, credential, controls);
            return response;
        } catch (IOException ioe) {
            throw new DirectoryServiceException("I/O error from kpasswd", ioe, new DirectoryResponse(Codes.KPASSWD_IO_ERROR, controls));
        }
    }

    /**
     * <p>
     * Send a {@code char[]} to the {@link Process}.
     * </p>
     *
     * @param process   The stdin of this process will get the data
     * @param data      The password as a {@code char[]}
     * @param writer    The process is wrapped in a {@link PrintWriter}
     *
     * @return {@code false} if the {@code Process} is no longer connected.
     */
    private boolean sendToProcess (Process process, char[] data,
            PrintWriter writer) 
                throws DirectoryServiceException {
        
        // Return if the process is disconnected
        if (!connected(process)) {
            return false;
        }
        Logger.FINEST.log(this, "Writing data to process");
        // Print to the process
        writer.println(data);
        writer.flush();
        return true;
    }

    /**
     * Check the connection state of the given process by trying to read the
     * return or exit value.
     *
     * @return boolean indicating state of process connection.
     */
    private boolean connected(Process process) {

        try {
            // exitValue throws IllegalThreadStateException while the process runs, so the
            // exception is used here as the "still running" signal.
            int code = process.exitValue();
            Logger.FINE.log(this, "kpasswd exited with code {0}", code);
            return false;
        } catch (IllegalThreadStateException itse) {
            Logger.FINEST.log(this, "kpasswd binary is connected");
            return true;
        }
    }

    /**
     * <p>
     * Generate a {@link DirectoryResponse} from the exitcode provided by the
     * terminated process.  {@link DirectoryResponse} details which exception will
     * be thrown base on the error.  Conversion from the exit code to a DirectoryResponse
     * may be achieved by merely using the stock code mapping or with a more flexible configuration
     * map associating regular expressions with directory service exceptions.
     * </p>
     *
     * @param code  The code returned by a terminated kpasswd process
     */
    private DirectoryResponse getResponse(int code)
                    throws DirectoryServiceException {
        
        // Exit code 0 means success
        if (code == 0) {
            return new DirectoryResponse(DirectoryResponse.SUCCESS);
        }
        // Blank trailing lines are popped until a non-blank one is found. Lines removed here are
        // consumed from linesBuffer and not restored.
        String message = linesBuffer.isEmpty() ? "" : linesBuffer.removeLast();
        while (message.trim().length() == 0 && !linesBuffer.isEmpty()) {
           message = linesBuffer.removeLast();
        }
        DirectoryResponse res = null;
        if (message.trim().length() == 0) {
            Logger.FINE.log(this, "No output from kpasswd. Returning generic response.");
            res = new DirectoryResponse(Codes.KPASSWD_FAILED_DISCON, controls);
        } else {
            Logger.FINEST.log(this, "Getting response for code:{0} message:\"{1}\",", new Object[] { code, message });
            // By default the message text decides the response. The exit code is used only when
            // EXITCODE_FOR_ERRS is set.
            if (!controls.isSet(EXITCODE_FOR_ERRS)) {
                DirectoryControls errors = controls.getByPrefix(ERR_RE_PREFIX);
                NamingEnumeration<String> ids = errors.getAll().getIDs();
                // Search all error codes to find response
                while (ids.hasMoreElements()) {
                    String id = ids.nextElement();
                    // Each error control holds the pattern as value 0 and the directory response
                    // code as value 1. The first ID whose pattern matches the whole message wins,
                    // in the order the IDs are enumerated.
                    String re = errors.getStringValue(id, 0);
                    if (message.matches(re)) {
                        // Found code!
                        try {
                            int dsCode = errors.getNumberValue(id, 1).intValue();
                            Logger.FINEST.log(this, "Response {0} for {1}={2} matching \"{3}\"", new Object[] { dsCode, id, re, message });
                            res = new DirectoryResponse(dsCode);
                            break;
                        } catch (ControlConfigException cce) {
                            Logger.FINE.log(this, "Unable to get response for {0} \"{1}\" : {0}", new Object[] { code, message, cce });
                        }
                    }
                }
                if (res == null) {
                    res = new DirectoryResponse(Codes.KPASSWD_FAILED_DISCON, controls);
                }
            } else if (code >= RESPONSE_CODES.length) {
                res = new DirectoryResponse(Codes.PWD_UPDATE_FAILED, controls);
            } else {
                res = new DirectoryResponse(RESPONSE_CODES[code]);
            }
        }
        res.addResultData("response.DESCRIPTION", message);
        return res;
    }
}
