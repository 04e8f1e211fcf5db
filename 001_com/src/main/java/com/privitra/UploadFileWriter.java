/*
 * Writes one uploaded file through a seekable channel, first under a ".uploading" name that close
 * renames to the final name. createFile picks the target, settling name clashes by deleting or
 * numbering, and resumes from the size of any leftover ".uploading" file. write then places each
 * chunk at its offset and reports completion once the byte count reaches the declared size; cancel
 * closes the channel without renaming.
 */
package com.privitra;

import com.privitra.gateway.plugin.FileWritterInterface;
import com.privitra.tools.file.PathTool;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UploadFileWriter implements FileWritterInterface {
	private SeekableByteChannel out;
	
	private long bytesWritten = 0;
	private long size = 0;
	private Integer fileId = -1;

	private String name;
	private String encodedName;
	/**
	 * The file being written; it carries a ".uploading" suffix until it is closed.
	 */
	private Path tempPath;
	private final static Logger logger = Logger.getLogger(UploadFileWriter.class.getName());
	/**
	 * A leading "/" is stripped so the name resolves under the root directory rather than as an
	 * absolute path.
	 */
	UploadFileWriter(String fname, long size, int fileId, String encodedName) {
		if(fname.startsWith("/"))
			fname = fname.substring(1);
		name = fname;
		this.size = size;
		this.fileId = fileId;
		this.encodedName = encodedName;
	}

	/**
	 * Renames only when a channel is open, so a second close or a close after cancel leaves the
	 * file as it is; afterwards tempPath points at the final file.
	 */
	@Override
	public void close() {
		try {
			if (out != null) {
				out.close();
				out = null;
				if (tempPath != null) {
					logger.info("src file " + tempPath.toString() + " exists:" + Files.exists(tempPath) + " size:" + Files.size(tempPath));
					String name = this.tempPath.getFileName().toString();
					if(name.endsWith(".uploading")) {
						Path dest = tempPath.resolveSibling(name.substring(0, name.length() - ".uploading".length()));
						Files.move(this.tempPath, dest);
						logger.info("to file " + dest.toString() + " exists:" + Files.exists(dest) + " size:" + Files.size(dest));
						this.tempPath = dest;
					}
				}
			}
		} catch (IOException e) {
			logger.log(Level.SEVERE, e.getLocalizedMessage(), e);
		}
	}

	@Override
	public void cancel() {
		if (out != null) {
			try {
				out.close();
			} catch (IOException e) {
			}
			out = null;
		}
	}

	@Override
	public boolean write(final long offset, long len, byte[] data, int dataOffset) {
		int wlen = 0;
		// Bad arguments return false, which the handler treats as not complete.
		if (offset < 0 || len < 0 || dataOffset < 0 || len > data.length - dataOffset) {
			logger.warning("Invalid write request, offset:" + offset + " length:" + len);
			return false;
		}
		final long end = offset + len;
		try {
			out.position(offset);
			// A channel may write fewer bytes than asked, so the remainder is wrapped again until
			// the whole chunk is written.
			while (len > 0) {
				ByteBuffer buffer = ByteBuffer.wrap(data, dataOffset, (int) len);
				wlen = out.write(buffer);
				dataOffset += wlen;
				len -= wlen;
				bytesWritten += wlen;
			}
		} catch (IOException e) {
			logger.log(Level.SEVERE, e.getLocalizedMessage(), e);
			cancel();
			// After an I/O error the channel is closed without finishing the file, and true is
			// returned so the caller stops asking for more data.
			return true;
		}

		// The chunk that brings the written byte count to the declared size completes the file.
		if (bytesWritten >= size) {
			return true;
		}

		return false;
	}

	@Override
	public String createFile(Path rootDir, int sameNameAction) throws IOException {
		Path path = rootDir.resolve(PathTool.toRelative(name));
		Path pp = path.getParent();

		if (pp != null && !Files.exists(pp))
			Files.createDirectories(pp);
		if (Files.exists(path)){
			boolean deleted = false;
			if(sameNameAction == 1){
				try {
					Files.delete(path);
					deleted = true;
				} catch (Throwable e) {
				}
			}
			if(!deleted || sameNameAction == 0) {
				// create a new file for the original file name
				String filename = path.getFileName().toString();
				String suffix = "";
				int idx = filename.lastIndexOf('.');
				if( (idx) > 0) {
					suffix = filename.substring(idx);
					filename = filename.substring(0, idx);
				}
				
				idx = 0;
				Path newFile = null;
				for(;idx < 9999; ++idx) {
					newFile = path.resolveSibling(filename +"." + idx + suffix);
					if(!Files.exists(newFile))
						break;
				}
				
				if(idx < 9999)
					path = newFile;
				else
					path = null;
			}
		}
		// A leftover .uploading file is reused and its size becomes the offset, so a transfer
		// continues where it stopped.
		Path newFile = path.resolveSibling(path.getFileName().toString() + ".uploading");
		if(!Files.exists(newFile))
			Files.createFile(newFile);
		else	
			bytesWritten = Files.size(newFile);
		this.tempPath = newFile;
		out = Files.newByteChannel(newFile, StandardOpenOption.WRITE);
		logger.info("File created:" + newFile.getFileName() + " exists:" + Files.exists(newFile));
		return newFile.toString();
	}

	@Override
	public int getId() {
		return fileId;
	}

	@Override
	public long getOffset() {
		return bytesWritten;
	}

	@Override
	public long getSize() {
		return size;
	}

	@Override
	public String getEncodedName() {
		return encodedName;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getAbsolutePath() {
		if(tempPath == null)
			return null;
		return tempPath.toAbsolutePath().toString();
	}

}
