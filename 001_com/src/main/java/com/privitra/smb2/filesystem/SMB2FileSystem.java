/*
 * Binds a java.nio FileSystem to one SMB2 share. The constructor connects to the server,
 * authenticates and opens the share. Afterwards each file operation turns an SMB2Path into a path
 * relative to the share root taken from the URI and calls the matching share method. Checked
 * SMBExceptions from the share are mostly rewrapped as IOException with the same message and
 * cause, while UnsupportedOperationException passes through unchanged. close() tears down at most
 * once: it unregisters the URI from the provider, then closes share and connection.
 */
package com.privitra.smb2.filesystem;

import com.privitra.protocol.smb2.SMBException;
import com.privitra.smb2.client.SMB2Client;
import com.privitra.smb2.client.SMB2Config;
import com.privitra.smb2.client.SMB2Connection;
import com.privitra.smb2.common.SMB2FilePathFileAttributes;
import com.privitra.smb2.common.SMB2Share;
import com.privitra.smb2.file.information.FileIdBothDirectoryInformation;
import com.privitra.smb2.filesystem.utilities.LinkOptions;
import com.privitra.smb2.filesystem.utilities.SMB2PathMatcher;
import com.privitra.smb2.user.UserInfo;
import com.privitra.smb2.utilities.SMB2FileTime;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.AccessMode;
import java.nio.file.CopyOption;
import java.nio.file.DirectoryStream;
import java.nio.file.FileStore;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.nio.file.spi.FileSystemProvider;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class SMB2FileSystem extends FileSystem {

	/**
	 * Advertised through supportedFileAttributeViews() and shared by all instances.
	 */
	private static final Set<String> SUPPORTED_FILE_ATTRIBUTE_VIEWS = new HashSet<>(Arrays.asList("basic"));

	/**
	 * Starts true; close() flips it atomically, so repeated or concurrent closes run the teardown
	 * only once.
	 */
	private AtomicBoolean open = new AtomicBoolean(true);

	private URI uri;

	private SMB2FileSystemProvider provider;

	private Iterable<Path> rootDirectories;

	private FileStore fileStore;

	private Iterable<FileStore> fileStores;

	/**
	 * The URI path, taken as the share root; each SMB2Path is made relative to it before it
	 * reaches the share.
	 */
	private String shareRootDirectory;

	private SMB2Share share;

	/**
	 * Package-private and assigned from connectServer's result, so the constructor's failure path
	 * can tell whether a connection needs closing.
	 */
	SMB2Connection connection;

	public SMB2FileSystem(SMB2FileSystemProvider provider, URI uri, SMB2Config smbConfig) throws SMBException {
		this.provider = Objects.requireNonNull(provider);
		this.fileStore = new SMB2FileStore(this);
		this.fileStores = Collections.singleton(fileStore);
		this.uri = Objects.requireNonNull(uri);
		this.shareRootDirectory = uri.getPath();

		rootDirectories = Collections.singleton(new SMB2Path(this, shareRootDirectory));

		// Order matters: connect to the configured IP, authenticate with the configured user,
		// password and domain, then open the named share, whose handle serves all later
		// operations.
		SMB2Client client = new SMB2Client(smbConfig);
		try {
			connection = client.connectServer(smbConfig.getIP());
			share = connection
					.authenticate(
							new UserInfo(smbConfig.getUserName(), smbConfig.getPassword(), smbConfig.getDomain()))
					.connectShare(smbConfig.getShareName());
		} catch (Exception e) {
			// If connectServer itself failed there is nothing to close. A failure while closing
			// after a later step failed is attached as suppressed, so the original cause stays
			// primary.
			if (connection != null) {
				try {
					connection.close();
				} catch (Exception closeError) {
					e.addSuppressed(closeError);
				}
			}
			throw new SMBException("Failed to connect to SMB server", e);
		}
	}

	@Override
	public FileSystemProvider provider() {
		return provider;
	}

	@Override
	public void close() throws IOException {
		if (open.getAndSet(false)) {
			// The URI is removed from the provider before the network teardown, so an error
			// closing share or connection still leaves this instance unregistered and marked
			// closed.
			provider.removeFileSystem(uri);
			try {
				// The share is closed before the connection it runs on.
				share.close();
				connection.close();
			} catch (IllegalArgumentException | SMBException e) {
				throw new IOException(e.getMessage(), e);
			}
		}
	}

	@Override
	public boolean isOpen() {
		return open.get();
	}

	@Override
	public boolean isReadOnly() {
		return false;
	}

	@Override
	public String getSeparator() {
		return "\\";
	}

	@Override
	public Iterable<Path> getRootDirectories() {
		return rootDirectories;
	}

	@Override
	public Iterable<FileStore> getFileStores() {
		return fileStores;
	}

	@Override
	public Set<String> supportedFileAttributeViews() {
		return SUPPORTED_FILE_ATTRIBUTE_VIEWS;
	}

	@Override
	public Path getPath(String first, String... more) {
		String path = first;
		for (String next : more) {
			// Parts are joined with a backslash and not otherwise normalised: getPath("a", "b")
			// gives a\b, and with no extra parts first is used as is.
			path += getSeparator() + next;
		}
		return new SMB2Path(this, path);
	}

	@Override
	public PathMatcher getPathMatcher(String syntaxAndPattern) {
		return new SMB2PathMatcher(syntaxAndPattern);
	}

	@Override
	public UserPrincipalLookupService getUserPrincipalLookupService() {
		throw new UnsupportedOperationException("Unsupported Operation: getUserPrincipalLookupService.");
	}

	@Override
	public WatchService newWatchService() throws IOException {
		throw new UnsupportedOperationException("Unsupported Operation: newWatchService.");
	}

	public FileStore getFileStore(SMB2Path path) {
		return fileStore;
	}

	public URI createUri(String path) {
		try {
			// Keeps the scheme, user info, host and port of the file system URI, swaps in the
			// given path and drops query and fragment. A path the URI constructor rejects surfaces
			// as IllegalArgumentException.
			return new URI(uri.getScheme(), uri.getUserInfo(), uri.getHost(), uri.getPort(), path, null, null);
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	public URI toUri(SMB2Path smb2Path) throws URISyntaxException {
		// The path is made absolute and normalized before its string becomes the URI path.
		return toUri(((SMB2Path) toAbsolutePath(smb2Path).normalize()).getPath());
	}

	public URI toUri(String path) throws URISyntaxException {
		// Builds the same URI as createUri but leaves URISyntaxException checked for the caller.
		return new URI(uri.getScheme(), uri.getUserInfo(), uri.getHost(), uri.getPort(), path, null, null);
	}

	public SMB2Path toAbsolutePath(SMB2Path path) {
		if (path.isAbsolute()) {
			return path;
		}
		// A relative path whose string already starts with a backslash is rebuilt unchanged;
		// otherwise one is prefixed, so docs\a.txt becomes \docs\a.txt.
		if (path.getPath().startsWith("\\")) {
			return new SMB2Path(this, path.getPath());
		}
		return new SMB2Path(this, "\\" + path.getPath());
	}

	/**
	 * Returns the given path unchanged unless it is a reparse point/symlink,
	 * which is not supported.
	 */
	public Path toRealPath(SMB2Path smb2Path, LinkOption[] options) throws IOException {
		String filePath = smb2Path.getRelativePath(shareRootDirectory);
		try {
			if (share.isSymlink(filePath)) {
				throw new UnsupportedOperationException("Unsupported Operation: toRealPath for a ReparsePoint/Symlink.");
			}
			return smb2Path;
		} catch (UnsupportedOperationException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	public long getTotalSpace() throws IOException {
		return share.getTotalSpace();
	}

	public long getUsableSpace() throws IOException {
		// Usable space is reported as the share's free space.
		return share.getFreeSpace();
	}

	public long getUnallocatedSpace() throws IOException {
		throw new UnsupportedOperationException("Unsupported Operation: getUnallocatedSpace.");
	}

	public void move(SMB2Path source, SMB2Path target, CopyOption... options) throws IOException {
		try {
			// An identity comparison: only paths of this very instance get the server-side move,
			// and any other file system, even another instance on the same share, takes the stream
			// route.
			if (source.getFileSystem() == target.getFileSystem()) {
				share.move(source.getRelativePath(shareRootDirectory), target.getRelativePath(shareRootDirectory),
						options);
			} else {
				// The target belongs to the other file system, which writes it on its own share.
				try (InputStream in = share.newInputStream(source.getRelativePath(shareRootDirectory))) {
					// Files.copy from an InputStream accepts only REPLACE_EXISTING; any other
					// option throws UnsupportedOperationException, which the clause below lets
					// through unchanged.
					Files.copy(in, target, options);
				}
				// The source is deleted only after the copy finished without throwing, so a failed
				// copy leaves the source in place.
				share.delete(source.getRelativePath(shareRootDirectory));
			}
		} catch (UnsupportedOperationException e) {
			throw e;
		} catch (SMBException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	public void copy(SMB2Path source, SMB2Path target, CopyOption... options) throws IOException {
		try {
			if (source.getFileSystem() == target.getFileSystem()) {
				// Same identity test as move, but the source is kept.
				share.copy(source.getRelativePath(shareRootDirectory), target.getRelativePath(shareRootDirectory), options);
			} else {
				// The target belongs to the other file system, which writes it on its own share.
				try (InputStream in = share.newInputStream(source.getRelativePath(shareRootDirectory))) {
					Files.copy(in, target, options);
				}
			}
		} catch (SMBException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	public void delete(SMB2Path smb2Path) throws IOException {
		try {
			share.delete(smb2Path.getRelativePath(shareRootDirectory));
		} catch (UnsupportedOperationException e) {
			throw e;
		}
	}

	public BasicFileAttributes readAttributes(SMB2Path path, LinkOption... options)
			throws IllegalArgumentException, IOException, SMBException {
		// Link options are not passed on; the share's record is converted into the standard
		// attribute type as a snapshot.
		SMB2FilePathFileAttributes fpfa = share.readArributes(path.getRelativePath(shareRootDirectory));
		return new SMB2BasicFileAttributes(fpfa);
	}

	public Map<String, Object> readAttributes(SMB2Path smb2Path, String attributes, LinkOption... options) {
		if (LinkOptions.followSymlink(options)) {
			throw new UnsupportedOperationException("Unsupported Operation: read attributes of symbolic link.");
		} else {
			return null;
		}
	}

	public SeekableByteChannel newByteChannel(SMB2Path path, Set<? extends OpenOption> options,
			FileAttribute<?>[] attrs) throws IOException {
		// Creation attributes are rejected before any request reaches the share.
		if (attrs.length > 0) {
			throw new UnsupportedOperationException(
					"Unsupported Operation: file attribute is not supported in newByteChannel.");
		}
		try {
			return share.newByteChannel(path.getRelativePath(shareRootDirectory), options);
		} catch (UnsupportedOperationException e) {
			throw e;
		} catch (SMBException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	public void createDirectory(SMB2Path dir, FileAttribute<?>[] attrs) throws IOException {
		if (attrs.length > 0) {
			throw new UnsupportedOperationException("Unsupported Operation: create directory with file attribute(s).");
		}
		try {
			share.createDirectory(dir.getRelativePath(shareRootDirectory));
		} catch (UnsupportedOperationException e) {
			throw e;
		} catch (SMBException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	public InputStream newInputStream(SMB2Path path, OpenOption... options) throws IOException {
		try {
			return share.newInputStream(path.getRelativePath(shareRootDirectory), options);
		} catch (UnsupportedOperationException e) {
			throw e;
		} catch (SMBException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	public OutputStream newOutputStream(SMB2Path path, OpenOption... options) throws IOException {
		try {
			return share.newOutputStream(path.getRelativePath(shareRootDirectory), options);
		} catch (UnsupportedOperationException e) {
			throw e;
		} catch (SMBException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	public DirectoryStream<Path> newDirectoryStream(SMB2Path dir, DirectoryStream.Filter<? super Path> filter)
			throws IOException {
		try {
			// The whole listing is fetched here, before the stream exists. The filter is applied
			// later, one entry at a time, as the stream is iterated.
			List<FileIdBothDirectoryInformation> fileInfoList = share
					.listFilesInDirectory(dir.getRelativePath(shareRootDirectory), null);
			return new SMB2DirectoryStream<>(dir, fileInfoList, filter);
		} catch (SMBException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	public boolean isHidden(SMB2Path smb2Path) throws IOException {
		try {
			return share.isHidden(smb2Path.getRelativePath(shareRootDirectory));
		} catch (SMBException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	public boolean exists(SMB2Path path) throws IOException {
		try {
			return share.exists(path.getRelativePath(shareRootDirectory));
		} catch (SMBException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	public void checkAccess(SMB2Path path, AccessMode[] modes) throws IOException {
		// Unlike most methods here, nothing is caught or rewrapped around the share call.
		share.checkAccess(path.getRelativePath(shareRootDirectory), modes);
	}

	public void setTimes(SMB2Path smb2Path, FileTime modifyTime, FileTime acessTime, FileTime createTime)
			throws IOException {
		// All three times are converted up front, so each must be non-null, and FileTime.toMillis
		// drops any precision below a millisecond.
		SMB2FileTime lastModified = SMB2FileTime.ofEpochMillis(modifyTime.toMillis());
		SMB2FileTime lastAccess = SMB2FileTime.ofEpochMillis(acessTime.toMillis());
		SMB2FileTime creation = SMB2FileTime.ofEpochMillis(createTime.toMillis());

		try {
			share.setTimes(smb2Path.getRelativePath(shareRootDirectory), lastModified, lastAccess, creation);
		} catch (SMBException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	public void setAttribute(SMB2Path path, String attribute, Object value, LinkOption... options) throws IOException {
		try {
			// Attribute name, value and link options go to the share as given; only SMBException
			// is rewrapped.
			share.setAttribute(path.getRelativePath(shareRootDirectory), attribute, value, options);
		} catch (SMBException e) {
			throw new IOException(e.getMessage(), e);
		}
	}
}
