/*
 * Finishes a patch run on a failover-paired installation. When failover is on, install mirrors the
 * patched server home to the peer node and records this node's current build number, and revert
 * refuses to go on while the peer passes a health check. When failover is off, each method just
 * records status 7. Both return 1 or 9 and always stop the database in finally, where a stop
 * failure turns even a success into 9.
 */
package com.adventnet.persistence;

import com.adventnet.mfw.VersionHandler;
import com.adventnet.persistence.fos.DBUtil;
import com.adventnet.persistence.fos.FOS;
import com.adventnet.persistence.fos.FOSUtil;
import com.adventnet.tools.update.PrePostProcessInterface;
import com.zoho.framework.utils.FileUtils;
import com.zoho.mickey.ha.HAMigrationUtil;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FOSPostProcessor implements PrePostProcessInterface
{
    private static final Logger OUT = Logger.getLogger(FOSPostProcessor.class.getName());

    public String getErrorMsg()
    {
        return null;
    }

    public Object[] getFilesToModify()
    {
        return null;
    }

    public boolean isFilesToBeBackedUp()
    {
        return false;
    }

    /**
     * Implement this method to push changes to mirror
     *
     * @param   props   contains all properties like baseversion,buildversion,patchversion passed to updatemanager
     */
    public int install(Properties props)
    {
        // The patch version locates the patch/<version> directory where pushChanges.txt is
        // written.
        String version = props.getProperty("patchversion");
        OUT.info("Entering FOS post processor. Patch version"+props.getProperty("patchversion"));
        int returnVal = 0;
        try
        {
            OUT.info("Initializing mickey");
            // The boolean result is not checked here; the run continues whatever initialization
            // returns.
            UpdateManagerUtil.initializeForInstall(props);
            OUT.info("Initializing mickey Completed");
            if (FOS.isEnabled())
            {
                OUT.info("FOS enabled. Initializing fos for post processor");
                FOS fos = new FOS();
                fos.initialize();

                String peerIP = fos.getOtherNode();
                // With no peer node, mirroring is skipped, but the version handler check and the
                // build number update below still run.
                if(peerIP != null)
                {
                    Path fosConfPath = null;
                    // A configured fos.conf.file is resolved against the server home; otherwise
                    // conf/fos.conf under the server home is used.
                    if(PersistenceInitializer.getConfigurationValue("fos.conf.file") != null)
                    {
                        fosConfPath = Paths.get(UpdateManagerUtil.getServerDir(),PersistenceInitializer.getConfigurationValue("fos.conf.file"));
                    }
                    else
                    {
                        fosConfPath = Paths.get(UpdateManagerUtil.getServerDir(),"conf","fos.conf");
                    }
                    OUT.info("Loading fos conf");
                    Properties fosProps = FileUtils.readPropertyFile(fosConfPath.toFile());
                    HAMigrationUtil.loadPPMFileList(props);
                    // When the patch ships ReplicateFiles.bat under tools/fos/bin, that copy
                    // overwrites the one in bin before anything is pushed.
                    if(HAMigrationUtil.isExistInPPM("tools/fos/bin/ReplicateFiles.bat"))
                    {
                        OUT.info("Replication bat file modified. Hence replace it to with old replication bat");
                        Path homeDirPath = Paths.get(UpdateManagerUtil.getServerDir());
                        Path sourcePath = Paths.get(homeDirPath.toString(),"tools","fos","bin","ReplicateFiles.bat");
                        Path destPath = Paths.get(homeDirPath.toString(),"bin","ReplicateFiles.bat");
                        FileUtils.copyFile(sourcePath.toFile(),destPath.toFile());
                        OUT.info("Replication bat file modified successfully");
                    }
                    String remoteInstallationDir = fosProps.getProperty("repl.remoteinstallationDir");
                    // Credentials are used only when repl.usecredentials is "true"; a missing key
                    // defaults to false.
                    Boolean useCredentials = Boolean.valueOf(fosProps.getProperty("repl.usecredentials","false"));
                    String netusePrefix = null;
                    String netuseSuffix = null;
                    if(useCredentials){
                        String shareName = fosProps.getProperty("repl.sharename");
                        String userName = fosProps.getProperty("repl.username");
                        String password = fosProps.getProperty("repl.password");
                        // The prefix maps the peer's share with the configured user and password;
                        // the suffix removes that mapping with /d once both pushes are done.
                        netusePrefix = "net use \"\\\\"+ peerIP +"\\" + shareName + "\" /user:"+userName+" "+ password;
                        netuseSuffix = "net use \"\\\\"+ peerIP +"\\" + shareName + "\" /d";
                        UpdateManagerUtil.executeNetUseCommand(netusePrefix);
                    }
                    // The first push sends only the patch directory, with no exclusion lists.
                    HAMigrationUtil.pushChanges(peerIP,remoteInstallationDir,"patch",null,null);

                    String toExclude = props.getProperty("toExclude","");
                    String toExcludeFiles = props.getProperty("toExcludeFiles","");
                    // jre.lock is always excluded: "a.txt" becomes "jre.lock,a.txt", and an empty
                    // value becomes "jre.lock,".
                    toExcludeFiles = "jre.lock"+","+toExcludeFiles;
                    Path touchFilePath = Paths.get(UpdateManagerUtil.getServerDir(),"patch",version,"pushChanges.txt");
                    File touchFile = touchFilePath.toFile();
                    Properties mirrorProps = new Properties();
                    mirrorProps.put("peerIP",peerIP);
                    mirrorProps.put("remoteInstallationDir",remoteInstallationDir);
                    mirrorProps.put("toExclude",toExclude);
                    mirrorProps.put("toExcludeFiles",toExcludeFiles);
                    // Records the peer, remote directory and exclusion lists in
                    // patch/<version>/pushChanges.txt.
                    FileUtils.writeToFile(touchFile, mirrorProps, "Mirror Properties");

                    OUT.info("creating sync_patch_dir touch file");
                    // The sync_patch_dir marker exists only while the full server-home push runs
                    // and is deleted right after it.
                    File syncPatch = Paths.get(UpdateManagerUtil.getServerDir(),"sync_patch_dir").toFile();
                    syncPatch.createNewFile();

                    String serverHome = UpdateManagerUtil.getServerDir();
                    // Paths are turned into backslash form for the exclusion lists, so "C:/app"
                    // yields the base "C:\app\".
                    serverHome = serverHome.replace("/", "\\");
                    HAMigrationUtil.pushChanges(peerIP,remoteInstallationDir,"",FOSUtil.getList(serverHome+"\\",toExclude),FOSUtil.getList(serverHome+"\\",toExcludeFiles));
                    OUT.info("deleting sync_patch_dir touch file");
                    syncPatch.delete();

                    if(useCredentials)
                    {
                        UpdateManagerUtil.executeNetUseCommand(netuseSuffix);
                    }
                }
                else
                {
                    OUT.info("No other node is present in the system. Hence pushing changes to remote node is skipped");
                }
                // A versionHandler in the passed properties takes precedence over the
                // VersionHandler configuration value; with neither, the run fails with 9.
                String versionHandlerClass = (props.getProperty("versionHandler") != null)?props.getProperty("versionHandler"):PersistenceInitializer.getConfigurationValue("VersionHandler");
                if(versionHandlerClass == null)
                {
                    throw new IllegalArgumentException("PPM cannot be applied without Version Handler class when fos is enabled");
                }
                // The build number is recorded against this node's own configured IP address, not
                // the peer's.
                updateBuildNumber(fos.getFOSConfig().ipaddr(),versionHandlerClass);
            }
            else{
                OUT.info("FOS is not enabled. Hence skipping FOSPostProcessor");
            }

            //update as we have done everything
            UpdateManagerUtil.updateStatus(7);
            returnVal = 1;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            returnVal = 9;
        }
        finally
        {
            try
            {
                PersistenceInitializer.stopDB();
            }
            catch(Exception exp)
            {
                exp.printStackTrace();
                // A failure to stop the database overrides a status of 1 that was already set.
                returnVal = 9;
            }
        }
        OUT.info("Returing from FOSPostProcessor");
        return returnVal;
    }

    private void updateBuildNumber(String ipaddr,String versionHandler) throws Exception{
        OUT.log(Level.INFO, "Entering updateBuildNumber.. Version Handler class :"+versionHandler);
        // Instantiates the class by name through its no-arg constructor; the class must implement
        // VersionHandler, or the cast fails.
        VersionHandler handler = (VersionHandler) Class.forName(versionHandler).newInstance();
        DBUtil.updateBuildNumber(ipaddr,handler.getCurrentBuildNumber());
    }

    public int revert(Properties props)
    {
        OUT.info("Entering FOSPostProcessor Revert");
        int returnVal = 0;
        try
        {
            if (FOS.isEnabled())
            {
                OUT.info("Initializing mickey for FOS revert in PostProcessor");
                UpdateManagerUtil.initializeForRevert(props);
                OUT.info("checking whether peer node is alive");
                // A passing health check means the peer is alive, so the exception makes revert
                // return 9 before status 7 is written.
                if(FOS.standAloneMasterHealthCheck())
                {
                    throw new Exception("Other node is alive. PPM can be applied only if both nodes are down");
                }
                else
                {
                    OUT.info("Peer node is down");
                }
            }
            // Reached when failover is off or the peer is down, and marks status 7 before
            // returning 1.
            UpdateManagerUtil.updateStatus(7);
            returnVal = 1;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            returnVal = 9;
        }
        finally
        {
            try
            {
                PersistenceInitializer.stopDB();
            }
            catch(Exception exp)
            {
                exp.printStackTrace();
                returnVal = 9;
            }
        }
        OUT.info("Exiting revert in FOSPostProcessor");
        return returnVal;

    }

}
