package com.privitra.smb2.filesystem;

import com.privitra.protocol.smb2.SMBException;
import com.privitra.smb2.client.SMB2Config;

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
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.LinkOption;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.ProviderMismatchException;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.FileAttributeView;
import java.nio.file.spi.FileSystemProvider;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The "smb" file system provider: one {@link SMB2FileSystem} per share connection, each path
 * operation handed to the file system of the path.
 */
public class SMB2FileSystemProvider extends FileSystemProvider {

	private final Map<URI, SMB2FileSystem> fileSystems = new ConcurrentHashMap<>();

	@Override
	public String getScheme() {
		return "smb";
	}

	/**
	 * Connects to the share and signs in; paths of the new file system start at the share root.
	 */
	public FileSystem newFileSystem(String server, int port, String username, String password, String domain,
			String share) throws IOException {
		SMB2Config cfg = new SMB2Config();
		cfg.setConnectInfo(server, port, share, username, password, domain);
		String userInfo = (domain == null || domain.isEmpty() ? "" : domain + ";") + username;
		try {
			URI uri = new URI(getScheme(), userInfo, server, cfg.getPort(), "/", null, null);
			return newFileSystem(uri, cfg);
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	@Override
	public FileSystem newFileSystem(URI uri, Map<String, ?> env) throws IOException {
		if (fileSystems.containsKey(uri)) {
			throw new FileSystemAlreadyExistsException(uri.toString());
		}
		try {
			SMB2FileSystem fs = new SMB2FileSystem(this, uri, SMB2Config.buildFromAttributes(env));
			fileSystems.put(uri, fs);
			return fs;
		} catch (SMBException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	void removeFileSystem(URI uri) {
		fileSystems.remove(uri);
	}

	@Override
	public FileSystem getFileSystem(URI uri) {
		SMB2FileSystem fs = fileSystems.get(uri);
		if (fs == null) {
			throw new FileSystemNotFoundException(uri.toString());
		}
		return fs;
	}

	@Override
	public Path getPath(URI uri) {
		for (Map.Entry<URI, SMB2FileSystem> e : fileSystems.entrySet()) {
			URI k = e.getKey();
			if (k.getHost().equalsIgnoreCase(uri.getHost()) && k.getPort() == uri.getPort()) {
				return e.getValue().getPath(uri.getPath());
			}
		}
		throw new FileSystemNotFoundException(uri.toString());
	}

	private static SMB2Path toSMB2Path(Path path) {
		if (!(path instanceof SMB2Path)) {
			throw new ProviderMismatchException();
		}
		return (SMB2Path) path;
	}

	private static SMB2FileSystem fs(Path path) {
		return (SMB2FileSystem) toSMB2Path(path).getFileSystem();
	}

	@Override
	public SeekableByteChannel newByteChannel(Path path, Set<? extends OpenOption> options, FileAttribute<?>... attrs)
			throws IOException {
		return fs(path).newByteChannel(toSMB2Path(path), options, attrs);
	}

	@Override
	public InputStream newInputStream(Path path, OpenOption... options) throws IOException {
		return fs(path).newInputStream(toSMB2Path(path), options);
	}

	@Override
	public OutputStream newOutputStream(Path path, OpenOption... options) throws IOException {
		return fs(path).newOutputStream(toSMB2Path(path), options);
	}

	@Override
	public DirectoryStream<Path> newDirectoryStream(Path dir, DirectoryStream.Filter<? super Path> filter)
			throws IOException {
		return fs(dir).newDirectoryStream(toSMB2Path(dir), filter);
	}

	@Override
	public void createDirectory(Path dir, FileAttribute<?>... attrs) throws IOException {
		fs(dir).createDirectory(toSMB2Path(dir), attrs);
	}

	@Override
	public void delete(Path path) throws IOException {
		fs(path).delete(toSMB2Path(path));
	}

	@Override
	public void copy(Path source, Path target, CopyOption... options) throws IOException {
		fs(source).copy(toSMB2Path(source), toSMB2Path(target), options);
	}

	@Override
	public void move(Path source, Path target, CopyOption... options) throws IOException {
		fs(source).move(toSMB2Path(source), toSMB2Path(target), options);
	}

	@Override
	public boolean isSameFile(Path path, Path path2) throws IOException {
		return path.toAbsolutePath().normalize().equals(path2.toAbsolutePath().normalize());
	}

	@Override
	public boolean isHidden(Path path) throws IOException {
		return fs(path).isHidden(toSMB2Path(path));
	}

	@Override
	public FileStore getFileStore(Path path) throws IOException {
		return fs(path).getFileStore(toSMB2Path(path));
	}

	@Override
	public void checkAccess(Path path, AccessMode... modes) throws IOException {
		fs(path).checkAccess(toSMB2Path(path), modes);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <V extends FileAttributeView> V getFileAttributeView(Path path, Class<V> type, LinkOption... options) {
		if (type == BasicFileAttributeView.class) {
			return (V) new SMB2BasicFileAttributeView("basic", toSMB2Path(path));
		}
		return null;
	}

	@Override
	@SuppressWarnings("unchecked")
	public <A extends BasicFileAttributes> A readAttributes(Path path, Class<A> type, LinkOption... options)
			throws IOException {
		if (type != BasicFileAttributes.class) {
			throw new UnsupportedOperationException("Unsupported attributes: " + type.getName());
		}
		try {
			return (A) fs(path).readAttributes(toSMB2Path(path), options);
		} catch (SMBException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	@Override
	public Map<String, Object> readAttributes(Path path, String attributes, LinkOption... options) throws IOException {
		return fs(path).readAttributes(toSMB2Path(path), attributes, options);
	}

	@Override
	public void setAttribute(Path path, String attribute, Object value, LinkOption... options) throws IOException {
		fs(path).setAttribute(toSMB2Path(path), attribute, value, options);
	}
}
