/*
 * Static helpers for a PostgreSQL upgrade step. They resolve the literal name localhost to an
 * address, check through the id -g command whether the process runs with id 0, move a data
 * directory, and run an upgrade shell script, judging its result from the exit code and a shared
 * error flag. They also advance a progress display and read data/pg_hba.conf into one Properties
 * per record, keyed by PostgresConfUtil.HBAFields. The pg_hba.conf reader feeds
 * anyRecordsWithMd5orTrust, which scans the parsed records for those two auth methods.
 */
package com.adventnet.persistence;

import com.adventnet.db.adapter.postgres.PostgresConfUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Scanner;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

class PGUpdateUtil{
    
    private static final Logger LOGGER = Logger.getLogger(PGUpdateUtil.class.getName());

    /**
     * Five fields: three word tokens, one run of printable non-space characters, then one token of
     * letters, digits, underscore or hyphen. Every separator is \s*, so a four-field line such as
     * local all all trust still matches by splitting the last word (trus + t), yet the whitespace
     * tokenizer later yields only four tokens.
     */
    private static final String CONF_RECORD_PATTERN = "(\\w+)\\s*(\\w+)\\s*(\\w+)\\s*(\\p{Graph}+)\\s*([a-zA-Z0-9_-]+)";
    private static final String COMMENT_CHAR        = "#";
    
    
    /**
     * Only the exact string localhost is resolved, to whatever address the resolver gives; any
     * other name, and null, is returned unchanged.
     */
    static String getHostAddress(String hostName) throws UnknownHostException
    {
        if (hostName != null && hostName.equals("localhost")) {
            return InetAddress.getByName(hostName).getHostAddress();
        }
        return hostName;
    }
    
    /**
     * Reads the first line that id -g prints for the current process and returns true only when it
     * is 0 after trimming; if no line was printed, the null makes trim throw.
     */
    static boolean isCurrentUserLinuxRootUser() throws IOException, InterruptedException
    {
        String currentUserID = getUserID(null);
        PGUpdateUtil.LOGGER.log(Level.FINE, "currentuser :::: {0}", currentUserID);
        return (currentUserID.trim()).equals("0");
    }
    
    /**
     * Runs id -g, adding userName only when it is non-null, and returns the first stdout line, or
     * null if nothing was printed. The line is read before waitFor, and the process is destroyed
     * once it has exited.
     */
    private static String getUserID(String userName) throws IOException, InterruptedException
    {
        List<String> commandToBeExecuted = new ArrayList<>();
        commandToBeExecuted.add("id");
        commandToBeExecuted.add("-g");
        if (userName != null) {
            commandToBeExecuted.add(userName);
        }
        ProcessBuilder process = new ProcessBuilder(commandToBeExecuted);
        Process start = process.start();
        String id = new BufferedReader(new InputStreamReader(start.getInputStream())).readLine();
        start.waitFor();
        start.destroy();
        return id;    
    }
    
