/*
 * Connects to a vSphere server, caches its virtual machines and looks them up by name to hand out
 * WebMKS console tickets and the session string. open logs in and fills the cache, which getVM and
 * acquireTicket then search. The cache changes only on open or refresh, so machines added later
 * stay unseen until refresh runs, and open must come before refresh.
 */
package com.privitra.resource.vmware;

import com.vmware.vim25.InvalidProperty;
import com.vmware.vim25.InvalidState;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.VirtualMachine;

import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;

public class Session {
	private String server;
	ManagedEntity[] entities;
	ServiceInstance service;

	/**
	 * Only URLs starting with "https" are kept; anything else throws, and a null server throws
	 * NullPointerException.
	 */
	public Session(String server) {
		if (server.startsWith("https") && server.startsWith("https"))
			this.server = server;
		else {
			throw new RuntimeException("URL must be a HTTP URL");
		}
	}

	public void open(String username, String password) throws RemoteException, MalformedURLException {
		String serverUrl = server.endsWith("/sdk") ? server : server + "/sdk";
		this.service = new ServiceInstance(new URL(serverUrl), username, password, true);
		refresh();
	}

	public VirtualMachine getVM(String name) {
		if (this.entities == null || name == null) {
			return null;
		}
		VirtualMachine vm;
		// Linear scan that returns the first machine whose name matches exactly.
		for (int i = 0, length = this.entities.length; i < length; i++) {
			if(name.equals((vm = (VirtualMachine) this.entities[i]).getName())) {
				return vm;
			}
		}
		return null;
	}

	public ManagedEntity[] getVmEntities() {
		return this.entities;
	}

	public void refresh() throws InvalidProperty, RuntimeFault, RemoteException {
		// Replaces the whole cache, so getVM sees only machines found by this search.
		this.entities = new InventoryNavigator(this.service.getRootFolder()).searchManagedEntities("VirtualMachine");
	}

	public String acquireTicket(String vmName) throws InvalidState, RuntimeFault, RemoteException {
		VirtualMachine vm;
		if ((vm = getVM(vmName)) != null) {
			//Gets WebMksTicket.
			return vm.acquireTicket("webmks").ticket;
		}
		// Unknown names, and calls made before open, both give null.
		return null;
	}

	public String getSesssionStr() {
		String sessionStr = null;
		if (this.service != null) {
			sessionStr = this.service.getServerConnection().getSessionStr();
		}
		return sessionStr;
	}

	public void close() {
		if (this.service != null) {
			this.service.getServerConnection().logout();
		}
	}
}
