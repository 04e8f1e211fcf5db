/*
 * Moves AdventNetPersistence.jar out of server/default/lib into the patch backup directory on
 * install, and moves it back on revert when it is missing from lib. Both build the backup path
 * from server.home plus Patch/<patchversion>/<context>/backup/, taking patchversion and context
 * from the update properties, and both use the moveFile copy-then-delete helper. Each returns 1 on
 * success and 9 if an exception is thrown.
 */
package com.adventnet.persistence;

import com.adventnet.tools.update.PrePostProcessInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.logging.Logger;

public class MickeyliteSetupPostProcessor implements PrePostProcessInterface {

    private static final Logger OUT = Logger.getLogger(MickeyliteSetupPostProcessor.class.getName());

    @Override
    public int install(Properties prprts) {

        int returnValue = 9;
        try {
            String existingFileLocation = System.getProperty("server.home", ".") + "/server/default/lib/AdventNetPersistence.jar";
            File existingFile = new File(existingFileLocation);
            // A missing jar is only logged as severe; install still returns 1.
            if (existingFile.exists()) {//move into the ppm backup directory
                StringBuilder sb = new StringBuilder(System.getProperty("server.home"));
                sb.append("/Patch/");
                sb.append(prprts.getProperty("patchversion"));
                sb.append("/");
                sb.append(prprts.getProperty("context"));
                sb.append("/backup/");
                String backupFileLocation = sb.toString() + "AdventNetPersistence.jar";
                // The move is done as a copy followed by a delete. If the delete fails, the file
                // stays in lib and the install is reported as failed.
                this.moveFile(new File(existingFileLocation), new File(backupFileLocation));
                if (existingFile.exists()) {
                    throw new IOException("\"AdventNetPersistence.jar\" could not be removed from lib.");
                }
            } else {
                OUT.severe("\"AdventNetPersistence.jar\" doesn't exists in product.");
            }
            returnValue = 1;
        } catch (Exception e) {
            returnValue = 9;
            e.printStackTrace();
        }
        return returnValue;
    }

    private void moveFile(File fromFile, File toFile) throws IOException {
        // Missing parent directories of the target are created first so the output stream can open
        // the target file.
        if (!toFile.getParentFile().exists()) {
            toFile.getParentFile().mkdirs();
        }
        OUT.info("Going to move \"" + fromFile.getName() + "\" from \"" + fromFile.getParentFile().getCanonicalPath() + "\" to \"" + toFile.getParentFile().getCanonicalPath() + "\".");
        InputStream inStream = null;
        OutputStream outStream = null;
        try {
            inStream = new FileInputStream(fromFile);
            outStream = new FileOutputStream(toFile);
            byte[] buffer = new byte[1024];
            int length;
            // Copies in 1024-byte chunks until read signals end of stream; both streams are closed
            // in finally even if the copy throws.
            while ((length = inStream.read(buffer)) > 0) {
                outStream.write(buffer, 0, length);
            }
        } finally {
            if (inStream != null) {
                inStream.close();
            }
            if (outStream != null) {
                outStream.close();
            }
        }
        // the source is deleted only once the copy has completed
        if (!fromFile.delete()) {
            // A failed delete is only logged here; install detects it by checking afterwards
            // whether the source still exists.
            OUT.severe("Can't able to delete the file :: \"" + fromFile.getCanonicalPath() + "\"");
        }
    }

    @Override
    public int revert(Properties prprts) {

        int returnValue = 9;
        try {
            String existingFileLocation = System.getProperty("server.home", ".") + "/server/default/lib/AdventNetPersistence.jar";
            File existingFile = new File(existingFileLocation);
            // Restores only when the jar is absent from lib, so an existing jar is never
            // overwritten; a missing backup is logged and revert still returns 1.
            if (!existingFile.exists()) {//Restore from the ppm backup directory
                StringBuilder sb = new StringBuilder(System.getProperty("server.home"));
                sb.append("/Patch/");
                sb.append(prprts.getProperty("patchversion"));
                sb.append("/");
                sb.append(prprts.getProperty("context"));
                sb.append("/backup/");
                String backupFileLocation = sb.toString() + "AdventNetPersistence.jar";
                File backUpFile = new File(backupFileLocation);
                if (backUpFile.exists()) {
                    this.moveFile(backUpFile, existingFile);
                } else {
                    OUT.severe("\"AdventNetPersistence.jar\" doesn't exists in ppm backup.");
                }
            } else {
                OUT.severe("\"AdventNetPersistence.jar\" already exists in product.");
            }
            returnValue = 1;
        } catch (Exception e) {
            returnValue = 9;
            e.printStackTrace();
        }
        return returnValue;
    }

    @Override
    public boolean isFilesToBeBackedUp() {
        // Tells the updater that files are to be backed up; getFilesToModify gives null and
        // getErrorMsg always returns the same generic text.
        return true;
    }

    @Override
    public Object[] getFilesToModify() {
        return null;
    }

    @Override
    public String getErrorMsg() {
        return "Error Occured...";
    }
}
