package com.privitra.smb2.filesystem;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.privitra.smb2.client.SMB2Config;
import com.privitra.smb2.common.SMB2Dialect;

/**
 * The SMB2 file system as the FILE service opens it (FileServiceHandler.initSMB): negotiate, NTLM
 * sign-in and tree connect to a samba share on this machine, then list, write and read files.
 * Needs the samba share that .ci/run sets up (see the README): share "testshare", user smbtest;
 * samba requires signing there, so every request after the sign-in is signed.
 */
class SMB2FileSystemTest {

	static final String HOST = System.getProperty("smb.host", "127.0.0.1");
	static final String USER = System.getProperty("smb.user", "smbtest");
	static final String PASSWORD = System.getProperty("smb.password", "Smb#Pass1");
	static final String SHARE = System.getProperty("smb.share", "testshare");

	static FileSystem fs;
	static Path dir;

	@BeforeAll
	static void connect() throws IOException {
		fs = new SMB2FileSystemProvider().newFileSystem(HOST, 445, USER, PASSWORD, "", SHARE);
		dir = fs.getPath("\\").resolve("t-" + UUID.randomUUID());
		Files.createDirectory(dir);
	}

	@AfterAll
	static void close() throws IOException {
		if (fs != null) {
			try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir)) {
				for (Path p : ds) {
					Files.delete(p);
				}
			}
			Files.delete(dir);
			fs.close();
		}
	}

	@Test
	void writesListsAndReadsBackAFile() throws IOException {
		byte[] data = new byte[150000]; // more than two 64 KiB requests
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) (i * 31);
		}
		Path file = dir.resolve("upload.bin");
		try (OutputStream out = Files.newOutputStream(file)) {
			out.write(data);
		}

		List<String> names = new ArrayList<>();
		try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir)) {
			for (Path p : ds) {
				names.add(p.getFileName().toString());
			}
		}
		assertEquals(List.of("upload.bin"), names);
		assertTrue(Files.isDirectory(dir));
		assertFalse(Files.isDirectory(file));
		assertFalse(Files.readAttributes(file, BasicFileAttributes.class).isOther());
		assertEquals(data.length, Files.size(file));
		assertArrayEquals(data, Files.readAllBytes(file));
	}

	@Test
	void listsADirectoryThatTakesSeveralReplies() throws Exception {
		Path many = Files.createDirectory(dir.resolve("many"));
		for (int i = 0; i < 20; i++) {
			Files.createFile(many.resolve("f" + i + ".txt"));
		}
		SMB2Config cfg = new SMB2Config();
		cfg.setConnectInfo(HOST, 445, SHARE, USER, PASSWORD, "");
		cfg.put("transactBufferSize", 1024); // a few entries per reply
		List<String> names = new ArrayList<>();
		try (FileSystem small = new SMB2FileSystemProvider().newFileSystem(new URI("smb", USER, HOST, 445, "/", null, null), cfg);
				DirectoryStream<Path> ds = Files.newDirectoryStream(small.getPath("\\" + dir.getFileName() + "\\many"))) {
			for (Path p : ds) {
				names.add(p.getFileName().toString());
			}
		}
		for (int i = 0; i < 20; i++) {
			Files.delete(many.resolve("f" + i + ".txt"));
		}
		Files.delete(many);
		assertEquals(20, names.size(), names.toString());
	}

	@Test
	void signsWithTheSmb3KeyAndMacWhenSmb3IsNegotiated() throws Exception {
		SMB2Config cfg = new SMB2Config();
		cfg.setConnectInfo(HOST, 445, SHARE, USER, PASSWORD, "");
		cfg.setDialects(SMB2Dialect.SMB_3_0); // samba requires signing, so every request after the sign-in is signed
		byte[] data = "signed with SMB 3.0".getBytes(StandardCharsets.US_ASCII);
		try (FileSystem smb3 = new SMB2FileSystemProvider().newFileSystem(new URI("smb", USER, HOST, 445, "/", null, null), cfg)) {
			Path file = smb3.getPath("\\" + dir.getFileName() + "\\smb3.txt");
			Files.write(file, data);
			assertArrayEquals(data, Files.readAllBytes(file));
			Files.delete(file);
		}
	}

	@Test
	void missingPathIsReportedAsMissing() {
		Path missing = dir.resolve("no-such-file.txt");
		assertFalse(Files.exists(missing));
		assertThrows(NoSuchFileException.class, () -> Files.readAllBytes(missing));
		assertThrows(IOException.class, () -> Files.newDirectoryStream(dir.resolve("no-such-dir")));
	}

	@Test
	void wrongPasswordIsRefused() {
		IOException e = assertThrows(IOException.class,
				() -> new SMB2FileSystemProvider().newFileSystem(HOST, 445, USER, PASSWORD + "x", "", SHARE));
		assertTrue(e.getMessage().contains("Failed to connect to SMB server"), e.getMessage());
	}

	@Test
	void pathsThatClimbAboveTheRootLeaveIt() {
		// FileServiceHandler.getFile serves a path only while it stays under its root directory.
		Path root = fs.getPath("\\docs");
		assertTrue(root.resolve("a\\..\\b.txt").normalize().startsWith(root));
		assertFalse(root.resolve("..\\secret.txt").normalize().startsWith(root));
		assertEquals("docs\\b.txt", ((SMB2Path) root.resolve("a/../b.txt")).getRelativePath("/"));
	}

	@Test
	void uriCredentialsKeepAPlus() throws Exception {
		SMB2Config cfg = SMB2Config.fromURI(new URI("smb://DOM;smb+user:Pass+1@" + HOST + "/" + SHARE));
		assertEquals("smb+user", cfg.getUserName());
		assertEquals("Pass+1", cfg.getPassword());
	}

	@Test
	void movesAndCopiesAFileToAnotherFileSystem() throws Exception {
		SMB2Config cfg = new SMB2Config();
		cfg.setConnectInfo(HOST, 445, SHARE, USER, PASSWORD, "");
		// the same share, its paths written with the share name in front as its URI says
		try (FileSystem other = fs.provider().newFileSystem(new URI("smb", USER, HOST, 445, "/" + SHARE, null, null), cfg)) {
			Path source = Files.writeString(dir.resolve("to-move.txt"), "moved");
			Files.copy(source, other.getPath("\\" + SHARE + "\\" + dir.getFileName() + "\\copied.txt"));
			Files.move(source, other.getPath("\\" + SHARE + "\\" + dir.getFileName() + "\\moved.txt"));
		}
		assertFalse(Files.exists(dir.resolve("to-move.txt")));
		assertEquals("moved", Files.readString(dir.resolve("moved.txt")));
		assertEquals("moved", Files.readString(dir.resolve("copied.txt")));
		Files.delete(dir.resolve("moved.txt"));
		Files.delete(dir.resolve("copied.txt"));
	}
}