    /**
     * Files.move is called without options, so an existing target raises
     * FileAlreadyExistsException; any IOException is printed and reported as false instead of
     * being thrown.
     */
    static boolean movePgDirectory(String folderPath, String newFolderPath)
    {       
        File oldFile = new File(folderPath);       
        File newFile = new File(newFolderPath);   
        LOGGER.log(Level.INFO, "Move {0} To {1}", new Object[]{oldFile.getAbsolutePath(),newFile.getAbsolutePath()});
        try 
        {
            Files.move(oldFile.toPath(), newFile.toPath());
            return true;
        } 
        catch (IOException e) 
        {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns false when the script exits non-zero or when errFlag is set once its output has been
     * dumped, and true otherwise; any exception is logged and rethrown, and the process is
     * destroyed in finally on every path. On non-Windows the script runs through sh; on Windows
     * the quoted path is run directly. Either way the working directory is the script's own
     * folder.
     */
    static boolean execPgUpgradeScript(File scriptFileToBeExecuted, Properties srcDbParams, List<String> errMsg, List<String> ignoreMsg, AtomicBoolean errFlag) throws Exception
    {
        LOGGER.log(Level.INFO, "Going to execute upgrade script");
        
        Process postgresProcess = null;
        try
        {

            List<String> commandList = new ArrayList<>();
            if(!PostgresPreProcessor.isWindows)
            {
                commandList.add("sh");
                commandList.add(scriptFileToBeExecuted.getAbsolutePath());
            }
            else
            {
                commandList.add(UpdateManagerUtil.encloseQuotes(scriptFileToBeExecuted.getAbsolutePath()));
            }
            Properties envProps = new Properties();
            // A non-empty password wins; otherwise superuserpassword is used, and the chosen value
            // reaches the script only as the PGPASSWORD environment variable.
            String password = (srcDbParams.getProperty("password") != null && !srcDbParams.getProperty("password").isEmpty()) ? srcDbParams.getProperty("password") : srcDbParams.getProperty("superuserpassword");
            envProps.setProperty("PGPASSWORD", password);
            long timeInMillis = System.currentTimeMillis(); 
            postgresProcess = UpdateManagerUtil.executeCommand(commandList, envProps, scriptFileToBeExecuted.getParentFile());
            // Output is handed to UpdateManagerUtil.dump before waitFor, with errMsg, ignoreMsg
            // and errFlag passed through; errFlag is read only after the exit code has been
            // checked.
            UpdateManagerUtil.dump(postgresProcess, LOGGER, errMsg, ignoreMsg, errFlag);
            LOGGER.log(Level.INFO,"waitfor returns :: "+postgresProcess.waitFor());
            if(postgresProcess.exitValue()!=0)
            {
                return false;
            }
            if(errFlag.get())
            {
                return false;
            }
            // Elapsed time is logged only when both checks above pass.
            timeInMillis    = System.currentTimeMillis() - timeInMillis;
            LOGGER.info("Total time taken for pgsql migration :: "+timeInMillis/1000+"sec");
        }
        catch(Exception exp)
        {
            LOGGER.log(Level.SEVERE,"Exception occured while executing pg_upgrade ");
            exp.printStackTrace();
            throw exp;
        }
        finally
        {
            if(postgresProcess != null)
            {
                postgresProcess.destroy();
            }
        }    
        return true;
    }
    
    /**
     * Builds the status text, adding the from/to part only when both suffixes are non-null. The
     * bar moves one step past the current percentage only when changeProgressBarStatus is true,
     * e.g. a current value of 40 gives 41, or stays 40.
     */
    static void showStatus(String msg,boolean changeProgressBarStatus,Properties prop, String currentVersSuffix, String patchVersSuffix)
    {
        String status = "Upgrading PostgreSQL";
        if(currentVersSuffix != null && patchVersSuffix != null){
            status +=" from "+currentVersSuffix+" to "+patchVersSuffix;
        }
        int currentProgressBarStatus    = UpdateManagerUtil.getCurrentCompletedPercentage();
        int newProgressBarStatus        = currentProgressBarStatus+(changeProgressBarStatus == false?0:1);
        UpdateManagerUtil.showProgressMessage(msg,status,newProgressBarStatus,prop);
    }
    
    /**
     * Matching is exact and case-sensitive, so MD5 or Trust would not count; the first match
     * returns true without scanning the remaining records.
     */
    static boolean anyRecordsWithMd5orTrust(File dbHome) throws IOException
    {
        List<Properties> existingConfFileRecords = getExistingConfFileRecords(dbHome);
        for(int i = 0 ; i < existingConfFileRecords.size() ; i++ )
        {
            Properties record = existingConfFileRecords.get(i); 
            if(((String)record.get(PostgresConfUtil.HBAFields.AUTH_MODE)).equals("md5") || ((String)record.get(PostgresConfUtil.HBAFields.AUTH_MODE)).equals("trust"))
            {
               return true;
            }
        }
        return false;
    }
    
    /**
     * Reads dbHome/data/pg_hba.conf line by line and returns one parsed record per non-comment,
     * non-blank line, in file order; the reader is closed in finally even when parsing throws.
     */
    static List<Properties> getExistingConfFileRecords(File dbHome) throws FileNotFoundException, IOException
    {
        List<Properties> existingRecords = new ArrayList<>();
        BufferedReader buff = null ; 
        try
        {
            buff = new BufferedReader(new FileReader(Paths.get(dbHome.getPath(), "data", "pg_hba.conf").toFile()));
            String line = null;
            while( (line = buff.readLine()) != null)
            {
                // Only lines whose first character is # count as comments, so an indented # line
                // goes to the parser; blank and whitespace-only lines are skipped via trim.
                if((line.startsWith(PGUpdateUtil.COMMENT_CHAR) || line.trim().equals("")) == false)
                {
                    Properties record = parseHbaRecord(line);
                    existingRecords.add(record);
                }
            }
            return existingRecords;
        }
        finally
        {
            if(buff != null)
            {
                buff.close();
            }
        }
    }
    
    /**
     * Tokens from the matched part of the line are stored under HBAFields constants in declaration
     * order. If findInLine finds no match it returns null, and constructing the tokenizer then
     * throws.
     */
    private static Properties parseHbaRecord(String line)
    {
        Properties record       = new Properties();
        Scanner s = new Scanner(line);
        String findInLine       = s.findInLine(PGUpdateUtil.CONF_RECORD_PATTERN);
        StringTokenizer token   = new StringTokenizer(findInLine, " \t", false);
        int index       = 0;
        PostgresConfUtil.HBAFields[] values = PostgresConfUtil.HBAFields.values();
        while (token.hasMoreTokens()) 
        {
            String tokStr = token.nextToken();
            record.put(values[index], tokStr);
            index++;
        }
        // A record without an address field has its auth method in the address slot
        if(record.get(PostgresConfUtil.HBAFields.AUTH_MODE) == null){
            record.put(PostgresConfUtil.HBAFields.AUTH_MODE, record.get(PostgresConfUtil.HBAFields.ADDRESS));
            record.put(PostgresConfUtil.HBAFields.ADDRESS, "");
        }
        LOGGER.log(Level.INFO, "conf record ::: {0}", record);
        s.close();
        return record;
    }
    
}
