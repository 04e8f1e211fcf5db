package com.privitra;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privitra.smb2.filesystem.SMB2FileSystemProvider;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * A chunked upload (the FILE service's binary chunks) written by UploadFileWriter into an SMB2 share
 * of the samba server on this machine, then read back.
 */
class UploadFileWriterSmbTest {

	@Test
	void chunkedUploadIsReadBackUnchanged() throws IOException {
		FileSystem fs = new SMB2FileSystemProvider().newFileSystem(System.getProperty("smb.host", "127.0.0.1"), 445,
				System.getProperty("smb.user", "smbtest"), System.getProperty("smb.password", "Smb#Pass1"), "",
				System.getProperty("smb.share", "testshare"));
		Path root = fs.getPath("\\").resolve("u-" + UUID.randomUUID());
		try {
			byte[] data = new byte[100000];
			for (int i = 0; i < data.length; i++) {
				data[i] = (byte) (i % 251);
			}
			UploadFileWriter writer = new UploadFileWriter("/sub/report.bin", data.length, 1, "report.bin");
			String created = writer.createFile(root, 0);
			assertTrue(created.endsWith("report.bin.uploading"), created);

			assertFalse(writer.write(0, 60000, data, 0));
			assertTrue(writer.write(60000, 40000, data, 60000)); // the last chunk completes the file
			writer.close();

			Path file = root.resolve("sub\\report.bin");
			assertFalse(Files.exists(root.resolve("sub\\report.bin.uploading")));
			assertEquals(data.length, Files.size(file));
			assertArrayEquals(data, Files.readAllBytes(file));
		} finally {
			try (DirectoryStream<Path> ds = Files.newDirectoryStream(root.resolve("sub"))) {
				for (Path p : ds) {
					Files.delete(p);
				}
			}
			Files.delete(root.resolve("sub"));
			Files.delete(root);
			fs.close();
		}
	}
}
