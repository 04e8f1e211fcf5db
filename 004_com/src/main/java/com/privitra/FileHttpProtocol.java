/*
 * Serves one HTTP request from files under rootDir, with detours to registered handlers. When
 * basicAuth is set and the Authorization header is missing, handleRequest() sends a basic-auth
 * challenge. Otherwise it offers proxy requests to the "/PXY/" handler, then sends GET and HEAD to
 * serveFile() and POST to the handler registered for the path; any other method gets 405. File
 * paths go through resolveFile(), which rejects anything outside rootDir after normalizing. Files
 * under tempDir are scheduled for deletion, and both streams are closed once the request is done.
 */
package com.privitra;

import com.privitra.http.HttpOutStream;
import com.privitra.http.HttpTool;
import com.privitra.http.RequestHeader;
import com.privitra.http.Response;
import com.privitra.http.handler.HttpHandlerInterface;
import com.privitra.http.handler.HttpHandlerManager;
import com.privitra.http.handler.HttpResponse;
import com.privitra.protocol.HttpHeader;
import com.privitra.proxy.Proxy;
import com.privitra.tools.file.PathTool;
import com.privitra.tools.file.TaskInterface;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

public final class FileHttpProtocol extends AbstractProtocol {

	Path rootDir;
	
	Path tempDir;
	
	boolean allowCache;
	
	public FileHttpProtocol(BufferedInputStream inStream,
			BufferedOutputStream outStream) {
		super(inStream, outStream);

	}

	@Override
	public final void handleRequest() {
		if (basicAuth
				&& (header.getHeader("Authorization") == null)) {
			HttpResponse.sendBaiscAuthReq(new HttpOutStream(output));
		} else {
			HttpHandlerInterface handler = null;

			String method = header.getMethod();
			String path = header.getPath();
			boolean isProxy = Proxy
					.isProxy(header);
			if (isProxy ) {
				try {
					handler = HttpHandlerManager.getHandler("/PXY/");
					if (handler != null) {
						handler.setHeader(header);
						handler.setSource(timeoutable);
						handler.setRootDir(rootDir);
						handler.setSSL(useSsl);
						// A false result drops the handler, so the request falls through to the
						// method dispatch below.
						if (!handler.process(input, output)) {
							handler = null;
						}
					}
				} catch (Exception e) {
					logger.log(Level.SEVERE, "Proxy Handle", e);
					HttpResponse.sendText(new HttpOutStream(
								output), "Proxy Access Error",
								501); 
				}
			}

			if (handler == null) {
				try {
					if ("GET".equals(method)) {
						serveFile(path, false, header);
					} else if ("HEAD".equals(method)) {
						serveFile(path, true, header);
					} else if ("POST".equals(method)) {

						// Here the whole path, query string included, is the handler key;
						// serveFile strips the query before its lookup.
						try {

							handler = HttpHandlerManager
									.getHandler(path);
							if (handler != null) {
								handler.setHeader(header);
								handler.setSSL(useSsl);
								handler.process(input, output);
							} else {
								logger.severe("No Post handler for " + path);
							}
						} catch (Exception e) {
							logger.log(Level.SEVERE, e.getMessage(), e);

							// Rethrown as IOException so the catch below answers with 404 Not
							// Found.
							throw new IOException(
									"Failed to init handler for "
											+ path);
						}
					} else {
						String errMsg = "unsupported method type: " + method;

						HttpResponse.sendText(new HttpOutStream(output), errMsg, 405);
					}
					output.flush();
				} catch (IOException e) {

					logger.log(Level.SEVERE, path, e);
					HttpResponse.sendText(new HttpOutStream(output), "Not Found",
							404);
				}
			}

		}

		// Reached after each branch above, so both streams are closed and the connection carries
		// just one request.
		try {
			output.close();

		} catch (IOException e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}

		try {
			input.close();
		} catch (IOException e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}

	}

	/**
	 * Returns null for a path that leaves rootDir. A directory containing index.html yields that
	 * file, and any other path is returned whether or not it exists.
	 */
	private final Path resolveFile(String fileToLoad) {

		Path file = null;
		String relative = PathTool.toRelative(HttpTool.decode((fileToLoad)));
		file = rootDir.resolve(relative);
		if (!isUnderRoot(file, rootDir))
			return null;
		if (Files.isDirectory(file)) {
			Path welcome = file.resolve("index.html");
			if (Files.exists(welcome))
				return welcome;
		}

		return file;
	}
	
	/**
	 * Normalizing removes "." and ".." segments before the prefix test. With rootDir /srv, the
	 * request ../etc resolves to /srv/../etc, normalizes to /etc and is rejected. Path.startsWith
	 * compares whole name elements, so /srv2 is not under /srv.
	 */
	private static boolean isUnderRoot(Path file,Path rootDir) {
		final Path nfile=file.normalize();
		if (nfile.startsWith(rootDir))
			return true;
		
		return false;
	}
	
