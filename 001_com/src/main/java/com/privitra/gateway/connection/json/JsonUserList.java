/*
 * Loads the user list from the JSON file named by Config and checks logins against it. initialize
 * returns the file's users, an empty list when there is no file, or a RADIUS or LDAP list when the
 * file names a source. add, update, delete and updatePassword replace entries and call persistent,
 * which writes the whole list at once. update(UserListInterface) swaps in a reloaded list while
 * keeping the session fields of users already present.
 */
package com.privitra.gateway.connection.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.privitra.TempFileCleaner;
import com.privitra.HtmlToRtf;
import com.privitra.gateway.Config;
import com.privitra.gateway.connection.AbstractUserList;
import com.privitra.gateway.connection.LDAPUserList;
import com.privitra.gateway.connection.RaidusUserList;
import com.privitra.gateway.connection.User;
import com.privitra.gateway.connection.UserDataManager;
import com.privitra.gateway.connection.UserListInterface;
import com.privitra.ldap.ActiveDirectory;
import com.privitra.tools.file.FileMonitorTask;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JsonUserList extends AbstractUserList {

	private static final Logger logger = Logger.getLogger(JsonUserList.class
			.getName());

	/**
	 * Set when the file exists with content but did not parse; persistent then throws instead of
	 * replacing it, until update(UserListInterface) clears the flag.
	 */
	private transient boolean loadFailed;

	public static UserListInterface initialize() {
		UserListInterface userList = null;
		Path userFile;
		String userFileName = Config.getInstance().getUserFile();

		try {
			userFile = HtmlToRtf.resolvePath(userFileName);
			boolean exists = Files.exists(userFile);
			logger.info("***" + userFileName + " exists:" + exists);

			if (exists) {
				userList = loadFromFile(userFile);
				// Registers the UserFileListener on the TempFileCleaner schedule; no start call on
				// the schedule is made here.
				TempFileCleaner.scheduleCleanup().addTask(
						new FileMonitorTask(UserFileListener
								.getInstance(userFile)));
			}

			if (userList == null) {
				userList = new JsonUserList();
				((JsonUserList) userList).loadFailed = exists && userFile.toFile().length() > 0;
				((JsonUserList) userList).users = new User[0];
				logger.info("No user authentication");
			} else {
				// A source entry replaces the local users entirely: type "RADIUS" selects
				// RaidusUserList, and any other type, null included, selects LDAPUserList.
				if (((AbstractUserList) userList).source != null) {
					if ("RADIUS"
							.equals(((AbstractUserList) userList).source.type)) {
						userList = new RaidusUserList(
								((AbstractUserList) userList).source);
						logger.info("Loading radius authentication");
					} else {
						userList = new LDAPUserList(
								((AbstractUserList) userList).source);
						logger.info("Loading LDAP authentication");
					}
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "userList", e);
			return null;
		}
		return userList;
	}

	final protected static JsonUserList loadFromFile(Path fullPath) {

		JsonUserList jsonConfig = null;
		Gson gson;
		GsonBuilder builder = new GsonBuilder().disableHtmlEscaping();
		gson = builder.create();

		try {
			jsonConfig = JSONFile.load(fullPath, JsonUserList.class, gson,
					Config.getInstance().isDataEncrypted());
		} catch (Throwable e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
		return jsonConfig;
	}

	@Override
	public void update(UserListInterface newUserList) {

		// The argument must be a JsonUserList; its users become this list's users.
		User[] newUsers = ((JsonUserList) newUserList).users;

		if (newUsers != null) {
			final int length = newUsers.length;
			for (int i = 0; i < length; i++) {
				User newUser = newUsers[i];
				User user;
				// Matching is by name. A user present in both lists keeps session, startTime,
				// agent and ip from the old entry, and users missing from the new list are
				// dropped.
				if ((user = getUserByName(newUser.name)) != null) {
					newUser.session = user.session;
					newUser.startTime = user.startTime;
					newUser.agent = user.agent;
					newUser.ip = user.ip;
				}
			}
		} else {
			newUsers = new User[0];
		}

		this.users = newUsers;
		// Clearing the flag lets persistent write again.
		loadFailed = false;
	}

	@Override
	public void onLogin(User user) {
	}

	private User[] remove(int index) {
		int length = users.length;
		if (index < 0 || index >= length) {
			return users;
		}
		User[] newUsers = new User[length - 1];
		System.arraycopy(users, 0, newUsers, 0, index);
		// Example: with 3 users and index 2, elements 0 and 1 are copied, and the tail copy has
		// length 0.
		System.arraycopy(users, index + 1, newUsers, index, length - index - 1);
		return newUsers;
	}

	private final Path getUserFile() {
		String userFileName = Config.getInstance().getUserFile();
		Path fullPath;
		try {
			fullPath = HtmlToRtf.resolvePath(userFileName);
		} catch (IllegalArgumentException | IOException e) {
			logger.log(Level.SEVERE, "userFile", e);
			return null;
		}
		return fullPath;
	}

	@Override
	public boolean persistent() throws IOException {
		// There is no changed flag or lazy mode here, so each change rewrites the file at once.
		if (loadFailed) {
			throw new IOException("User file could not be loaded, not overwritten: " + getUserFile());
		}

		Gson gson;
		GsonBuilder builder = new GsonBuilder();
		builder.disableHtmlEscaping();
		builder.setPrettyPrinting();
		gson = builder.create();
		String json = gson.toJson(this, JsonUserList.class);
		Path fullPath = getUserFile();

		UserFileListener listener = UserFileListener.getInstance();
		if (listener != null) {
			listener.setIgnorOnce(true);
		}
		JSONFile.save(fullPath, json, Config.getInstance().isDataEncrypted());
		Config config = Config.getInstance();
		// On a first save, the path is stored in Config and the list is rebuilt by initialize,
		// which also registers the monitor.
		if (!config.hasUserFile()) {// 没有则更新内存
			config.setUserFile(fullPath.toString());
			config.saveToFile();// for next startup
			UserDataManager.updateUserList(initialize());
		}
		return true;
	}

	@Override
	public boolean delete(String username) throws IOException {
		if (username == null) {
			return false;
		}
		int length = users.length;
		for (int i = 0; i < length; i++) {
			if (username.equals(users[i].name)) {
				users = remove(i);
				return persistent();
			}
		}
		return false;
	}

	@Override
	public boolean add(User user) throws IOException {
		if (user.name == null || user.name.length() <= 0) {
			return false;
		}

		if (getUserByName(user.name) != null) {
			logger.severe("User existed:" + user.name);
			return false;
		}

		int length = users.length;

		User[] newUsers = new User[length + 1];
		System.arraycopy(users, 0, newUsers, 0, length);

		newUsers[length] = user;
		users = newUsers;
		return persistent();
	}

	@Override
	public boolean update(User user) throws IOException {

		int length = users.length;
		for (int i = 0; i < length; i++) {
			if (users[i].name.equals(user.name)) {
				users[i] = user;
				return persistent();
			}
		}
		logger.severe("Update user failed, name:" + user.name);
		return false;
	}

	@Override
	public boolean updatePassword(User user, String password)
			throws IOException {

		// The caller's User object is changed before update finds the stored entry by name and
		// replaces it. If nothing matches, the object keeps the new password but nothing is saved.
		user.password = password;
		return update(user);
	}

	@Override
	public User getUserByName(String username, String password) {
		User user = getUserByName(username);
		if (user == null) {
			return null;
		}
		// For local users, the supplied password is compared byte for byte with the stored one
		// through MessageDigest.isEqual, whose running time does not depend on where the bytes
		// differ. A null password never matches.
		if (!user.isDomainUser) {
			byte[] stored = user.password.getBytes(StandardCharsets.UTF_8);
			if (password != null && MessageDigest.isEqual(stored,
					password.getBytes(StandardCharsets.UTF_8))) {
				return user;
			}
		} else {
			// Domain users are checked against their domainServer with the protocol named in
			// secProtocol, and the password is stored on the user only after that check succeeds.
			if (ActiveDirectory.verifyUser(username, password, null,
					user.domainServer,
					ActiveDirectory.SecurityProtocols.fromString(user.secProtocol))) {
				user.setDomainPassword(password);
				return user;
			}
		}
		return null;
	}
}
