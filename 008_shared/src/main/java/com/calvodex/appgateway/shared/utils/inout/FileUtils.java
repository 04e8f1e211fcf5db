package com.calvodex.appgateway.shared.utils.inout;

import com.calvodex.appgateway.shared.utils.CommonUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

public class FileUtils {
    private static final Logger LOGGER = Logger.getLogger(FileUtils.class.getName());

    private static String serverHome = CommonUtils.getCurrentFileParentPath.get();

    /**
     * @return | AppGateway Server Home Path
     * @apiNote | This API will return AppGatway Server Home Path
     */
    public static String getServerHome(){
        // Retried on every call while empty, so a failed lookup during class init does not stick.
        if(CommonUtils.isEmptyString.test(serverHome)){
            serverHome = CommonUtils.getCurrentFileParentPath.get();
        }

        return serverHome;
    }

    /**
     * @apiNote | Contains IO Stream related FileUtils
     */
    public static class io{
        /**
         * @apiNote | This API loads properties from a file
         * @param path | path of the file which contains properties
         * @return | key-value properties
         */
        public static Properties loadPropertiesFromFile(String path){
            Properties properties = new Properties();
            try {
                File confFile = new File(path);
                if (confFile.exists()) {
                    try(FileInputStream fileInputStream = new FileInputStream(confFile)){
                        // A missing file is not an error. The caller gets an empty Properties
                        // object, and read or parse failures are only logged at INFO.
                        properties.load(fileInputStream);
                    }
                    catch(Exception exception){
                        LOGGER.log(Level.INFO, exception.getMessage(), exception);
                    }
                }
            } catch (Exception exception) {
                LOGGER.log(Level.INFO, exception.getMessage(), exception);
            }

            return properties;
        }

        /**
         * @apiNote | Creates a new file if it does not exist. Please handle the file i/o operation in the custom handler logic
         * @param path | Target file which has to be created, updated or overwitten
         * @param append | True/False. True - Append the contents to the existing. False- Overwrite the existing contents
         * @param exec | This will hold the custom logic and operations by using {@link FileOutputStream}
         * @throws IOException
         */
        public static void fileWriter(File path, Boolean append, Consumer<FileOutputStream> exec) throws IOException {
            // The stream is closed after exec returns, so the consumer must not keep or use it
            // afterwards. Exceptions the consumer throws propagate unchanged.
            try(FileOutputStream writeStream = new FileOutputStream(path, append)){
                exec.accept(writeStream);
            }
        }
    }

    /**
     * @apiNote | Contains NIO using {@link Files} related FileUtils
     */
    public static class nio{
        
        /**
         * @apiNote | This API returns the file content from the path, with the lines joined without separators
         * @param path | File to read
         * @return | File contents
         * @throws IOException
         */
        public static String fileReader(File path) throws IOException {
            StringBuilder result = new StringBuilder();
            // Lines are appended with no separator, so "a\nb" reads back as "ab". Bytes that are
            // not valid UTF-8 make reading fail.
            try(Stream<String> stream = Files.lines(Paths.get(path.toURI()), StandardCharsets.UTF_8)){
                stream.forEach(result::append);
            }
            return result.toString();
        }

        /**
         * @apiNote | Writes the content into the file; does nothing if the file is not writable
         * @param filePath | Target file path
         * @param append | True - append the contents. False - truncate the existing contents
         * @param content | Input contents to write the file
         * @throws IOException
         */
        public static void fileWriter(Path filePath, Boolean append, String content) throws IOException {
            // Returns silently when an existing path is not writable. A file that does not
            // exist yet is created below.
            if(Files.exists(filePath) && !Files.isWritable(filePath)){
                return;
            }

            if(!append){
                Files.write(filePath, content.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
                return;
            }
            
            // Append mode creates the file if it does not exist yet.
            Files.write(filePath, content.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
    }

    /**
     * @apiNote | this will create a File path String ({privilegedPath}/{newPath}) with system OS specific path scector
     * @param segments | Paths
     * @return | Returns a string (ex:/system/user/repository/admin/AppGataway_Network)
     */
    public static String buildPathString(String... segments) {
        StringBuilder path = new StringBuilder();
        // Every segment gets a trailing separator, and the last one is trimmed below. For example
        // ("a","b") gives "a/b/" and then "a/b" on Unix.
        Arrays.stream(segments).forEach(pathSeg -> {path.append(pathSeg).append(File.separator);});
        // With no segments the builder is empty, and setting the length to -1 throws.
        path.setLength(path.length()-1);
        return path.toString();
    }

    /**
     * @apiNote | Checks if file or directory is accessible.
     * @param serverHome | For cross check (AppGateway Home)
     * @param fullFilePath | Full file or folder path needs to check
     * @param isFileReadOnly | True / False. if need check read access 
     * @param isDirReadOnly | True / False. if need check read access 
     * @return | True / False for exception while returning false.
     */
    public static boolean isFileAccessAllowed(String serverHome, String fullFilePath, boolean isFileReadOnly, boolean isDirReadOnly){
        boolean isAccessible = false;
        File file = new File(fullFilePath);

        try {
            // Anything outside serverHome is always denied, whatever the permissions are.
            if(isFileInsideHomeDir(serverHome, fullFilePath)){
                if(file.isFile()) {
                    // In read mode a file also needs serverHome to be writable unless
                    // isDirReadOnly is true. In write mode only the file's own write permission is
                    // checked.
                    isAccessible = isFileReadOnly ? (file.canRead() && (isDirReadOnly || new File(serverHome).canWrite())) : file.canWrite();
                }else if(file.isDirectory()){
                    isAccessible = isFileReadOnly ? Files.isReadable(file.toPath()) : file.canWrite();
                }else if(!file.exists()){
                    // A path that does not exist yet is judged by the access rights on serverHome,
                    // where it would be created.
                    isAccessible = isFileReadOnly ? Files.isReadable(new File(serverHome).toPath()) : new File(serverHome).canWrite();
                }
            }
        } catch (IOException exception) {
            LOGGER.log(Level.SEVERE, "Exception while checking file accessibility", exception);
        }
        
        return isAccessible;
    }

    /**
     * @apiNote | this API is crosschecking that if fullFilePath is inside homeDir or not
     * @param serverHome | For cross check (AppGateway Home)
     * @param fullFilePath | Full file or folder path needs to check
     * @return | true / false;
     * @throws IOException
     */
    public static boolean isFileInsideHomeDir(String serverHome, String fullFilePath) throws IOException{
        // Path-component comparison, so a sibling directory sharing the name prefix is not treated as inside
        if(!(new File(fullFilePath).getCanonicalFile().toPath().startsWith(new File(serverHome).getCanonicalFile().toPath()))) { 
            return false;
        }
        return true;
    }
}
