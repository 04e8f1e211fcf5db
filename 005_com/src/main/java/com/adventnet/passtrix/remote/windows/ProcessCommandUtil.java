/*
 * Launches external commands and collects their output as text, tracks running processes per
 * caller id, parses marker-delimited command output and screens input strings for markup. The
 * execProcess overloads fill in defaults and end in the seven-argument form. That form registers
 * the process under its id, reads stdout or a named output file while draining stderr on a thread,
 * then unregisters the process. getSchTasksListForResource and checkDotNetVersion build on it; the
 * whitelist and blacklist checks stand apart and use Jsoup and a regular expression.
 */
package com.adventnet.passtrix.remote.windows;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.safety.Whitelist;

public class ProcessCommandUtil {
    private static Logger log = Logger.getLogger(ProcessCommandUtil.class.getName());
    /**
     * Maps a caller id to the list of Process objects it has running. Because it is a WeakHashMap,
     * an entry can vanish once nothing else holds its Long key.
     */
    static WeakHashMap processMap = new WeakHashMap();
    /**
     * Start time in milliseconds for each registered process whose command text contains wmic;
     * execProcess removes it again when it finishes.
     */
    static Map cmdStartTimes=Collections.synchronizedMap(new HashMap());
    
    /**
     * Defaults are: return stderr text when present, send no carriage return and use no output
     * file; each shorter overload forwards with one more default.
     */
    public static String execProcess(Long id,String cmd) {
        return execProcess (id,cmd, true);
    }
    
    public static String execProcess (Long id,String cmd, boolean returnErrorOutput){
        return execProcess(id,cmd, returnErrorOutput, false);
    }
    
    public static String execProcess (Long id,String cmd, boolean returnErrorOutput, boolean isWMI){
        return execProcess(id,cmd,returnErrorOutput,isWMI, false);
    }

    public static String execProcess (Long id,String cmd, boolean returnErrorOutput, boolean isWMI,boolean doNotPrintCommand){
        return execProcess (id,cmd,  returnErrorOutput,  isWMI, doNotPrintCommand,null);
    }
          
    
    public static String execProcess (Long id,String cmd, boolean returnErrorOutput, boolean isWMI,boolean doNotPrintCommand,String fileName){
        return execProcess(id, null, cmd, returnErrorOutput, isWMI, doNotPrintCommand, fileName);
    }

