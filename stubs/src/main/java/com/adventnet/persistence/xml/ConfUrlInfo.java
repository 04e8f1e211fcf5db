package com.adventnet.persistence.xml;

import java.io.File;
import java.net.URI;
import java.net.URL;

/** Stand-in for the framework's ConfUrlInfo: a module's name and id, and the server folder its conf files are under. */
public class ConfUrlInfo {
    private final String moduleName;
    private final Long moduleId;
    private final URL serverDir;

    public ConfUrlInfo(String moduleName, Long moduleId, URL serverDir) {
        this.moduleName = moduleName;
        this.moduleId = moduleId;
        this.serverDir = serverDir;
    }

    public String getModuleName() {
        return moduleName;
    }

    public Long getModuleId() {
        return moduleId;
    }

    public URL getServerDir() {
        return serverDir;
    }

    /** The path (or file: URL) relative to the server folder (system property server.dir), with forward slashes. */
    public static String getRelativePath(String path) {
        String home = new File(System.getProperty("server.dir", System.getProperty("server.home", "."))).getAbsoluteFile().toPath().normalize().toString();
        File file = path.startsWith("file:") ? new File(URI.create(path)) : new File(path);
        String abs = file.getAbsoluteFile().toPath().normalize().toString();
        String rel = abs.startsWith(home + File.separator) ? abs.substring(home.length() + 1) : abs;
        return rel.replace('\\', '/');
    }

    @Override
    public String toString() {
        return moduleName + "(" + moduleId + ")";
    }
}
