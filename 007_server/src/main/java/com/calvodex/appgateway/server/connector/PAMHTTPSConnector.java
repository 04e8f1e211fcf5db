/*
 * Calls the command server over HTTP for session connection details, the netty port, join checks
 * and session lifecycle events, and moves recorded session files into backup folders.
 * onSessionCreated caches the server's constructed file names under "A_" plus the audit id and
 * adds that id to the comma-joined "auditIds" index entry. onSessionTerminate later hands the file
 * to a five-thread pool running moveRecordingFile, which copies it to a primary folder (configured
 * or default), deletes the source, drops the audit id from the cache only if that delete succeeds,
 * and copies on to an optional secondary folder. Ids still cached are replayed synchronously by
 * moveFilesOnStartup. Every destination is checked by isFileAccessAllowed, which keeps it inside a
 * home folder by canonical path.
 */
package com.calvodex.appgateway.server.connector;

import com.calvodex.appgateway.server.admin.CommandServerDetails;
import com.calvodex.appgateway.server.components.connection.http.AppGatewayHttpProvider;
import com.calvodex.appgateway.server.components.connection.http.AppGatewayURLConnection;
import com.calvodex.appgateway.server.components.connection.primary.wmsnioclient.AtSocketClient;
import com.calvodex.appgateway.server.components.secure.AgAuthProvider;
import com.calvodex.appgateway.server.resources.ApplicationProperty;
import com.calvodex.appgateway.shared.constants.HttpMethod;
import com.calvodex.appgateway.shared.utils.AppGatewayLogger;
import com.calvodex.appgateway.shared.utils.inout.ConsoleOut;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;
import java.util.logging.Level;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class PAMHTTPSConnector {

	/**
	 * Volatile so other threads see the latest value; it is true only after getNettyServerPort
	 * read the port from the server, and stays false when the default port was used.
	 */
	public static volatile boolean isNettyPortFetched = false;
	private static final AppGatewayLogger LOGGER = AppGatewayLogger.getLogger(PAMHTTPSConnector.class.getName());

	/**
	 * Sends a HTTPS request to get the connection details of the given session.
	 * @return the "RESPONSE-DATA" object, or an empty JSONObject on failure
	 */
	public static JSONObject getConnectionDetails(String sessionIdentifier) {
		try {
			String url = CommandServerDetails.getActiveHttpURL();
			AppGatewayURLConnection connObj = AppGatewayHttpProvider.getConnectionObject()
					.getUrlConnectionObject(new URL(url + "?requestType=getConnectionDetails&sessionIdentifier=" + sessionIdentifier), HttpMethod.GET);
			// Each request to the command server carries the current session token from
			// AgAuthProvider in this header.
			connObj.setRequestHeader("session-secret-indentity",AgAuthProvider.getInstance().getSessionToken());
			JSONObject response = connObj.getResponseJson();
			// getJSONObject throws when "RESPONSE-DATA" is missing or not an object, which lands
			// in the catch and yields the empty object.
			return response.getJSONObject("RESPONSE-DATA");
		} catch (Exception ex) {
			LOGGER.exception(ex);
		}
		return new JSONObject();
	}


	/**
	 * Sends a HTTPS request to get the Port Details for Netty Server.
	 */
	
	public static void getNettyServerPort() {
        try {
            // Reset until the port has been fetched successfully.
            isNettyPortFetched = false;
            String url = CommandServerDetails.getActiveHttpURL();
            String param = "?requestType=getNettyServerPort";
            AppGatewayURLConnection connObj = AppGatewayHttpProvider.getConnectionObject()
                    .getUrlConnectionObject(new URL(url + param), HttpMethod.GET);
            connObj.setRequestHeader("session-secret-indentity", AgAuthProvider.getInstance().getSessionToken());
            JSONObject response = connObj.getResponseJson();
            // A missing "RESPONSE-DATA" or "nettyPort" throws here, so the catch sets the default
            // port and the fetched flag stays false.
            int port = response.getJSONObject("RESPONSE-DATA").getInt("nettyPort");
            LOGGER.info("[PAMHTTPSConnector.getNettyServerPort]: Fetched PSM port from server: " + port);
            AtSocketClient.setNettyPort(String.valueOf(port));
            isNettyPortFetched = true;
        } catch (Exception ex) {
            LOGGER.exception(ex);
            ConsoleOut.println("Error while fetching PSM port, setting to default port value");
            // The fallback comes from the "ag.pam_psm_port" property, or "8289" when that property
            // is unset.
            String port = ApplicationProperty.getString("ag.pam_psm_port", "8289");
            AtSocketClient.setNettyPort(port);
        }
    }

	
	/**
	 * Returns true only when the server call and every cache write succeed; any exception is
	 * logged and gives false, and then no cache entry exists, so onSessionTerminate will not move
	 * the file.
	 */
	public static boolean onSessionCreated(String auditId, String fileName,
			int numericId, String sessionId, String dnsName, String orgId, String isMSPAdmin, String pmpRdpIdentifier) {
		try {
			String url = CommandServerDetails.getActiveHttpURL();
			String params = "&fileName=" + URLEncoder.encode(fileName, "UTF-8") + "&numericId=" + numericId
					+ "&sessionId=" + sessionId + "&PMPRDPIDENTIFIER=" + pmpRdpIdentifier;
			AppGatewayURLConnection connObj = AppGatewayHttpProvider.getConnectionObject()
					.getUrlConnectionObject(new URL(url + "?requestType=onSessionCreate" + params), HttpMethod.POST);
			connObj.setRequestHeader("session-secret-indentity",
					AgAuthProvider.getInstance().getSessionToken());
			JSONObject response = connObj.getResponseJson();
			// "constructedFileName" holds a JSON string, parsed into an object; moveRecordingFile
			// later reads its "home" and "primary" keys along with the "auditId" added below.
			JSONObject constructedFileNames = new JSONObject(
					response.getJSONObject("RESPONSE-DATA").getString("constructedFileName"));
			constructedFileNames.put("auditId", auditId);
			constructedFileNames.put("fileName", fileName);
			constructedFileNames.put("server", dnsName);
			constructedFileNames.put("orgId", orgId);
			constructedFileNames.put("isMSPAdmin", isMSPAdmin);
			AtSocketClient.cache.putAsync("A_" + auditId, constructedFileNames);
			JSONObject jsonObject = AtSocketClient.cache.get("auditIds");
			// The index is one comma-joined string; a missing "keys" gives "" from optString and
			// takes the else branch.
			String auditIds = jsonObject != null ? jsonObject.optString("keys") : null;
			if (auditIds != null && !auditIds.isEmpty()) {
				// Going through a HashSet drops duplicates but not order: "a1,a2" plus "a2" stays
				// two ids, while "a1,a2" plus "a3" may be stored as "a3,a1,a2".
				Set<String> auditIdSet = new HashSet<>(Arrays.asList(auditIds.split(",")));
				auditIdSet.add(auditId);
				auditIds = String.join(",", auditIdSet);
				JSONObject idObject = new JSONObject();
				idObject.put("keys", auditIds);
				AtSocketClient.cache.put("auditIds", idObject);
			} else {
				JSONObject idObject = new JSONObject();
				idObject.put("keys", auditId);
				AtSocketClient.cache.put("auditIds", idObject);
			}
			LOGGER.log(Level.FINEST, "File Name stored in cache to move later");
			return true;
		} catch (Exception ex) {
			LOGGER.exception(ex);
		}
		return false;
	}
	
	/**
	 * The response body is ignored, so true only means the POST returned without an exception.
	 */
	public static boolean onSessionLogin(String sessionId, String pmpRdpIdentifier) {
		try {
			String url = CommandServerDetails.getActiveHttpURL();
			String params = "?requestType=onSessionLogin&sessionId=" + sessionId + "&PMPRDPIDENTIFIER=" + pmpRdpIdentifier;
			AppGatewayURLConnection connObj = AppGatewayHttpProvider.getConnectionObject()
					.getUrlConnectionObject(new URL(url + params), HttpMethod.POST);
			connObj.setRequestHeader("session-secret-indentity",
					AgAuthProvider.getInstance().getSessionToken());
			connObj.getResponseJson();
			return true;
		} catch (Exception ex) {
			LOGGER.exception(ex);
		}
		return false;
	}

	/**
	 * The file move is queued before the POST and runs in the background, so termination is
	 * reported without waiting for it; on failure the cache entries remain, because only a
	 * successful source delete removes them, and moveFilesOnStartup picks them up.
	 */
	public static void onSessionTerminate(String sessionId, String auditId, long fileLength,
			String fileName, boolean isValidSession, String pmpRdpIdentifier) {
		try {

			JSONObject constructedFileNames = AtSocketClient.cache.get("A_" + auditId);
			if (constructedFileNames != null) {
				moveRecordedFileToTargetFolder(fileName, constructedFileNames);
			}

			String url = CommandServerDetails.getActiveHttpURL();
			String params = "?requestType=onSessionTerminate&sessionId=" + sessionId + "&fileLength=" + fileLength
					+ "&isValidSession=" + isValidSession + "&PMPRDPIDENTIFIER=" + pmpRdpIdentifier;
			AppGatewayURLConnection connObj = AppGatewayHttpProvider.getConnectionObject()
					.getUrlConnectionObject(new URL(url + params), HttpMethod.POST);
			connObj.setRequestHeader("session-secret-indentity",
					AgAuthProvider.getInstance().getSessionToken());
			connObj.getResponseJson();
		} catch (Exception ex) {
			LOGGER.exception(ex);
			LOGGER.log(Level.SEVERE, "Left out recorded file movement will be triggered on restart");
		}
	}

	
	public static boolean isValidJoinRequest(String numericId, String sessionId) {
		try {
			String url = CommandServerDetails.getActiveHttpURL();
			String params = "?requestType=isValidJoinRequest&numericId=" + numericId + "&sessionIdentifier=" + sessionId;
			AppGatewayURLConnection connObj = AppGatewayHttpProvider.getConnectionObject()
					.getUrlConnectionObject(new URL(url + params), HttpMethod.GET);
			connObj.setRequestHeader("session-secret-indentity",
					AgAuthProvider.getInstance().getSessionToken());
			JSONObject response = connObj.getResponseJson();
			// Returns the server's "isValidJoin" flag; a missing key or any request failure gives
			// false.
			return response.getJSONObject("RESPONSE-DATA").getBoolean("isValidJoin");
		} catch (Exception ex) {
			LOGGER.exception(ex);
		}
		return false;
	}

	/**
	 * Runs at most five file moves at once; further moves queue until a thread frees.
	 */
	static final ExecutorService EXECUTOR_SERVICE = Executors.newFixedThreadPool(5);
	/**
	 * Read once at class load, this flag gates the INFO trace logs of the move.
	 */
	private static final boolean IS_DEBUG_ON = ApplicationProperty.getBoolean("app_gateway.enable_debug", false);
	/**
	 * Default backup folder, resolved against the working directory as "../recorded_files".
	 */
	static final String DEFAULT_TARGET_FOLDER_PATH = ".." + File.separator + "recorded_files";


	/**
	 * The file's relative path is whatever follows the "home" prefix in "primary": home
	 * "/data/rec" and primary "/data/rec/org1/s1.mp4" split into "" and "/org1/s1.mp4", and that
	 * second part is appended to each base folder. Pattern.quote makes backslashes and dots in
	 * home match literally. If primary does not contain home, splitPath has one element,
	 * splitPath[1] throws, and the outer catch logs it without moving anything.
	 */
	static BiConsumer<String, JSONObject> moveRecordingFile = (sourceFileName, destinationFileMap) -> {
		try {
			File source = new File(sourceFileName);
			// Both slash kinds become the platform separator, so home and primary are compared in
			// one form.
			String homePrimaryPath = destinationFileMap.getString("home").replace("/", File.separator)
					.replace("\\", File.separator);
			String primaryPath = destinationFileMap.getString("primary");
			String normalizedPrimaryPath = primaryPath.replace("/", File.separator).replace("\\", File.separator);
			String[] splitPath = normalizedPrimaryPath.split(Pattern.quote(homePrimaryPath));
			boolean isDestinationDirectoryAvailable = false;

			// When this property is unset, only the default location is tried as the primary
			// target.
			String recordedFilePath = ApplicationProperty.getString("ag.session.recorded_files_primary_path", null);
			String defaultLocationFullPath = DEFAULT_TARGET_FOLDER_PATH + File.separator + splitPath[1];
			File destination = new File(defaultLocationFullPath);
			boolean isDefaultLocationUsed = true;

			if (recordedFilePath != null) {
				File destinationFileFromProperties = new File(recordedFilePath + File.separator + splitPath[1]);
				try {
					File parentFile = destinationFileFromProperties.getParentFile();
					// The check runs before mkdirs, so no folders are created outside the
					// configured base; a refusal is caught below and leaves the default path in
					// place.
					if(!isFileAccessAllowed(recordedFilePath, destinationFileFromProperties.getPath(), false, false)) {
						throw new Exception("File access not allowed for destination path");
					}
					// mkdirs returns false when the folder already exists, so isDirectory is also
					// checked before the configured path counts as available.
					boolean isParentMkdirs = parentFile != null ? parentFile.mkdirs() : false;
					isDestinationDirectoryAvailable = parentFile != null ? (isParentMkdirs || (parentFile.isDirectory())) : false;
					if (isDestinationDirectoryAvailable) {
						destination = destinationFileFromProperties;
						isDefaultLocationUsed = false;
					}
					if (IS_DEBUG_ON) {
						LOGGER.log(Level.INFO, "PAMHTTPSConnector: primaryPath - " + recordedFilePath);
						if (parentFile != null) {
							LOGGER.log(Level.INFO, "PAMHTTPSConnector: parentFile.mkdirs() - " + isParentMkdirs);
							LOGGER.log(Level.INFO,
									"PAMHTTPSConnector: parentFile.exists() - " + parentFile.exists());
							LOGGER.log(Level.INFO,
									"PAMHTTPSConnector: parentFile.isDirectory() - " + parentFile.isDirectory());
						}
						LOGGER.log(Level.INFO, "PAMHTTPSConnector: isDestinationDirectoryAvailable - "
								+ isDestinationDirectoryAvailable);
					}
				} catch (Exception e) {
					LOGGER.exception(e);
				}
			}

			// Here the destination is still the default path, since isDefaultLocationUsed turns
			// false only together with a usable configured folder; a refused check throws to the
			// outer catch and nothing is moved.
			if (!isDestinationDirectoryAvailable) {
				if (isDefaultLocationUsed) {
					File defaultLocation = new File(DEFAULT_TARGET_FOLDER_PATH);
					defaultLocation.mkdirs();
					if(!isFileAccessAllowed(DEFAULT_TARGET_FOLDER_PATH, destination.getPath(), false, false)) {
						throw new Exception("File access not allowed for destination path");
					}
				} else {
					if(!isFileAccessAllowed(recordedFilePath, destination.getPath(), false, false)) {
						throw new Exception("File access not allowed for destination path");
					}
				}
				isDestinationDirectoryAvailable = destination.getParentFile().mkdirs() || (destination.getParentFile().isDirectory());
				if (IS_DEBUG_ON) {
					LOGGER.log(Level.INFO,
							"PAMHTTPSConnector: destination directory path set to default - "
									+ defaultLocationFullPath);
				}
			}

			if (source.exists() && isDestinationDirectoryAvailable) {
				try {

					try {
						// Access is checked again right before the copy, against whichever base
						// folder the destination belongs to.
						if (isDefaultLocationUsed) {
							File defaultLocation = new File(DEFAULT_TARGET_FOLDER_PATH);
							defaultLocation.mkdirs();
							if(!isFileAccessAllowed(DEFAULT_TARGET_FOLDER_PATH, destination.getPath(), false, false)) {
								throw new Exception("File access not allowed for destination path");
							}
						} else {
							if(!isFileAccessAllowed(recordedFilePath, destination.getPath(), false, false)) {
								throw new Exception("File access not allowed for destination path");
							}
						}
						// REPLACE_EXISTING overwrites an earlier copy with the same name instead
						// of failing.
						Files.copy(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
						if (IS_DEBUG_ON) {
							LOGGER.log(Level.INFO, "Recording file copied to primary backup location");
						}
						// The audit id leaves the cache only when the source is really deleted;
						// otherwise the entry stays and moveFilesOnStartup retries it.
						if (source.delete()) {
							removeAuditIdFromCacheKey(destinationFileMap.getString("auditId"));
						}
						if (IS_DEBUG_ON) {
							LOGGER.log(Level.INFO, "Deleted recorded file after copying to primary");
						}

					} catch (Exception e) {

						LOGGER.exception(e);
						// A failure at the default location is rethrown to the outer catch,
						// skipping the secondary copy; a failure at the configured folder retries
						// once at the default location.
						if (isDefaultLocationUsed) {
							throw new Exception("File could not be moved to default location");
						}
						File defaultLocation = new File(DEFAULT_TARGET_FOLDER_PATH);
						defaultLocation.mkdirs();
						destination = new File(defaultLocationFullPath);

						if(!isFileAccessAllowed(DEFAULT_TARGET_FOLDER_PATH, destination.getPath(), false, false)) {
							throw new Exception("File access not allowed for destination path");
						}

						isDestinationDirectoryAvailable = destination.getParentFile().mkdirs()
								|| (destination.getParentFile().isDirectory());

						if (isDestinationDirectoryAvailable) {
							Files.copy(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
							if (IS_DEBUG_ON) {
								LOGGER.log(Level.INFO, "Recording file copied to default backup location");
							}
							if (source.delete()) {
								removeAuditIdFromCacheKey(destinationFileMap.getString("auditId"));
							}
							if (IS_DEBUG_ON) {
								LOGGER.log(Level.INFO, "Deleted recorded file after copying to default location");
							}
						}
					}

					// The secondary copy is taken from destination, the primary copy, since the
					// source may already be deleted; if no primary copy was written, Files.copy
					// throws and the catch below logs it.
					String secondaryLocation = ApplicationProperty
							.getString("ag.session.recorded_files_secondary_path", null);

					if (secondaryLocation != null) {

						File secondary = new File(secondaryLocation + File.separator + splitPath[1]);
						File secondaryParent = secondary.getParentFile();

						if(!isFileAccessAllowed(secondaryLocation, secondary.getPath(), false, false)) {
							throw new Exception("File access not allowed for secondary path");
						}

						boolean isSecondaryParentMkdirs = secondaryParent.mkdirs();

						if (IS_DEBUG_ON) {
							LOGGER.log(Level.INFO,
									"PAMHTTPSConnector: secondaryPath - " + secondary.toPath());
							LOGGER.log(Level.INFO,
									"PAMHTTPSConnector: secondary.getParentFile().mkdir() - "
							+ isSecondaryParentMkdirs);
							LOGGER.log(Level.INFO,
									"PAMHTTPSConnector: secondary.getParentFile().exists() - "
									+ secondaryParent.exists());
							LOGGER.log(Level.INFO,
									"PAMHTTPSConnector: secondary.getParentFile().isDirectory() - "
									+ secondaryParent.isDirectory());
						}

						// When the secondary parent folder neither was created nor exists, the
						// copy is skipped with only a debug log.
						if (!isSecondaryParentMkdirs && !secondaryParent.isDirectory()) {

							if (IS_DEBUG_ON) {
								LOGGER.log(Level.INFO,
										"Secondary location does not exist / not accessible - " + secondary.toPath());
							}

						} else {
							try {
								Files.copy(destination.toPath(), secondary.toPath(),
										StandardCopyOption.REPLACE_EXISTING);
								if (IS_DEBUG_ON) {
									LOGGER.log(Level.INFO, "Copied recording file to secondary");
								}
							} catch (Exception e) {
								// A failed secondary copy is logged at INFO and leaves the primary
								// copy and the cache unchanged.
								LOGGER.log(Level.INFO,
										"Exception while moving file to backup location - " + secondary.toPath());
							}
						}

					} else {

						if (IS_DEBUG_ON) {
							LOGGER.log(Level.INFO, "Secondary location is not configured");
						}

					}

				} catch (Exception ex) {
					LOGGER.exception(ex);
				}

			} else if(!isDestinationDirectoryAvailable) {

				// Either case leaves the cache entry in place, so the file is tried again at the
				// next startup.
				LOGGER.log(Level.SEVERE, "Destination directory not available - " + destinationFileMap);
			} else {
				LOGGER.log(Level.SEVERE, "Source file does not exist - " + sourceFileName);
			}
		} catch (Exception ex) {
			LOGGER.exception(ex);
		}
	};

	private static void moveRecordedFileToTargetFolder(String sourceFile, JSONObject destinationFile) {
		LOGGER.log(Level.FINEST, "Going to start moving recorded files ...");
		// Returns at once; the lambda catches its own exceptions, so the returned Future is not
		// needed.
		EXECUTOR_SERVICE.submit(() -> {
			moveRecordingFile.accept(sourceFile, destinationFile);
		});
	}


	/**
	 * Rewrites the index without the id and deletes its "A_" entry; when the index is absent or
	 * empty nothing is removed, including that entry. Removing "a2" from "a1,a2" stores "a1", and
	 * removing the last id stores "".
	 */
	private static void removeAuditIdFromCacheKey(String auditId) {
		JSONObject keys = AtSocketClient.cache.get("auditIds");
		String auditIds = keys != null ? keys.optString("keys") : "";
		if (auditIds != null && !auditIds.isEmpty()) {
			Set<String> auditIdSet = new HashSet<>(Arrays.asList(auditIds.split(",")));
			auditIdSet.remove(auditId);
			keys = new JSONObject();
			keys.put("keys", String.join(",", auditIdSet));
			AtSocketClient.cache.put("auditIds", keys);
			AtSocketClient.cache.remove("A_" + auditId);
		}
	}

	/**
	 * Runs on the calling thread, one id after another. An id whose "A_" entry is gone is just
	 * dropped from the index; otherwise the session is reported as ended and the file is moved.
	 */
	public static void moveFilesOnStartup() {
		JSONObject keys = AtSocketClient.cache.get("auditIds");
		String auditIds = keys != null ? keys.optString("keys") : "";
		LOGGER.log(Level.INFO, "AuditIds to be moved - " + auditIds);
		if (auditIds != null && !auditIds.isEmpty()) {
			// The ids are copied into a local set, so removeAuditIdFromCacheKey can rewrite the
			// cached index during the loop.
			Set<String> auditIdSet = new HashSet<>(Arrays.asList(auditIds.split(",")));
			for (String auditId : auditIdSet) {
				try {
					JSONObject fileNameObject = AtSocketClient.cache.get("A_" + auditId);
					if (fileNameObject == null) {
						removeAuditIdFromCacheKey(auditId);
					} else {
						String sourceFileName = fileNameObject.getString("fileName");
						// The entry stored by onSessionCreated holds "server", not
						// "dnsNameForRecSessionTable", so "server" is read when the other is absent.
						String dnsName = fileNameObject.has("dnsNameForRecSessionTable")
								? fileNameObject.getString("dnsNameForRecSessionTable")
								: fileNameObject.getString("server");
						String orgId = fileNameObject.getString("orgId");
						String isMSPAdmin = fileNameObject.getString("isMSPAdmin");
						try {
							markSessionAsEnded(auditId, sourceFileName, dnsName, orgId, isMSPAdmin);
						}catch(Exception e) {
							LOGGER.exception(e);
							// When the server cannot be told the session ended, the move is
							// skipped and the id stays cached for the next startup.
							continue;
						}
						moveRecordingFile.accept(sourceFileName, fileNameObject);
					}
				} catch (Exception ex) {
					LOGGER.exception(ex);
				}
			}

		}
	}


	/**
	 * File.length returns 0 for a missing file, so the server then gets fileLength=0; any request
	 * failure is thrown to the caller.
	 */
	private static void markSessionAsEnded(String auditId, String fileName, String dnsName, String orgId, String isMSPAdmin) throws Exception {
		String url = CommandServerDetails.getActiveHttpURL();
		long fileLength = new File(fileName).length();
		String param = "?requestType=sessionEnded&auditId=" + auditId + "&fileLength=" + fileLength + "&dnsName="
				+ dnsName + "&orgId=" + orgId + "&isMSPAdmin=" + isMSPAdmin;
		AppGatewayURLConnection connObj = AppGatewayHttpProvider.getConnectionObject()
				.getUrlConnectionObject(new URL(url + param), HttpMethod.POST);
		connObj.setRequestHeader("session-secret-indentity", AgAuthProvider.getInstance().getSessionToken());
		connObj.getResponseJson();
	}

	/**
	 * Returns true only when the path lies inside homeDir and the permission check passes: an
	 * existing file needs read access (plus a writable home unless isDirReadOnly) or write access,
	 * a folder needs read or write access, and a path that does not exist yet is judged by homeDir
	 * itself. Every call in this class passes false, false, so each one tests write access, for
	 * example a new destination passes when homeDir is writable.
	 */
	public static boolean isFileAccessAllowed(String homeDir, String fullFilePath, boolean isFileReadOnly, boolean isDirReadOnly) {
		boolean isAccessible = false;
		File file = new File(fullFilePath);
		try {
			if(isFileInsideHomeDir(homeDir, fullFilePath)) {
				if (file.isFile()) {
					isAccessible = isFileReadOnly ? (file.canRead() && (isDirReadOnly || new File (homeDir).canWrite())) : file.canWrite();
				} else if (file.isDirectory()) {
					isAccessible = isFileReadOnly ? Files.isReadable(file.toPath()) : file.canWrite();
				} else if (!file.exists()){
					isAccessible = isFileReadOnly ? Files.isReadable(new File (homeDir).toPath()) : new File (homeDir).canWrite();
				}
			}
		} catch (IOException ioException) {
			LOGGER.exception(ioException);
		}
		return isAccessible;
	}
	
	/**
	 * Canonical paths resolve ".", ".." and symbolic links, so "/data/rec/../other/f" becomes
	 * "/data/other/f" and fails for home "/data/rec"; a failed canonicalization throws
	 * IOException, which isFileAccessAllowed treats as denied.
	 */
	public static boolean isFileInsideHomeDir(String homeDir, String filePath) throws IOException{
		String homePath = new File(homeDir).getCanonicalPath();
		String canonicalFilePath = new File(filePath).getCanonicalPath();
		// Compare against the home path plus a separator so sibling folders sharing its prefix are not accepted
		return canonicalFilePath.equals(homePath)
				|| canonicalFilePath.startsWith(homePath.endsWith(File.separator) ? homePath : homePath + File.separator);
	}

}
