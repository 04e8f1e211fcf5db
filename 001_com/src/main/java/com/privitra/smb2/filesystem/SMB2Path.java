package com.privitra.smb2.filesystem;

import com.privitra.protocol.smb2.SMBException;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.FileSystem;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.ProviderMismatchException;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A path on an SMB2 share. Backslash separates names ("/" is taken as well); a leading backslash
 * makes it absolute, from the share root.
 */
public class SMB2Path implements Path {

	private static final String SEP = "\\";

	private final SMB2FileSystem fileSystem;
	private final String path;

	public SMB2Path(SMB2FileSystem fileSystem, String path) {
		this.fileSystem = fileSystem;
		this.path = path.replace('/', '\\');
	}

	private SMB2Path(SMB2FileSystem fileSystem, boolean absolute, List<String> names) {
		this(fileSystem, (absolute ? SEP : "") + String.join(SEP, names));
	}

	public String getPath() {
		return path;
	}

	private List<String> names() {
		List<String> ret = new ArrayList<>();
		for (String n : path.split("\\\\")) {
			if (!n.isEmpty()) {
				ret.add(n);
			}
		}
		return ret;
	}

	/**
	 * This path relative to the share root directory (the file system URI's path), as the share's
	 * requests name it: no leading separator, "" for the root.
	 */
	public String getRelativePath(String shareRootDirectory) {
		String p = ((SMB2Path) normalize()).path;
		String root = shareRootDirectory == null ? "" : shareRootDirectory.replace('/', '\\');
		while (root.endsWith(SEP)) {
			root = root.substring(0, root.length() - 1);
		}
		if (!root.isEmpty() && (p.equals(root) || p.startsWith(root + SEP))) {
			p = p.substring(root.length());
		}
		while (p.startsWith(SEP)) {
			p = p.substring(1);
		}
		return p;
	}

	public BasicFileAttributes readAttributes() throws IOException {
		try {
			return fileSystem.readAttributes(this);
		} catch (SMBException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	public void setTimes(FileTime lastModifiedTime, FileTime lastAccessTime, FileTime createTime) throws IOException {
		fileSystem.setTimes(this, lastModifiedTime, lastAccessTime, createTime);
	}

	@Override
	public FileSystem getFileSystem() {
		return fileSystem;
	}

	@Override
	public boolean isAbsolute() {
		return path.startsWith(SEP);
	}

	@Override
	public Path getRoot() {
		return isAbsolute() ? new SMB2Path(fileSystem, SEP) : null;
	}

	@Override
	public Path getFileName() {
		List<String> n = names();
		return n.isEmpty() ? null : new SMB2Path(fileSystem, n.get(n.size() - 1));
	}

	@Override
	public Path getParent() {
		List<String> n = names();
		if (n.isEmpty() || (n.size() == 1 && !isAbsolute())) {
			return null;
		}
		return new SMB2Path(fileSystem, isAbsolute(), n.subList(0, n.size() - 1));
	}

	@Override
	public int getNameCount() {
		return names().size();
	}

	@Override
	public Path getName(int index) {
		return new SMB2Path(fileSystem, names().get(index));
	}

	@Override
	public Path subpath(int beginIndex, int endIndex) {
		return new SMB2Path(fileSystem, false, names().subList(beginIndex, endIndex));
	}

	@Override
	public boolean startsWith(Path other) {
		if (!(other instanceof SMB2Path) || other.isAbsolute() != isAbsolute()) {
			return false;
		}
		List<String> mine = names();
		List<String> theirs = ((SMB2Path) other).names();
		return theirs.size() <= mine.size() && mine.subList(0, theirs.size()).equals(theirs);
	}

	@Override
	public boolean endsWith(Path other) {
		if (!(other instanceof SMB2Path) || (other.isAbsolute() && !isAbsolute())) {
			return false;
		}
		List<String> mine = names();
		List<String> theirs = ((SMB2Path) other).names();
		return theirs.size() <= mine.size() && mine.subList(mine.size() - theirs.size(), mine.size()).equals(theirs);
	}

	@Override
	public Path normalize() {
		List<String> out = new ArrayList<>();
		for (String n : names()) {
			if (n.equals(".")) {
				continue;
			}
			if (n.equals("..") && !out.isEmpty() && !out.get(out.size() - 1).equals("..")) {
				out.remove(out.size() - 1);
			} else if (!(n.equals("..") && isAbsolute())) {
				out.add(n);
			}
		}
		return new SMB2Path(fileSystem, isAbsolute(), out);
	}

	@Override
	public Path resolve(Path other) {
		SMB2Path o = toSMB2Path(other);
		if (o.isAbsolute()) {
			return o;
		}
		if (o.path.isEmpty()) {
			return this;
		}
		if (path.isEmpty()) {
			return o;
		}
		return new SMB2Path(fileSystem, path.endsWith(SEP) ? path + o.path : path + SEP + o.path);
	}

	@Override
	public Path resolve(String other) {
		return resolve(new SMB2Path(fileSystem, other));
	}

	@Override
	public Path relativize(Path other) {
		SMB2Path o = toSMB2Path(other);
		List<String> mine = ((SMB2Path) normalize()).names();
		List<String> theirs = ((SMB2Path) o.normalize()).names();
		int common = 0;
		while (common < mine.size() && common < theirs.size() && mine.get(common).equals(theirs.get(common))) {
			common++;
		}
		List<String> rel = new ArrayList<>();
		for (int i = common; i < mine.size(); i++) {
			rel.add("..");
		}
		rel.addAll(theirs.subList(common, theirs.size()));
		return new SMB2Path(fileSystem, false, rel);
	}

	@Override
	public URI toUri() {
		try {
			return fileSystem.toUri(this);
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	@Override
	public Path toAbsolutePath() {
		return fileSystem.toAbsolutePath(this);
	}

	@Override
	public Path toRealPath(LinkOption... options) throws IOException {
		return fileSystem.toRealPath(this, options);
	}

	@Override
	public WatchKey register(WatchService watcher, WatchEvent.Kind<?>[] events, WatchEvent.Modifier... modifiers) {
		throw new UnsupportedOperationException("Unsupported Operation: register.");
	}

	@Override
	public int compareTo(Path other) {
		return path.compareTo(toSMB2Path(other).path);
	}

	private SMB2Path toSMB2Path(Path other) {
		if (!(other instanceof SMB2Path)) {
			throw new ProviderMismatchException();
		}
		return (SMB2Path) other;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof SMB2Path && ((SMB2Path) o).fileSystem == fileSystem && ((SMB2Path) o).path.equals(path);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(new Object[] { fileSystem, path });
	}

	@Override
	public String toString() {
		return path;
	}
}