    /**
     * Runs cmdArray when given, otherwise cmd as a single string. cmd is still read for the wmic
     * check whenever id is set, so a null cmd there ends in the exception path. Returns the output
     * lines, each ending in a newline, or the stderr text if any appeared and returnErrorOutput is
     * true, or NA when the output is blank or any exception occurs.
     */
    public static String execProcess (Long id,String[] cmdArray,String cmd, boolean returnErrorOutput, boolean isWMI,boolean doNotPrintCommand,String fileName){
        BufferedReader br = null;    
        BufferedReader errorReader = null;
        Process proc = null;
        String result = "";
        File f = null;
        FileReader reader = null;
        
        try {
            Runtime rt = Runtime.getRuntime();
            proc = (cmdArray != null) ? rt.exec(cmdArray) : rt.exec(cmd);
            if (id!= null) {
                addProcess(id,proc);
                if(cmd.indexOf("wmic") != -1){
                    cmdStartTimes.put(proc,new Long(System.currentTimeMillis()));
                }
            }
            // For WMI commands a single carriage return is written to stdin and the stream is
            // closed, so a command waiting for input can finish.
            if(isWMI){
               BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(proc.getOutputStream()));
               writer.write(13);
               writer.flush();
               writer.close();
            }
            if(fileName != null){
                // wait until the command has written its output file
                f = new File(fileName);
                // Polls every 5 seconds until the file exists or the command has exited; a command
                // that exits without creating it ends in the FileReader's exception and "NA".
                while (f.exists() == false && proc.isAlive()){
                    Thread.currentThread().sleep(5000);
                }
                reader = new FileReader(fileName);
                br = new BufferedReader(reader);
            }
            else{
                // Stderr is read on its own thread while stdout is read here, so heavy stderr
                // output cannot block the child process.
                br= new BufferedReader(new InputStreamReader(proc.getInputStream()));
            }
            
            final StringBuffer errorText = new StringBuffer();
            errorReader = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
            final BufferedReader errorLines = errorReader;
            Thread errorDrain = new Thread() {
                public void run() {
                    try {
                        String errorLine;
                        while ((errorLine = errorLines.readLine()) != null) {
                            // Stderr lines are joined without separators, so a returned error text
                            // has no line breaks between its lines.
                            errorText.append(errorLine);
                        }
                    } catch (Exception ex) { }
                }
            };
            errorDrain.start();
            String line = br.readLine();
            while(line != null) {
                result = result + line + "\n";
                line = br.readLine();
            }
            // Joining first means errorText is complete before it is inspected; waitFor then reaps
            // the exited process.
            errorDrain.join();
            String error = errorText.toString();
            proc.waitFor();
            if(!error.equals("")){
                log.log(Level.SEVERE, "Error occurred while fetching the result of the command");
                if (returnErrorOutput) return error;
            }
            if(result.trim().equals("")){
                result = "NA";
                return result;
            }
        } catch (Exception ex){
            log.log(Level.SEVERE, "Exception occurred while executing the command : {0} "+ex.getMessage());
            return "NA";
        } finally {
            if (id!= null) {
                removeProcess(id,proc);
                cmdStartTimes.remove(proc);
            }
            if (br != null) {
                try{
                    br.close();
                } catch(Exception ex){
                    log.log(Level.SEVERE, "Exception occurred while closing the buffered reader");
                }
            }
            if (errorReader != null) {
                try {
                    errorReader.close();
                } catch(Exception ex){
                    log.log(Level.SEVERE, "Exception occurred while closing the reader ");
                }
            }
            if(reader != null){
                try{
                    reader.close();
                    // The output file named by fileName is deleted after it is read, so each call
                    // consumes it.
                    f.delete();
                }
                catch(Exception ex){
                    ex.printStackTrace();
                }
            }
        }
        return result;
    }
    
     /**
      * The get-or-create step runs under the map lock; the add itself happens after the lock is
      * released.
      */
     static void addProcess (Long id,Process proc)
    {
        List procList = null;
        synchronized (processMap){
            procList = (List) processMap.get(id);
            if (procList == null) {
                procList = (List) new ArrayList();
                processMap.put(id,procList);
            }
        }
        procList.add(proc);
    }
    
    /**
     * Does nothing for a null process or an unknown id; a list that becomes empty stays in the map
     * under its id.
     */
    static void removeProcess(Long id,Process proc)
    {
        if (proc == null) {
            return;
        }
        List procList = (List)processMap.get(id);
        if (procList == null) {
            log.log(Level.INFO, "Process list is null during remove: {0}"+id);
            return;
        }
        boolean removed  = procList.remove(proc);
        if (removed) {
            log.log(Level.INFO,"Removed Process from list for {0}"+id);
        }
    }

    /**
     * Collects the lines between a start-marker line and an end-marker line, skipping blank ones.
     * Example: junk / __PMP__LIST__START__ / Pool1 / blank / Pool2 / __PMP__LIST__END__ yields
     * [Pool1, Pool2]. An end marker seen before any start yields an empty list. After the start, a
     * line holding the end marker but not at its beginning is kept as an entry.
     */
    public static ArrayList<String> getAppPoolList(String inputStr){
        ArrayList<String> appPoolList = new ArrayList<String>();
        boolean add = false;
        String[] inputArr = inputStr.split("\\r?\\n");
        for (String line : inputArr){
            if (!add && line.indexOf("__PMP__LIST__START__") != -1){
                add = true;
            }
            else if (add && line.indexOf("__PMP__LIST__END__") != 0 && !line.trim().equals("")){
                appPoolList.add(line);
            }
            else if (line.indexOf("__PMP__LIST__END__") != -1){
                add = false;
                break;
            }
        }
         return appPoolList;
    }
    /**
     * Replaces each double quote with the literal token PMP_DQ_CHAR, so a"b becomes aPMP_DQ_CHARb;
     * null stays null.
     */
    public static String escapeSpecialChar (String password) throws Exception{

        String passwd = null;
        if(password != null){
            passwd = password.replaceAll("\"", "PMP_DQ_CHAR");
        }
        return passwd;
    }

    /**
     * Runs SchTasksV2.exe against the host and keeps each task whose run-as user equals
     * domainName\accountName, ignoring case. Output lines carry the task name and user joined by
     * ___PMP___: with domain CORP and account svc, the line Backup___PMP___corp\svc adds Backup.
     * When execProcess returns NA, no line holds the marker, so the list is empty.
     */
    public static ArrayList getSchTasksListForResource (Long accountId, String dnsName, String userName, String userPass,String domainName,String accountName) throws Exception{
        ArrayList<String> schTasksList = new ArrayList<String>();
        String result = "";
        String accountNameWithDomainName = domainName + "\\" + accountName;


        String[] command = {"..\\SchTasksV2\\SchTasksV2.exe", String.valueOf(dnsName), String.valueOf(userName), String.valueOf(domainName), String.valueOf(userPass)};

        // This password-free text is used for the log and for execProcess's wmic check; the
        // process itself runs from the array.
        String cmdWoPwd = "..\\SchTasksV2\\SchTasksV2.exe "+ dnsName + " "+ userName + " "+ domainName +" ********";
        
        log.log(Level.FINEST, "Using SchTasksV2.exe");
        
        log.log(Level.FINEST, "Command going to execute {0}  "+cmdWoPwd);
        
        result =  ProcessCommandUtil.execProcess(accountId, command, cmdWoPwd, true, false, false, null);
        
        log.log(Level.FINEST, "Result of the command {0} "+result);
        
        String[] resultArray = result.split("\n");
        if(resultArray != null){
            int len = resultArray.length;
            for(int i=0; i< len; i++) {
             Hashtable<String,String> hash = new Hashtable<String,String> ();
             String resultLine = resultArray[i];
             log.log(Level.FINEST, "Value from the line @  : {0} "+resultLine);
             if(resultLine.indexOf("___PMP__") != -1) {
                  String[] parts = resultLine.split("___PMP___");
                  String taskName = parts[0];
                  String runAsUser = parts[1];
                  //checking if the task runs as the account of the given domain
                  if(accountNameWithDomainName != null && runAsUser.toUpperCase().equals(accountNameWithDomainName.toUpperCase())){
                      hash.put(taskName, runAsUser);
                      schTasksList.add(taskName);
                  }
            }
          }
        }
        return schTasksList;
    } 
    
    /**
     * Reads stdout while stderr is drained in the background, then waits for the process to exit;
     * stderr output is discarded.
     */
    public static String execProcess (String command) throws Exception {
        log.log(Level.FINEST, "in WindowsPasswordReset - execProcess");
        String result = "";
        BufferedReader br = null;
        Process proc = null;
        Runtime rt = Runtime.getRuntime();
        proc = rt.exec(command);
        final InputStream errStream = proc.getErrorStream();
        new Thread() {
            public void run() {
                try {
                    while (errStream.read() != -1) { }
                } catch (Exception ex) { }
            }
        }.start();

        br = new BufferedReader(new InputStreamReader(proc.getInputStream()));
        String line = br.readLine();
        while(line != null){
            result = result + line + "\n";
            line = br.readLine();
        }
        proc.waitFor();
        log.log(Level.FINEST, "Result of executing the pspasswd command:: {0}"+result);
        return result;
    }
    
     /**
      * Runs bin\checkdotnetversion.bat under the app.home system property, quoted against spaces
      * and registered in processMap under id 1795. Unless the output contains ERROR, newlines and
      * spaces are removed, REG_SZ becomes a space and the second token is taken: "  Version
      * REG_SZ    4.8\n" becomes "Version 4.8", giving 4.8. Output with no second token, such as
      * NA, throws inside the try and yields an empty string.
      */
     public static String checkDotNetVersion ()
    {
        String dotNetVersion = "";
        try{
        long id = 1795;
        String fileName = "checkdotnetversion.bat";
        String filePath = System.getProperty("app.home")+File.separator+"bin"+File.separator+fileName;
        filePath = "\""+filePath+"\"";
        String outResponse = ProcessCommandUtil.execProcess(id,filePath,true,false,false,null);
        log.log(Level.INFO,outResponse);
        if (!outResponse.contains("ERROR")){
               String[] fileContent = outResponse.replace("\n","").replace(" ","").replace("REG_SZ"," ").split(" ");
               dotNetVersion = fileContent[1];
               log.log(Level.INFO,"DotNet version = {0}" + fileContent[1]);

            }
        }
        catch(Exception e){
               log.log(Level.INFO," Error in checking the dll " + e.getMessage());
        }
      return dotNetVersion;
    }


  /**
   * Returns true when Jsoup's simpleText cleaning would change the input, meaning it holds markup
   * outside that whitelist, and false when the check is disabled. & and " are escaped beforehand
   * so that Jsoup's own entity encoding of them is not counted as a change. Characters outside
   * printable ASCII, including tabs and newlines, are dropped before comparing. Example: <img
   * src=x> is removed by cleaning, so it violates; any exception also counts as a violation.
   */
  public static boolean violatesWhiteList(String unSafe, boolean isXSSWhiteListEnabled) {
    try{
      if(!isXSSWhiteListEnabled){
           return false;
      }
      unSafe = unSafe.replaceAll("&", "&amp;");
      unSafe = unSafe.replaceAll("\"", "&quot;");
      unSafe = unSafe.replaceAll("[^\\p{Print}]", "");
      unSafe = removeDuplicateWhitespace(unSafe).trim();

      String safe = Jsoup.clean(unSafe, Whitelist.simpleText());

      if(!safe.equals(unSafe)) {
        return true;
      }

      return false;
    }
    catch(Exception e){
      log.log(Level.INFO,e.getMessage());
       return true;
    }
  }

  /**
   * Returns true when the lower-cased input contains a match for the pattern of script-like
   * constructs, such as <script> or an onclick= handler. Blank input, a disabled check or any
   * exception gives false.
   */
  public static boolean isBlackListed(String unSafe, boolean isXSSBlackListEnabled) {
    try {
      if(!isXSSBlackListEnabled) {
        return false;
      }
      unSafe = unSafe.replaceAll("&", "&amp;");
      unSafe = unSafe.replaceAll("\"", "&quot;");

      if ((unSafe == null) || (unSafe.trim().equals("")) || (!validateInputFind("(?:\\b(?:(?:type\\b\\W*?\\b(?:text\\b\\W*?\\b(?:j(?:ava)?|ecma|vb)|application\\b\\W*?\\bx-(?:java|vb))script|c(?:opyparentfolder|reatetextrange)|get(?:special|parent)folder)\\b|on(?:(?:mo(?:use(?:o(?:ver|ut)|down|move|up)|ve)|key(?:press|down|up)|c(?:hange|lick)|s(?:elec|ubmi)t|(?:un)?load|dragdrop|resize|focus|blur)\\b\\W*?=|abort\\b)|(?:l(?:owsrc\\b\\W*?\\b(?:(?:java|vb)script|shell)|ivescript)|(?:href|url)\\b\\W*?\\b(?:(?:java|vb)script|shell)|background-image|mocha):|(s|d|u)(?:(?:tyle\\b\\W*=.*\\bexpression\\b\\W*|ettimeout\\b\\W*?)\\(|(rc|ata|rl)\\b\\W*?\\b(?:(?:java|vb)script|shell|http|https):)|a(?:ctivexobject\\b|lert\\b\\W*?\\())|<(?:(?:body\\b.*?\\b(?:backgroun|onloa)d|input\\b.*?\\btype\\b\\W*?\\bimage|script)\\b|!\\[cdata\\[)|(?:\\.(?:(?:execscrip|addimpor)t|(?:fromcharcod|cooki)e|innerhtml)|\\@import)\\b)", unSafe.toLowerCase()))) {
        return false;
      } else {
        return true;
      }
    } catch(Exception e) {
      log.log(Level.INFO,e.getMessage());
      return false;
    }
  }

  /**
   * Replaces each run of whitespace with one space, so "a \t\n b" becomes "a b".
   */
  public static String removeDuplicateWhitespace(CharSequence inputStr){
    String patternStr = "\\s+";
    String replaceStr = " ";
    Pattern pattern = Pattern.compile(patternStr);
    Matcher matcher = pattern.matcher(inputStr);
    return matcher.replaceAll(replaceStr).toString();
  }

  /**
   * Compiles the pattern on each call and uses find, so a match anywhere in the input counts, not
   * only a whole-string match.
   */
  public static boolean validateInputFind(String patternStr, String inputString) {
    // Compile the Regular Expression
    Pattern p = Pattern.compile(patternStr);
    // Determine if there is a match
    Matcher m = p.matcher(inputString);
    return m.find();
  }
  

}