	/**
	 * Static form of serveFile without the query handling or temp cleanup. It does the same root
	 * check and index.html lookup, but passes a path outside the root to Response.toStream as
	 * null.
	 */
	public final static boolean sendFile(HttpHeader header,OutputStream output, Path rootDir,boolean head)
			throws IOException {
		String fileToLoad = header.getPath();
		Path file = null;
		String relative = PathTool.toRelative(HttpTool.decode((fileToLoad)));
		file = rootDir.resolve(relative);
		Path welcome = null;
		if (!isUnderRoot(file, rootDir)) {
			file = null;
		} else if (Files.isDirectory(file)) {
			welcome = file.resolve("index.html");
			if (!Files.exists(welcome))
				welcome = null;
		}
	
		if (welcome != null)
			file = welcome;
	
		return Response.toStream(
					file, new HttpOutStream(output),
					false,header,false,false,head);
		
	}

	private void serveFile(String fileToLoad,boolean head, RequestHeader header) throws IOException {
		String path2=fileToLoad;
		int pos;
		// A '?' after the first character splits off the query. For example, /stats?id=3 looks up
		// a handler for /stats; if none is registered, the file /stats is served instead. A '?' at
		// index 0 is left in place.
		if ((pos=fileToLoad.indexOf('?'))>0) {
			fileToLoad=fileToLoad.substring(0,pos);
			
			try {
				HttpHandlerInterface handler = HttpHandlerManager
						.getHandler(fileToLoad);
				if (handler != null) {
					handler.setHeader(header);
					handler.setSSL(useSsl);
					handler.process(input, output);
					return;
				}
			} catch (Exception e) {
				logger.log(Level.SEVERE, e.getMessage(), e);

				throw new IOException(
						"Failed to init handler for "
								+ path2);
			}		
		}
		Path file = resolveFile(fileToLoad);
		if (!Response.toStream(
				file, new HttpOutStream(output),head,header,
				false, allowCache,useSsl)) {
			// A false result from Response.toStream is logged as invalid access. It is also sent
			// to the monitor, unless the path contains "favicon" in any letter case.
			String errMsg = "Client from " + clientIp
					+ " access invalid file:" + path2;
			logger.warning(errMsg);
			if (!path2.toLowerCase().contains("favicon")) {
				reportInvalidAccess(errMsg, clientIp, path2);
			}
			
		}
		
		// files served from the temp directory are removed after a delay
		if (tempDir!=null && file!=null) {
			// When the file sits in a subdirectory of tempDir, clean is set and that subdirectory
			// is removed once empty; tempDir itself is kept. This runs even if sending failed, as
			// long as resolveFile gave a path.
			Path dir=file.getParent();
			if (dir.startsWith(tempDir)) {
				boolean clean = !dir.equals(tempDir);
				TaskInterface task=new TaskInterface() {
					@Override
					public final void execute() {
						if (Files.exists(file)) {
							try {
								Files.delete(file);
								if (clean) {
									Path parent=file.getParent();
									if (PathTool.isDirEmpty(file.getParent()))
										Files.delete(parent);
										
								}
									
								if (logger.isLoggable(Level.FINE))
									logger.fine("Deleted "+file.toString());
							} catch (IOException e1) {
								logger.warning("Failed to delete: "+file.toString());
							}
						}
					}

				};
				// The delay is 5 * 60 * 1000 = 300000 ms, five minutes. The task checks that the
				// file exists first, since it may already be gone by then.
				TaskScheduler2.getInstance().addTask(task, 5 * 60 * 1000,1);
			}
			
		}	
	}
	
	@Override
	public final void stop() {

	}

	/**
	 * Passes the client IP, message and path, with the current time, to the handler registered as
	 * MONITOR. Errors from the lookup or from recording are logged as warnings and do not reach
	 * the caller.
	 */
	private static void reportInvalidAccess(String errMsg, String clientIp,
			String path) {
		try {
			final HttpMonitorHandler handler = HttpHandlerManager
					.getMonitorHandler("MONITOR");
			if (handler != null) {
				Map<String, String> argsMap = new HashMap<String, String>();

				argsMap.put("clientIP", clientIp);
				argsMap.put("errMsg", errMsg);
				argsMap.put("reqPath", path);
				handler.record(argsMap, System.currentTimeMillis());
			}else {
				logger.log(Level.WARNING, "HttpMonitorHandler was not registered.");
			}

		} catch (Exception e) {
			logger.log(Level.WARNING,
					"Failed to get HttpMonitorHandler instance: "
							+ e.getMessage(), e);
		}

	}
}
