/*
 * Runs a PowerShell listener script after a password reset by building an argument list from the
 * configured base command plus resource and account details, then launching it as a child process.
 * executeListener assembles the arguments and a masked copy for logging, and runPSCommand starts
 * the process, drains stdout on a thread and treats any stderr text as failure. execPSCommand
 * sends an arbitrary command through the same runPSCommand path.
 */
package com.adventnet.passtrix.listener;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;

public class PowerShellListener implements PMPListenerInterface{
    
    @Override
    public String executeListener(Properties resourceProps, Properties accountProps, String listenerFilePath, String oldPassword) throws Exception {
        
        String command = resourceProps.getProperty("powershellCommand");
        String message = "SUCCESS";
        String resourceName = resourceProps.getProperty("RESOURCENAME");
        String dnsName = resourceProps.getProperty("IPADDRESS");
        String accountName = accountProps.getProperty("LOGINNAME");
        String password = accountProps.getProperty("PASSWORD");
        
        // This masked copy is only for the log: both password arguments appear as asterisks, and
        // the real values go only into cmdList.
        String commandWOPass = command + "\""+listenerFilePath+"\" \""+resourceName+"\" \""+dnsName+"\" \""+accountName+"\" \"******\" \"******\"";
        
        // The base command is split on single spaces, so a path containing spaces becomes several
        // arguments, while each value added below stays one element even if it has spaces;
        // String.valueOf turns a missing property into the text "null".
        List<String> cmdList = new ArrayList<String>(Arrays.asList(command.split(" ")));
        cmdList.add(String.valueOf(listenerFilePath));
        cmdList.add(String.valueOf(resourceName));
        cmdList.add(String.valueOf(dnsName));
        cmdList.add(String.valueOf(accountName));
        cmdList.add(String.valueOf(oldPassword));
        cmdList.add(String.valueOf(password));
        
        LOG.log(Level.FINE, "Going to execute the powershell command : {0}", commandWOPass);
        
        runPSCommand(cmdList);
        // Returns SUCCESS whenever runPSCommand returns; a failed script shows up only as the
        // exception that runPSCommand throws.
        return message;
    }
    
    
    public static String execPSCommand(String command) throws Exception {
        return runPSCommand(Arrays.asList(command.split(" ")));
    }

    private static String runPSCommand(List<String> cmdArray) throws Exception {
        StringBuffer sbInput = new StringBuffer();
        StringBuffer sbError = new StringBuffer();

        InputStream inputstream = null;
        InputStreamReader inputstreamreader = null;
        BufferedReader bufferedreader = null;

        ProcessBuilder processBuilder = new ProcessBuilder(cmdArray);
        String line;

        Process proc = processBuilder.start();

        // Stdin is closed at once so a script that reads input sees end of stream instead of
        // waiting.
        proc.getOutputStream().close();

        inputstream = proc.getInputStream();
        inputstreamreader = new InputStreamReader(inputstream);
        bufferedreader = new BufferedReader(inputstreamreader);

        // Stdout is drained on its own thread while stderr is read below, so a script that fills
        // either pipe cannot block.
        final BufferedReader outputReader = bufferedreader;
        new Thread() {
            public void run() {
                try {
                    String outputLine;
                    while ((outputLine = outputReader.readLine()) != null) {
                        sbInput.append(outputLine + "\n");
                    }
                } catch (Exception ex) { }
            }
        }.start();

        inputstream = proc.getErrorStream();
        inputstreamreader = new InputStreamReader(inputstream);
        bufferedreader = new BufferedReader(inputstreamreader);
        while ((line = bufferedreader.readLine()) != null) {
            // Stderr lines containing logMessagewriter are ignored; any other stderr line, even a
            // warning, makes the run count as failed.
            if(!line.contains("logMessagewriter")) {
                sbError.append(line + "\n");
            }
        }
        
        if(sbError.length() > 0) {
            throw new Exception("The command failed to execute!\n\nResult returned:\n"+sbError.toString());
        } else {
            return "The command executed successfully!";
        }
    }

}
