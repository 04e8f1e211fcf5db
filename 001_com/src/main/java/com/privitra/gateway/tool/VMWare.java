/*
 * Opens a session on the given server with the user and password, gets a ticket for the named
 * virtual machine, and prints it along with the session string.
 */
package com.privitra.gateway.tool;

import com.privitra.resource.vmware.Session;

public class VMWare {

	public static void main(String[] args) {
		if (args.length != 4) {
			System.out.println("usage: serverURL user password vmName");
			return;
		}
		String server = args[0];
		Session session = new Session(server);
		try {
			session.open(args[1], args[2]);
			String ticket = session.acquireTicket(args[3]);
			System.out.println(ticket);
			System.out.println(session.getSesssionStr());
			session.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
