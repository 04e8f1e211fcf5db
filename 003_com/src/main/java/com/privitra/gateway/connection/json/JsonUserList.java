/*
 * Holds user accounts saved as JSON at Config's user-file path, encrypted through JSONFile when
 * Config asks for it. initialize loads the file, adds a UserFileListener monitor to the cleanup
 * task, and falls back to an empty list. A reload comes back through update(UserListInterface),
 * which keeps the session details of users already known. add, update and delete change the users
 * array and write the whole list at once through persistent, which has no lazy mode. getUserByName
 * with a password checks the stored password for local users and LDAP for domain users.
 */
package com.privitra.gateway.connection.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.privitra.LdapAuthenticator;
import com.privitra.gateway.Config;
import com.privitra.gateway.connection.AbstractUserList;
import com.privitra.gateway.connection.User;
import com.privitra.gateway.connection.UserDataManager;
import com.privitra.gateway.connection.UserListInterface;
import com.privitra.TempFileCleaner;
import com.privitra.tools.file.FileMonitorTask;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * User list stored in a json file.
 */
public class JsonUserList extends AbstractUserList {
	
	private final static Logger logger = Logger.getLogger(JsonUserList.class.getName());
	
	public static JsonUserList initialize() {
		
		String filePath = Config.getInstance().getUserFile();
		final File file = new File(filePath);
		boolean exist = file.exists();
		logger.info("***"+filePath+" exists:"+exist);
		JsonUserList list = null;
		if(exist) {
			list = loadFromFile(file);
			// The monitor is added on each call that finds the file, with no static guard as in
			// the server and symlink lists.
			TempFileCleaner.getCleanupTask().addTask(new FileMonitorTask(new UserFileListener(file)));
		}

		if(list ==null) {
			list = new JsonUserList();
			list.users = new User[]{};
		}
		
		return list;
	}
	
	
	/**
	 * Returns null when loading throws or the file is empty. Callers keep their current list in
	 * that case.
	 */
	protected final static JsonUserList loadFromFile(File file) {
		
		JsonUserList userList = null;
		Gson gson = new Gson();

		try {
			userList = JSONFile.load(file, JsonUserList.class, gson, Config.getInstance().isDataEncrypted());
		} catch (Throwable e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
		return userList;
	}

	@Override
	public void update(UserListInterface newList) {
		// The argument must be a JsonUserList, or the cast throws ClassCastException.
		JsonUserList userList = (JsonUserList)newList;
		User[] usrs = userList.users;
		if(usrs == null) {
			usrs = new User[]{};
		} else {
			// retain the session data of users already known
			for(User usr : usrs) {
				User obj = this.getUserByName(usr.name);
				if(obj == null) continue;
				usr.session = obj.session;
				usr.startTime = obj.startTime;
				usr.agent = obj.agent;
				usr.ip = obj.ip;
			}
		}
		this.users = usrs;
		
	}
	
	@Override
	public void onLogin(User user) {
		// nothing to do on login
	}

	private User[] removeUser(int index){
		int len = users.length;
		// An out-of-range index returns the same array. Otherwise a new array one shorter is built
		// around the removed entry.
		if(index<0||index>=len) return users;

		User[] newList = new User[len-1];
		System.arraycopy(users, 0, newList, 0, index);
		System.arraycopy(users, index+1, newList, index, len-index-1);

		return newList;
	}
	
	private final File getUserFile() {
		return new File(Config.getInstance().getUserFile());
	}

	@Override
	public boolean persistent() throws IOException {
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		String json = gson.toJson(this, JsonUserList.class);
		File file = getUserFile();
		JSONFile.save(file, json, Config.getInstance().isDataEncrypted());
		
		// write user file info to config
		if(!Config.getInstance().hasUserFile()){
			Config.getInstance().setUserFile(file.getAbsolutePath());
			Config.getInstance().saveToFile();
			
			UserDataManager.updateUserList(initialize());
		}
		
		return true;
	}

	@Override
	public boolean delete(final String username) throws IOException {
		if(username == null) return false;
		
		final int len = this.users.length;
		for(int i=0;i<len;i++){
			// Only the first user with that name is removed. false is returned without saving when
			// no name matches.
			if (!username.equals(users[i].name)) continue;
			users = removeUser(i);
			return persistent();
		}
		return false;
	}

	@Override
	public boolean add(User pi) throws IOException {
		// Names must be present and unique, because lookup, update and delete all match on name.
		if(pi.name == null || pi.name.length() == 0 ) return false;
		if(getUserByName(pi.name) != null ) {
			logger.severe("User existed:"+pi.name);
			return false;
		}
		final int len = this.users.length;
		User[] newList = new User[len+1];
			System.arraycopy(users, 0, newList, 0, len);
		newList[len] = pi;
		users = newList;
		
		return persistent();
	}

	@Override
	public boolean update(User user) throws IOException {
		final int len = this.users.length;
		for(int i=0;i<len;i++){
			// The stored user with the same name is replaced by the new object as a whole.
			if(!users[i].name.equals(user.name)) continue;
			
			users[i] = user;
			return persistent();
		}
		
		logger.severe("Update user failed, name:"+user.name);
		return false;
	}

	@Override
	public User getUserByName(String username, String password) {
		User user = getUserByName(username);
		if(user == null) return null;

		// Local users must give exactly the stored password. Domain users are checked by
		// LdapAuthenticator against their own domainServer, and on success the given password is
		// kept through setDomainPassword.
		if (!user.isDomainUser) {
			if (user.password.equals(password)) return user;
		}else{
			if (LdapAuthenticator.authenticate(username, password, null, user.domainServer)){
				user.setDomainPassword(password);
				return user;
			}
		}
			
		return null;
	}
}
