/*
 * Appends written bytes to numbered files named basename.N.ext beside basePath, moving to the next
 * number once the bytes written to the current file reach maxSize. The constructor calls rotate()
 * once. With index at 0, that call resumes from the highest-numbered existing file if it is still
 * within maxSize. write is synchronized, so concurrent writes and rotations do not interleave.
 */
package com.privitra;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Comparator;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

public class RotatingFileStore implements PacketSink {
	private OutputStream out;
    private final Path basePath;
    private long index;
    private long maxSize;
    private long currentSize;
    

    private static Logger logger = Logger.getLogger(RotatingFileStore.class.getName());
    /**
     * Example for data.csv: with no numbered files present it opens data.0.csv and sets index to
     * 1. If data.3.csv is the highest and within maxSize, it reopens that file and sets index to
     * 4. If that file is larger, it opens data.4.csv and sets index to 5.
     */
    private void rotate() throws IOException 
    {
        String basename = basePath.getFileName().toString();
        String ext = ".csv";
        int dotIndex = basename.lastIndexOf('.');
        if (dotIndex != -1) {
            ext = basename.substring(dotIndex);
            basename = basename.substring(0, dotIndex);
        }

        if(index == Integer.MAX_VALUE) {
        		index = 0;
        }
        // Counting starts at 0 even when an existing file is reopened.
        currentSize = 0;
        Path newPath = null;
        if (index == 0) {
        		newPath = findLatestFile(basePath.toAbsolutePath().getParent(), basename + '.', ext);
        		if (newPath != null) {
        			index = parseIndex(newPath);
        			if(Files.size(newPath) > maxSize) {
        				newPath = null;
        			}
        			index ++;
            
        		}
        		if(newPath == null) {
        			newPath = basePath.resolveSibling(basename + "." + index + ext);
        			index ++;
        		}
        }else{
        		newPath = basePath.resolveSibling(basename + "." + index + ext);
			index ++;
        }
        if (out != null) { out.close(); }
        if(!Files.exists(newPath)) {
        		Files.createFile(newPath);
        }
        out = Files.newOutputStream(newPath, StandardOpenOption.APPEND);
    }

    public RotatingFileStore(Path basePath, long maxSize) throws IOException 
    {
        this.basePath = basePath;
        this.maxSize = maxSize;
        rotate();
    }
    
    @Override
    public final synchronized void write(byte[] buff, int len) throws IOException {
    		out.write(buff, 0, len);
    		currentSize += len;
    		// Rotation follows the write that reaches maxSize, so a file can pass maxSize by up to
    		// len-1 bytes. With maxSize 100 and 90 bytes written, a 20-byte write leaves 110.
    		if(currentSize >= maxSize) {
    			rotate();
    		}
    }

    @Override
    public final void close() {
    		try {
			out.close();
		} catch (IOException e) {
			logger.log(Level.SEVERE, "FileStore", e);
		}
    }
    
    private static Path findLatestFile(Path dir, String head, String tail) throws IOException {
        try (Stream<Path> stream = Files.list(dir)) {
        		Optional<Path> r = stream
	                .filter(p -> {
	                		if (Files.isDirectory(p)) {
	                		      return false; 
	                		}
	                		String n = p.getFileName().toString();
	                		if (n.startsWith(head) && n.endsWith(tail)) return true;
	                		return false;
	                })
	                .max(Comparator.comparingLong(p -> parseIndex(p)));
            return r.isPresent() ? r.get() : null;
        }
    }
    private static long parseIndex(Path p) {
        String n = p.getFileName().toString();
        int dotExt = n.lastIndexOf('.');
        int dotName = n.lastIndexOf('.', dotExt - 1);
        // Reads the text between the last two dots, so data.12.csv gives 12. A matching name whose
        // middle part is not a number makes parseLong throw, which fails the scan.
        return Long.parseLong(n.substring(dotName+1, dotExt));
    }
    
}
