package com.zoho.mickey.ha;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Stand-in for the framework's HAMigrationUtil: the list of files a patch holds (the patch file is
 * the "patchfile" property the patch tool hands on, a zip), and the copy of the installation to the
 * other node's installation folder (remoteInstallationDir, a mounted share of the other node).
 */
public class HAMigrationUtil {
    private static final List<String> PPM_FILES = new ArrayList<>();

    public static void loadPPMFileList(Properties props) throws IOException {
        PPM_FILES.clear();
        String patch = props.getProperty("patchfile");
        if (patch == null) {
            return;
        }
        try (ZipFile zip = new ZipFile(patch)) {
            for (ZipEntry e : java.util.Collections.list(zip.entries())) {
                PPM_FILES.add(e.getName());
            }
        }
    }

    public static boolean isExistInPPM(String path) {
        for (String f : PPM_FILES) {
            if (f.equals(path) || f.endsWith("/" + path)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies server.home/subDir to remoteInstallationDir/subDir, leaving out the folders in
     * excludeDirs and the files in excludeFiles (full paths, either slash).
     */
    public static void pushChanges(String peerIP, String remoteInstallationDir, String subDir, List<String> excludeDirs, List<String> excludeFiles) throws IOException {
        if (remoteInstallationDir == null) {
            throw new IOException("No installation folder of the node " + peerIP);
        }
        Path src = new File(System.getProperty("server.home", "."), subDir).toPath().toAbsolutePath().normalize();
        Path dest = new File(remoteInstallationDir, subDir).toPath();
        try (Stream<Path> paths = Files.walk(src)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                String name = p.toString().replace('\\', '/');
                if (excluded(name, excludeDirs, true) || excluded(name, excludeFiles, false)) {
                    continue;
                }
                Path target = dest.resolve(src.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    private static boolean excluded(String path, List<String> list, boolean prefix) {
        if (list == null) {
            return false;
        }
        for (String e : list) {
            String x = e.replace('\\', '/');
            if (prefix ? path.startsWith(x.endsWith("/") ? x : x + "/") || path.equals(x) : path.equals(x)) {
                return true;
            }
        }
        return false;
    }
}
