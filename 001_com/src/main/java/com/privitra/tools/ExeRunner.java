/*
 * Runs an external command with Runtime.exec and drains its stdout and stderr on two StreamReader
 * threads. It then polls every 300 ms for the exit value, stops the readers, closes the process
 * streams and destroys the process. With a Callback, each output line is forwarded and run reports
 * onSucceeded for exit 0, onFailed(status) otherwise, and onFailed(-1) on IOException. Without a
 * callback, the stdout text is kept and getStdOutput returns it after doExecReturnExitStatus
 * finishes. The class can be run on its own thread as a Runnable or called synchronously.
 */
package com.privitra.tools;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * For running exe from the Java side.
 */
public class ExeRunner implements Runnable {

    /* Logger */
    private static final Logger LOG = Logger.getLogger(ExeRunner.class.getName());

    /*
     * Receives stdoutput and errOutput from executed command. If not specified,
     * the std output is captured and available from getStdOutput().
     */
    private Callback callback;

    /**
     * Program name followed by its arguments, passed as separate elements straight to exec, so no
     * shell splitting happens.
     */
    private String[] cmdarray;

    /**
     * Passed to exec; null means the child inherits this process's environment.
     */
    private String[] envp;

    /**
     * Working directory for the child; null means the current one.
     */
    private File dir;

    /**
     * Set only when no callback was given; otherwise it stays null.
     */
    private String stdOutput;

    /**
     * Creates a new <code>ExeRunner</code>.
     */
    public ExeRunner(String[] cmdarray, String[] envp, File dir, Callback callback) {
        super();
        this.cmdarray = cmdarray;
        this.envp = envp;
        this.dir = dir;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            // Any nonzero exit status is passed unchanged to onFailed.
            int exitStatus = doExecReturnExitStatus();

            if(callback != null) {
                if(exitStatus == 0) {
                    callback.onSucceeded();
                } else {
                    callback.onFailed(exitStatus);
                }
            }
        } catch(IOException e) {
            // Exec failures have no exit status, so -1 is reported in their place.
            e.printStackTrace();
            if(callback != null) {
                callback.onFailed(-1);
            }
        }
    }

    public String getStdOutput() {
        return stdOutput;
    }

    public int doExecReturnExitStatus() throws IOException {
        Process pr = null;

        InputStream stderr = null;
        InputStream stdout = null;

        StreamReader stdoutReader = null;

        StreamReader stderrReader = null;

        // These callbacks dereference callback, but they are attached only when it is non-null.
        StreamReaderCallback stdoutCallback = new StreamReaderCallback() {

            @Override
            public void onLine(String line) {
                callback.onStdOutput(line);
            }

        };

        StreamReaderCallback stderrCallback = new StreamReaderCallback() {

            @Override
            public void onLine(String line) {
                callback.onErrOutput(line);
            }

        };

        // Decide if we want to capture std output of the process.
        boolean wantStdOut = callback == null;
        try {
            if(LOG.isLoggable(Level.FINE)) {
                LOG.fine("exec: " + cmdToStr(cmdarray) + " dir: " + dir);
            }
            pr = Runtime.getRuntime().exec(cmdarray, envp, dir);

            stderr = pr.getErrorStream();
            stdout = pr.getInputStream();

            // The capture flag is true only without a callback; stdout's captured result is the
            // one stored in stdOutput.
            stdoutReader = new StreamReader(stdout, wantStdOut);
            if(callback != null) {
                stdoutReader.setCallback(stdoutCallback);
            }
            // Both readers start before polling so the child's output pipes keep draining while it
            // runs; a full pipe buffer can otherwise stall the child.
            stdoutReader.start();

            stderrReader = new StreamReader(stderr, wantStdOut);
            if(callback != null) {
                stderrReader.setCallback(stderrCallback);
            }

            stderrReader.start();

            // Loop until the exitValue becomes available.
            for(;;) {
                try {
                    int exitValue = pr.exitValue();
                    if(LOG.isLoggable(Level.FINEST)) {
                        LOG.finest("stderr:" + stderrReader.getResult());
                    }

                    stderrReader.exit();
                    if(stderr != null) {
                        try {
                            stderr.close();
                        } catch(Throwable e) {
                            // do nothing
                        }
                    }

                    if(LOG.isLoggable(Level.FINEST)) {
                        LOG.finest("stdout:" + stdoutReader.getResult());
                    }

                    stdoutReader.exit();
                    if(wantStdOut) {
                        stdOutput = stdoutReader.getResult();
                    }
                    if(stdout != null) {
                        try {
                            stdout.close();
                        } catch(Throwable e) {
                            // do nothing
                        }
                    }

                    if(pr != null) {
                        OutputStream os = pr.getOutputStream();
                        if(os != null) {
                            try {
                                os.close();
                            } catch(Throwable ignore) {}
                        }

                        // The process has already exited at this point; destroy only releases what
                        // is left.
                        pr.destroy();
                    }
                    LOG.info(cmdToStr(cmdarray) + " executed. Returning status=" + exitValue);

                    return exitValue;
                } catch(IllegalThreadStateException etse) {
                    // Not available yet go back to sleep for 300 miliseconds.
                    try {
                        Thread.sleep(300);
                    } catch(InterruptedException e) {
                        // Ignore
                    }
                }

            } // for
        } catch(Throwable t) {
            if(stderrReader != null) {
                if(LOG.isLoggable(Level.FINEST)) {
                    LOG.finest("stderr:" + stderrReader.getResult());
                }

                stderrReader.exit();
            }
            if(stderr != null) {
                try {
                    stderr.close();
                } catch(Throwable e) {
                    // do nothing
                }
            }

            if(stdoutReader != null) {
                if(LOG.isLoggable(Level.FINEST)) {
                    LOG.finest("stdout:" + stdoutReader.getResult());
                }
                stdoutReader.exit();
                if(wantStdOut) {
                    stdOutput = stdoutReader.getResult();
                }
            }
            if(stdout != null) {
                try {
                    stdout.close();
                } catch(Throwable e) {
                    // do nothing
                }
            }

            if(pr != null) {
                OutputStream os = pr.getOutputStream();
                if(os != null) {
                    try {
                        os.close();
                    } catch(Throwable ignore) {}
                }

                pr.destroy();
            }
            throw t;
        }

    }

    /**
     * Joins the arguments with single spaces for log messages only; an argument containing spaces
     * cannot be told apart in the result.
     */
    private String cmdToStr(String[] cmd) {
        StringBuilder sb = new StringBuilder();

        for(int i = 0; i < cmd.length; i++) {
            if(i != 0) {
                sb.append(" ");
            }
            sb.append(cmd[i]);
        }

        return sb.toString();
    }
}
