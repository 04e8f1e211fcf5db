/*
 * Runs as an update pre-processor on a failover (FOS) setup. Install and revert each check
 * FOS.isEnabled, initialize the persistence layer through UpdateManagerUtil, build and initialize
 * an FOS instance, do their work, and stop the database in a finally block. Install completes any
 * pending file replication on a node that was not the last one serving. Revert restores the
 * replication batch file if the patch listed it, pushes the reverted installation to the peer when
 * pushChanges.txt exists, and resets both nodes' build numbers. Both return 1 on success and 9 on
 * failure.
 */
package com.adventnet.persistence;

import com.adventnet.mfw.VersionHandler;
import com.adventnet.persistence.fos.DBUtil;
import com.adventnet.persistence.fos.FOS;
import com.adventnet.persistence.fos.FOSUtil;
import com.adventnet.persistence.fos.filereplication.FileReplicationHandler;
import com.adventnet.tools.update.PrePostProcessInterface;
import com.zoho.framework.utils.FileUtils;
import com.zoho.mickey.ha.HAMigrationUtil;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FOSPreProcessor implements PrePostProcessInterface {
    private static final Logger OUT = Logger.getLogger(FOSPreProcessor.class.getName());
    @Override
    public int install(java.util.Properties props) {
        OUT.info("Entering FOSPreProcessor");
        int returnValue = 0;
        try {
            // When FOS is disabled the method returns 1 at once; the finally block still runs, so
            // stopDB is called on this path too.
            if (!FOS.isEnabled()) {
                OUT.info("FOS is not enabled in the current system. Hence skipping the handling");
                return 1;
            }
            OUT.info("Initializing mickey");
            // Initializes the persistence layer from the update properties before the FOS object
            // is built; the finally block stops the database again.
            UpdateManagerUtil.initializeForInstall(props);
            OUT.info("Initializing mickey Completed");

            FOS fos = new FOS();
            fos.initialize();
            // Pending replication is completed only when replication is configured and this node
            // was not the last serving node; a last-serving node takes the else branch and only
            // logs.
            if (fos.getFOSConfig().replicationEnabled() && !fos.isLastServingNode()) {
                OUT.log(Level.INFO, "completing pending replication process begin");
                // The handler class name comes from the FOS configuration and is created
                // reflectively with its no-arg constructor, then initialized with the FOS config
                // and its replication config before use.
                FileReplicationHandler replHandler = (FileReplicationHandler)Class.forName(fos.getFOSConfig().ReplicationHandler()).newInstance();
                replHandler.initialize(fos.getFOSConfig(), fos.getFOSConfig().replConf());
                replHandler.completePendingReplication();
                // The serving time for this node's configured IP is updated only after replication
                // completes without throwing.
                DBUtil.updateServingTime(fos.getFOSConfig().ipaddr());
            } else {
                OUT.log(Level.INFO, "Complete pending replication skipped");
            }
            returnValue = 1;
        } catch(Exception exp) {
            exp.printStackTrace();
            // Any failure, including a handler class that cannot be loaded or cast, gives 9.
            returnValue = 9;
        } finally {
            try {
                // stopDB runs on every path; if it throws after the main work succeeded, the
                // result becomes 9.
                PersistenceInitializer.stopDB();
            } catch (Exception exp) {
                exp.printStackTrace();
                returnValue = 9;
            }
        }
        OUT.info("Returing from FOSPreProcessor");
        return returnValue;
    }
    @Override
    public int revert(java.util.Properties _props) {
        OUT.info("Entering revert in FOSPreProcessor");
        int returnVal=0;
        try {
            // With FOS disabled nothing FOS-specific runs, yet the status is still updated to 7
            // and 1 is returned.
            if(FOS.isEnabled()) {
                OUT.info("Initializing mickey for FOS revert in Preprocessor");
                UpdateManagerUtil.initializeForRevert(_props);
                FOS fos = new FOS();
                fos.initialize();
                // The peer address is read once and used both as the push target and for the
                // peer's build number update.
                String peerIP = fos.getOtherNode();
                OUT.log(Level.INFO, "Peer ip obtained {0}", new Object[]{peerIP});
                // Changes related to replicate files bat
                HAMigrationUtil.loadPPMFileList(_props);
                // loadPPMFileList must run first so this lookup has the patch file list; when the
                // list includes the FOS copy of ReplicateFiles.bat, that copy overwrites
                // bin/ReplicateFiles.bat under the server directory.
                if(HAMigrationUtil.isExistInPPM("tools/fos/bin/ReplicateFiles.bat")) {
                    OUT.info("Revering new replicatefiles.bat back to original");
                    Path sourcePath = Paths.get(UpdateManagerUtil.getServerDir(), "tools", "fos", "bin", "ReplicateFiles.bat");
                    Path destPath = Paths.get(UpdateManagerUtil.getServerDir(), "bin", "ReplicateFiles.bat");
                    FileUtils.copyFile(sourcePath.toFile(), destPath.toFile());
                    OUT.info("Replication bat file reverted successfully");
                }
                Path patchFolder = Paths.get(UpdateManagerUtil.getServerDir(), "patch", UpdateManagerUtil.getPatchVersion());
                Path mirrorTouchFilePath = Paths.get(patchFolder.toString(), "pushChanges.txt");
                File mirrorTouchFile = mirrorTouchFilePath.toFile(); 
                if(mirrorTouchFile.exists()) {// push changes to remote node only if pushChanges.txt exists
                    // A jre_migrated marker in the backup directory causes a use_old_jre file to
                    // be created under the directory given by the home property; it exists only
                    // until the push below finishes.
                    Path jre_migrated_file_location = Paths.get(UpdateManagerUtil.getBackUpDir(), "jre_migrated");
                    File jre_migrated_file = jre_migrated_file_location.toFile();
                    String serverHome = _props.getProperty("home");
                    Path change_to_old_jre_file_location = Paths.get(serverHome, "use_old_jre");
                    File change_to_old_jre_file = change_to_old_jre_file_location.toFile();
                    if(jre_migrated_file.exists()) {
                        OUT.log(Level.INFO,"Creating {0} file for jre handling with FOS",new Object[]{change_to_old_jre_file});
                        change_to_old_jre_file.createNewFile();
                    }
                    Properties mirrorProps = FileUtils.readPropertyFile(mirrorTouchFile);
                    Path fosConfPath;
                    // A fos.conf.file configuration value is resolved relative to the server
                    // directory; without it conf/fos.conf is read.
                    if(PersistenceInitializer.getConfigurationValue("fos.conf.file") != null) {
                        fosConfPath =  Paths.get(UpdateManagerUtil.getServerDir(), PersistenceInitializer.getConfigurationValue("fos.conf.file"));
                    } else {
                        fosConfPath = Paths.get(UpdateManagerUtil.getServerDir(), "conf", "fos.conf");
                    }
                    OUT.info("Loading fos conf");
                    Properties fosProps = FileUtils.readPropertyFile(fosConfPath.toFile());
                    fosProps.getProperty("repl.remoteinstallationDir");
                    Boolean useCredentials = Boolean.valueOf(fosProps.getProperty("repl.usecredentials", "false"));
                    String netusePrefix = null;
                    String netuseSuffix = null;
                    // With repl.usecredentials set to true, a net use command maps the peer's
                    // share with the configured user before the push, and the matching /d command
                    // built here unmaps it afterwards; the share host comes from the peerIP entry
                    // of pushChanges.txt.
                    if (useCredentials) {
                        String shareName = fosProps.getProperty("repl.sharename");
                        String userName = fosProps.getProperty("repl.username");
                        String password = fosProps.getProperty("repl.password");
                        netusePrefix = "net use \"\\\\" + mirrorProps.getProperty("peerIP") + "\\" + shareName + "\" /user:" + userName + " " + password;
                        netuseSuffix = "net use \"\\\\" + mirrorProps.getProperty("peerIP") + "\\" + shareName + "\" /d";
                        UpdateManagerUtil.executeNetUseCommand(netusePrefix);
                    }

                    Path syncPatchDirPath  = Paths.get(UpdateManagerUtil.getServerDir(),"sync_patch_dir");
                    File syncPatchDir = syncPatchDirPath.toFile();
                    // A sync_patch_dir marker file is created in the server directory for the
                    // duration of the push and deleted right after it.
                    if(!syncPatchDir.exists()) {
                        OUT.info("creating sync_patch_dir touch file");
                        syncPatchDir.createNewFile();
                    }
                    //Call push changes
                    OUT.log(Level.INFO, "Pushing changes to remote node..mirror file properties :[{0}]", mirrorProps);
                    String serverDir = UpdateManagerUtil.getServerDir();
                    // Forward slashes become backslashes so the server directory plus a trailing
                    // backslash forms the Windows-style prefix passed to FOSUtil.getList with the
                    // toExclude and toExcludeFiles entries from pushChanges.txt.
                    serverDir = serverDir.replace("/", "\\");
                    List<String> toExclude = FOSUtil.getList(serverDir + "\\", mirrorProps.getProperty("toExclude"));
                    List<String> toExcludeFiles = FOSUtil.getList(serverDir + "\\", mirrorProps.getProperty("toExcludeFiles"));
                    // Changes go to the peer address obtained from FOS, into the
                    // remoteInstallationDir named in pushChanges.txt.
                    HAMigrationUtil.pushChanges(peerIP, mirrorProps.getProperty("remoteInstallationDir"), "", toExclude, toExcludeFiles);
                    OUT.info("deleting sync_patch_dir touch file");
                    syncPatchDir.delete();
                    // Unmapping the drive (Current node name and share drive)
                    if(useCredentials) {
                        UpdateManagerUtil.executeNetUseCommand(netuseSuffix);
                    }
                    if(change_to_old_jre_file.exists()) {
                        OUT.log(Level.INFO,"Deleting {0} file for jre handling with FOS",new Object[]{change_to_old_jre_file});
                        change_to_old_jre_file.delete();
                    }
                } else {
                    OUT.info("pushChanges.txt not found. Hence skip pushing the reverted changes to remote node");
                }
                OUT.info("Reverting build Number");
                // The versionHandler property wins over the VersionHandler configuration value;
                // with neither set, the exception below makes revert return 9.
                String versionHandlerClass = (_props.getProperty("versionHandler") != null) ? _props.getProperty("versionHandler") : PersistenceInitializer.getConfigurationValue("VersionHandler");
                if( versionHandlerClass == null ){
                    throw new IllegalArgumentException("PPM cannot be applied without Version Handler class when fos is enabled");
                }
                VersionHandler handler = (VersionHandler)Class.forName(versionHandlerClass).newInstance(); 
                // Both this node and the peer are set to the handler's current build number, so
                // the two records match after revert.
                DBUtil.updateBuildNumber(fos.getFOSConfig().ipaddr(), handler.getCurrentBuildNumber());
                OUT.info("Reverting build number for peer node");
                DBUtil.updateBuildNumber(peerIP, handler.getCurrentBuildNumber());
            }
            UpdateManagerUtil.updateStatus(7);
            returnVal = 1;
        }catch(Exception e){
            e.printStackTrace();
            returnVal = 9;
        } finally {
            try {
                // As in install, stopDB runs on every path and a failure here turns the result
                // into 9.
                PersistenceInitializer.stopDB();
            } catch (Exception exp) {
                exp.printStackTrace();
                returnVal = 9;
            }
        }
        OUT.info("Exiting revert in FOSPreProcessor");
        return returnVal;
    }
    @Override
    public boolean isFilesToBeBackedUp() {
        // The updater is told not to back up files for this processor; no files to modify and no
        // error message are supplied.
        return false;
    }
    @Override
    public Object[] getFilesToModify() {
        return null;
    }
    @Override
    public String getErrorMsg() {
        return null;
    }
}
