/*
 * Sends a series of commands over one CLI session and turns their output into a status string.
 * executeCommands merges the caller's prompts with fallback prompts, may skip a command depending
 * on the previous output and the command count, sends each command synchronously, and scans every
 * output line for known error texts. The first error text found decides the returned failure code;
 * with no match it returns SUCCESS, or the last output when the raw result is asked for.
 */
package com.adventnet.passtrix.utils.ssh;

import com.adventnet.cli.CLIMessage;
import com.adventnet.cli.CLISession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

class CLICommandExecutor {
    private static final Logger LOGGER = Logger.getLogger(CLICommandExecutor.class.getName());
    /**
     * Set once by the constructor; every command in executeCommands is sent through its syncSend.
     */
    private CLISession cliSession;
    private String logStr;

    /**
     * Constructor definition
     *
     * @param cliSession CLI session used to send the commands
     */
    CLICommandExecutor(final CLISession cliSession) {
        this.cliSession = cliSession;
    }

    /**
     * This function is used to execute Command in CLI using cliSession.syncSend(msg);
     *
     * @param promptString  prompts expected after each command
     * @param commandString commands to send
     * @param isTelnet      whether a single prompt per command is used
     * @param resourceType  type of the target resource
     * @param isOrgResult   return the raw output of the last command instead of "SUCCESS"
     * @param removeEnter   do not append a carriage return to the commands
     * @return result status or the raw output
     * @throws Exception if a command returns no data
     */
    String executeCommands(String[] promptString, final String[] commandString, final boolean isTelnet,
                           final String resourceType, final boolean isOrgResult, final Boolean removeEnter) throws Exception {
        // Output of the previously sent command; it is null before the first send, which turns off
        // the skip checks for step 0.
        String result = null;
        int cmdArrLength = commandString.length;
        String[] fallbackPrompts = {"#", "word:", "#", ">", "%", "again:"};

        ArrayList<String> promptList = new ArrayList<String>();           //No I18N
        // Caller prompts come first so that in telnet mode promptString[iter] still picks the
        // caller's prompt for command iter; the fallback prompts are reached only by indexes past
        // the caller's prompts or through the list mode.
        Collections.addAll(promptList,promptString);
        Collections.addAll(promptList,fallbackPrompts);
        promptString = promptList.toArray(new String[promptList.size()]);
        LOGGER.log(Level.FINEST, ">>>> INSIDE Main executecommand entry");
        for (int iter = 0; iter < cmdArrLength; iter++) {
            logStr = ">>>> i: " + iter;
            LOGGER.log(Level.FINEST, logStr);
            logStr = ">>>> cmdArrLength: " + cmdArrLength;
            LOGGER.log(Level.FINEST, logStr);
            // Skip steps whose prompt was not shown in the previous output
            if (null != result) {
                // With six or seven commands, step 3 is skipped when the last output contains NEW
                // in any case, or when it contains none of OLD PASSWORD, UNIX PASSWORD or CURRENT;
                // skipping only advances iter, so that command is never sent and step 4 is sent in
                // its place.
                if (3 == iter && (cmdArrLength == 6 || cmdArrLength == 7)) {
                    if (-1 != result.toUpperCase().indexOf("NEW")) {
                        logStr = ">>>> INSIDE Main executecommand entry - 1st NEW if";
                        LOGGER.log(Level.FINEST, logStr);
                        iter++;
                    } else {
                        logStr = ">>>> INSIDE Main executecommand entry - IGNORED 1st NEW if";
                        LOGGER.log(Level.FINEST, logStr);
                        if (-1 != result.toUpperCase().indexOf("OLD PASSWORD")
                                || -1 != result.toUpperCase().indexOf("UNIX PASSWORD")
                                || -1 != result.toUpperCase().indexOf("CURRENT")) {
                        } else {
                            logStr = ">>>> INSIDE Main executecommand entry - 2nd NEW else-if";
                            LOGGER.log(Level.FINEST, logStr);
                            iter++;
                        }
                        logStr = ">>>> INSIDE Main executecommand entry - IGNORED 2nd NEW else-if";
                        LOGGER.log(Level.FINEST, logStr);
                    }
                }

                // These skips apply only when the last output lacks OLD PASSWORD. Example: four
                // commands, resource not IBM AIX, command 0 answers Password:, so iter moves from
                // 1 to 2, command 1 is never sent, and the loop goes on at 3.
                if (-1 == result.toUpperCase().indexOf("OLD PASSWORD")) {
                    if (1 == iter && 4 == cmdArrLength && !"IBM AIX".equals(resourceType)) {
                        logStr = ">>>> INSIDE Main executecommand entry - 2nd if";
                        LOGGER.log(Level.FINEST, logStr);
                        iter++;
                    }
                    // The iter tested here already includes any increment made above.
                    if (4 == iter && 9 == cmdArrLength) {
                        logStr = ">>>> INSIDE Main executecommand entry - 3rd if";
                        LOGGER.log(Level.FINEST, logStr);
                        iter++;
                    }
                    if (3 == iter && 8 == cmdArrLength) {
                        logStr = ">>>> INSIDE Main executecommand entry - 4th if";
                        LOGGER.log(Level.FINEST, logStr);
                        iter++;

                    }
                }
            }
            // iter may have been advanced above, so the command and its telnet prompt come from
            // the index after the skipped step.
            String cmd = commandString[iter];
            logStr = "removeEnter >> " + removeEnter;
            LOGGER.log(Level.FINEST, logStr);
            // removeEnter is unboxed here, so it must not be null.
            final CLIMessage msg = new CLIMessage(cmd + (removeEnter ? "" : "\r"));//No i18N
            msg.setPromptEcho(false);
            // Telnet mode waits for the single prompt at the same index in the merged array;
            // otherwise any prompt in the merged list ends the read.
            if (isTelnet) {
                msg.setCLIPrompt(promptString[iter]);
            } else {
                msg.setCLIPromptList(promptString);
            }
            msg.setCommandEcho(false);
            int timeOut;
            try {
                // Read before every command; a missing property gives 5000 ms, and an unparsable
                // value also falls back to 5000.
                timeOut = Integer.parseInt(System.getProperty("cli.command.timeout_in_ms", "5000").trim());
            } catch (Exception e) {
                timeOut = 5000;
            }
            logStr = "timeOut >> " + timeOut;
            LOGGER.log(Level.FINEST, logStr);
            msg.setRequestTimeout(timeOut);
            CLIMessage returnMsg = cliSession.syncSend(msg);
            // Pauses 200 ms after each reply, before its output is examined and the next command
            // is sent.
            Thread.sleep(200);
            result = returnMsg.getData();
            // A reply without data aborts the whole series with an exception instead of returning
            // a status.
            if (null == result) {
                throw new Exception("Error occurred in reset password reset");     //No i18N
            }
            // Output is split on CR and LF into lines; each line is tested against the checks
            // below in order, and the first hit ends the method.
            final StringTokenizer st = new StringTokenizer(result, "\r\n");    //No i18N

            // Check each output line for known failure messages
            while (st.hasMoreTokens()) {
                String token = st.nextToken();

                if (null != token && -1 != token.indexOf("token manipulation error")) {
                    LOGGER.log(Level.SEVERE,"!!!! inside new failcase message >> 1");
                    return "FAILURE";
                }
                if (null != token && -1 != token.indexOf("does not exist")) {
                    LOGGER.log(Level.SEVERE,"inside failure >> 1");
                    return "FAILURE";
                }
                // Any line containing denied returns LOGINFAILURE here, before the su and sudo
                // checks are reached.
                if (null != token && (-1 != token.indexOf("ogin incorrect") || -1 != token.indexOf("uthentication is denied") || -1 != token.indexOf("denied"))) {
                    LOGGER.log(Level.SEVERE,"login failure");
                    return "LOGINFAILURE";
                }
                if (null != token && (-1 != token.indexOf("incorrect password") || -1 != token.indexOf("annot su to") || -1 != token.indexOf("Sorry"))) {
                    LOGGER.log(Level.SEVERE,"sufailure1");
                    return "SUFAILURE";
                }
                if (null != token && (-1 != token.indexOf("nknown user name"))) {
                    LOGGER.log(Level.SEVERE,"sufailure2");
                    return "CHFAILURE";
                }
                if (null != token && -1 != token.indexOf("nly root can specify a user name")) {
                    LOGGER.log(Level.SEVERE,"sufailure3");
                    return "RFAILURE";
                }
                if (null != token && -1 != token.indexOf("sudoers file")) {
                    LOGGER.log(Level.SEVERE,"inside failure >> 2");
                    return "SUDOFAILURE";
                }
                if (null != token && -1 != token.indexOf("su: Unknown id:")) {
                    LOGGER.log(Level.SEVERE,"inside failure >> 3");
                    return "FAILURE";
                }
                if (null != token && -1 != token.indexOf("not found")) {
                    LOGGER.log(Level.SEVERE,"inside failure >> 4");
                    return "FAILURE";
                }
                // AUTHENTICATION FAILURE counts only when the same line lacks LAST AUTHENTICATION
                // FAILURE; the upper-cased tests ignore case while the others are case-sensitive.
                if (null != token && -1 != token.toUpperCase().indexOf("INVALID LOGIN NAME") || -1 != token.indexOf("is invalid") || -1 != token.indexOf("Option f requires security package") || -1 != token.indexOf("Could not interpret date:") || -1 != token.indexOf("Invalid Time interval specified") || -1 != token.toUpperCase().indexOf("AUTHENTICATION FAILURE") && -1 == token.toUpperCase().indexOf("LAST AUTHENTICATION FAILURE") || -1 != token.toUpperCase().indexOf("AUTHENTICATION TOKEN FAILURE")) {//No i18N
                    LOGGER.log(Level.SEVERE,"inside failure >> 5");
                    return "CHFAILURE";
                }
                if ( null != token && -1 != token.indexOf("su: Sorry")) {
                    LOGGER.log(Level.SEVERE,"inside failure >> 6");
                    return "RPASSFAILURE";
                }
                // These two policy checks lower-case the line, so WEAK PASSWORD or Too Long match
                // as well.
                if (null != token && -1 != token.toLowerCase().indexOf("weak password")) {//No i18N
                    LOGGER.log(Level.SEVERE,"inside failure >> 7");
                    return "WEAKPOLICYFAILURE";
                }
                if (null != token && -1 != token.toLowerCase().indexOf("too long")) {//No i18N
                    LOGGER.log(Level.SEVERE,"inside failure >> 8");
                    return "LONGPOLICYFAILURE";
                }
                LOGGER.log(Level.FINEST,">> Token not returned anywhere so assuming no error");      //No i18n
            }
        }
        // result is the output of the last command actually sent; with an empty command array it
        // is still null and null is returned.
        if (isOrgResult) {
            return result;
        }
        return "SUCCESS";            //No I18N
    }
}
