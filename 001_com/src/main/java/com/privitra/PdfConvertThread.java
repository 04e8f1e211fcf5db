/*
 * Runs one print-file conversion to PDF on its own thread. It picks a converter from the
 * configuration by mode, checks the converter and the input file, builds the command line from the
 * configured argument template and runs it through ExeRunner. The outcome is reported through a
 * PdfConvertCallback, which gets the RDP handler as its PrintCallback. Failures found before the
 * process starts go to the handler as error messages instead.
 */
package com.privitra;

import com.privitra.gateway.Config;
import com.privitra.gateway.client.Information;
import com.privitra.tools.ExeRunner;
import com.privitra.websocket.Message;
import com.privitra.websocket.handler.RdpHandler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PdfConvertThread extends Thread{
    private RdpHandler handler;
    private static final Logger logger = Logger.getLogger(PdfConvertThread.class.getName());
    private String inputPath;
    private String userId;
    private String sessionId;
    private int mode;
    public PdfConvertThread(String inPath,String userId,String sessionId,int mode,RdpHandler handler){
        super();
        this.handler = handler;
        this.inputPath = inPath;
        this.userId = userId;
        this.sessionId = sessionId;
        this.mode=mode;
        setName("PDFConvert");
    }
    @Override
    public void run(){
        final Config config = Config.getInstance();
        String converter=null,arguments=null;
        // Mode 2 selects the PCL converter; any other mode, or mode 2 with no PCL converter
        // configured, uses the default converter and its arguments.
        if(this.mode==2)
        {
        	converter = config.getPclConverter();
        	arguments = config.getPclArguments();
        }
        if (converter==null || this.mode==0)
        {
        	converter = config.getConverter();
        	arguments = config.getArguments();
        }
        if(!(new File(converter).exists())){

            try {
                handler.showMessage(new Message(2,Information.ERROR_PDF_CONVERTOR,null));
            } catch (IOException e) {
                logger.log(Level.SEVERE,e.getMessage(),e);
            }
            return;
        }
        final File input = new File(inputPath);
        // Input that is missing or shorter than 9 bytes is rejected with an error message instead
        // of being handed to the converter.
        if(!input.exists() || input.length() < 9){
            logger.severe("Corrupted file:"+inputPath);
            try {
                handler.showMessage(new Message(2,Information.ERROR_PDF_CONVERTOR,"Invalid input file."));
            } catch (IOException e) {
                logger.log(Level.SEVERE,e.getMessage(),e);
            }
            return;
        }

        final ArrayList<String> cmds = new ArrayList<String>();
        cmds.add(converter);
        String toPdfPath = null;
        
        // The PDF path replaces everything from the last ".ps" on, e.g. /tmp/job.ps becomes
        // /tmp/job.pdf.
        int index =  inputPath.lastIndexOf(".ps");
        toPdfPath = inputPath.substring(0,index)+".pdf";
        
        //%1 output
        //%2 input
        StringTokenizer tk = new StringTokenizer(arguments," ");
        // Each space-separated token becomes its own argument, so a path with spaces stays one
        // argument after substitution; e.g. "-o %1 %2" gives -o /tmp/job.pdf /tmp/job.ps.
        while(tk.hasMoreTokens()){
            String cmd = tk.nextToken().trim();
            if(cmd.length() > 0){
                cmds.add(cmd.replace("%1",toPdfPath).replace("%2",inputPath));
            }
        }
        String[] cmdList = cmds.toArray(new String[cmds.size()]);
        // The converter runs in its own directory, found from the last backslash or else the last
        // slash; with neither, cd stays null.
        int i = converter.lastIndexOf('\\');
        if( i == -1){
            i = converter.lastIndexOf('/');
        }
        File cd = null;
        if(i != -1) {
            cd = new File(converter.substring(0,i+1));
        }
        if(logger.isLoggable(Level.FINE))logger.fine("Converting to "+toPdfPath);
        new ExeRunner(cmdList,null, cd,new PdfConvertCallback(toPdfPath,inputPath,userId,sessionId,this.handler,config.isKeepPrinting())).run();
    }
}
