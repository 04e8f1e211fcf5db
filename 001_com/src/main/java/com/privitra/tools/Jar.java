/*
 * Finds timestamps for the code behind a class and builds class loaders for module jars.
 * getVersionfinal finds the class resource and cuts its path at ".jar" to open the jar and read
 * the manifest entry's time. When the path has no ".jar", it uses the class file's modification
 * time, and it falls back to a second lookup and then to defVersion. getModifiedTime returns the
 * modification time of the jar or class file, or 0 on any failure. getClassLoader builds a loader
 * over a jar plus its manifest Class-Path entries; loadJar loads every class in a jar through a
 * fresh loader.
 */
package com.privitra.tools;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public class Jar {

    public Date getVersionfinal(Class clazz, Date defVersion) {
        Date version = null;
        try {
            // clazz.getClass() is java.lang.Class, whose loader is the bootstrap loader, reported
            // as null, so the next check uses this class's own loader.
            ClassLoader classLoader = clazz.getClass().getClassLoader();

            if(classLoader == null) {
                classLoader = getClass().getClassLoader();
            }

            if(classLoader == null) {
                classLoader = ClassLoader.getSystemClassLoader();
            }

            String className = clazz.getName().replace('.', '/');
            URL classRes = classLoader.getResource(className + ".class");

            if(classRes != null) {
                // For a jar URL the path looks like "file:/dir/x.jar!/com/a/B.class". Cutting
                // after the first ".jar" leaves "file:/dir/x.jar", a URI that File accepts; for a
                // plain file URL the path is the class file itself.
                String manifestUri = classRes.getPath();
                String jarPartStr = ".jar";

                int jarIndex = manifestUri.indexOf(jarPartStr);
                if(jarIndex != -1) {
                    String jarUriStr = manifestUri.substring(0, jarIndex + jarPartStr.length());
                    JarFile jarFile = new JarFile(new File(new URI(jarUriStr)));

                    try {
                        JarEntry manifestEntry = jarFile.getJarEntry("META-INF/MANIFEST.MF");
                        // A jar without a manifest makes getJarEntry return null; the resulting
                        // exception is caught below and version stays null.
                        long verTimeStamp = manifestEntry.getTime();

                        version = new Date(verTimeStamp);
                    } finally {
                        jarFile.close();
                    }
                } else {
                    File classFile = new File(manifestUri);
                    version = new Date(classFile.lastModified());
                }
            }
        } catch(Throwable e) {
            // version remains null.
            e.printStackTrace();
        }

        if(version == null) {
            try {
                // Any failure in this second lookup is printed and leaves version null, so
                // defVersion is returned.
                URL url = clazz.getClass().getResource(clazz.getClass().getCanonicalName().replace('.', '/') + ".class");
                File f = new File(url.toURI());
                version = new Date(f.lastModified());
            } catch(Throwable e) {
                e.printStackTrace();
            }
        }

        if(version == null) {
            version = defVersion;
        }

        return version;
    }

    /**
     * 
     * @param clazz
     * @return the time when the module file (jar or zip) is modified.
     */
    public long getModifiedTime(Class clazz) {
        // Uses this class's own loader, so a class visible only to another loader returns 0;
        // lastModified also gives 0 for a missing file.
        try {
            ClassLoader loader = getClass().getClassLoader();
            String className = clazz.getName().replace('.', '/');

            URL classRes = loader.getResource(className + ".class");
            if(classRes == null) {
                return 0;
            }
            File f = new File(classRes.getPath());
            // For "jar:" URLs the connection gives the URL of the jar file itself, so the jar's
            // time is reported rather than the entry's.
            if("jar".equals(classRes.getProtocol())) {
                URL jarUrl = ((JarURLConnection) classRes.openConnection()).getJarFileURL();
                f = new File(jarUrl.toURI());
            }
            return f.lastModified();
        } catch(Throwable t) {
            return 0;
        }
    }

    public static ClassLoader getClassLoader(File module) throws IOException {
        List<URL> urlList = new ArrayList<URL>(5);
        JarFile moduleJar = new JarFile(module);
        urlList.add(module.toURI().toURL());

        Manifest manifest = moduleJar.getManifest();
        if(manifest != null) {
            // Manifest attribute names compare case-insensitively, so this matches "Class-Path".
            // Entries are split on whitespace and resolved against the jar's directory:
            // "lib/a.jar" becomes <dir>/lib/a.jar.
            String classPath = manifest.getMainAttributes().getValue("class-path");
            if(classPath != null) {
                String[] urls = classPath.split("\\s+");
                for(String _url : urls) {
                    File f = new File(module.getParentFile(), _url);
                    urlList.add(f.toURI().toURL());
                }
            }
        }

        ClassLoader classLoader = ClassLoader.getSystemClassLoader();

        // The module itself is always in the list, so this always returns a URLClassLoader whose
        // parent is the system loader.
        if(urlList.size() > 0) {
            classLoader = new URLClassLoader(urlList.toArray(new URL[urlList.size()]), ClassLoader.getSystemClassLoader());
        }
        return classLoader;
    }

    public static void loadJar(File moduleJar) throws IOException,
            ClassNotFoundException {
        ClassLoader parent = ClassLoader.getSystemClassLoader();
        ClassLoader module = URLClassLoader.newInstance(new URL[] { moduleJar.toURI()
                .toURL() }, parent);

        JarFile jar = new JarFile(moduleJar);
        try {
            Enumeration<JarEntry> jarEntries = jar.entries();

            while(jarEntries.hasMoreElements()) {
                JarEntry entry = jarEntries.nextElement();
                if(entry.isDirectory()) {
                    continue;
                }

                String name = entry.getName();

                if(name.endsWith(".class")) {
                    // Turns "com/a/B.class" into "com.a.B"; replace removes every ".class"
                    // occurrence, not only the suffix.
                    String className = name.replace(".class", "");
                    className = className.replace('/', '.');
                    // loadClass delegates to the parent first, so a class also on the system class
                    // path comes from there. Failures propagate, and the jar is still closed by
                    // the finally block.
                    module.loadClass(className);
                }
            }
        } finally {
            jar.close();
        }
    }
}
