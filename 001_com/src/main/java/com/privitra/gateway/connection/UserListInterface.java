package com.privitra.gateway.connection;

/**
 * Interface to the user list: JSON file, LDAP, RADIUS, web feed or a plug-in's list.
 */
public interface UserListInterface {

	/**
	 * @return the user of that name, null when unknown.
	 */
	public User getUserByName(String name);

	/**
	 * @return the user when name and password match, else null.
	 */
	public User getUserByName(String name, String password);

	/**
	 * @return false when the list holds no user, so nobody can sign in.
	 */
	public boolean hasUsers();

	/**
	 * Take over the users of a newly loaded list.
	 */
	public void update(UserListInterface ul);

	/**
	 * Called after a user signed in.
	 */
	public void onLogin(User user);
}
