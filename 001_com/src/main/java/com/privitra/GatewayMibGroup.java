/*
 * Publishes four SNMP scalars for the gateway (a status string and three counts) and registers
 * them with an MOServer. Each scalar gets a lookup listener that rewrites its value just before
 * the server answers. The status listener fills in "running" when the text is empty, and the three
 * count listeners copy the current figures from ClientManager. The factory constructor must build
 * the scalars before registerMOs is called.
 */
package com.privitra;

import com.privitra.gateway.client.ClientManager;

import org.snmp4j.agent.DuplicateRegistrationException;
import org.snmp4j.agent.MOGroup;
import org.snmp4j.agent.MOServer;
import org.snmp4j.agent.MOServerLookupEvent;
import org.snmp4j.agent.mo.DefaultMOFactory;
import org.snmp4j.agent.mo.MOFactory;
import org.snmp4j.agent.mo.MOScalar;
import org.snmp4j.log.LogAdapter;
import org.snmp4j.log.LogFactory;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;

public class GatewayMibGroup implements MOGroup {
	private static final LogAdapter LOGGER = LogFactory
			.getLogger(GatewayMibGroup.class);

	private MOFactory factory = DefaultMOFactory.getInstance();
	/**
	 * Scalar instance OIDs (trailing 0) under enterprise 58667, branch 10.1.1: entries 1 to 4 are
	 * status, clients, license and connections.
	 */
	private static OID statusOid = new OID(new int[] { 1, 3, 6, 1, 4, 1, 58667,
			10, 1, 1, 1, 0 });
	private static OID clientsOid = new OID(new int[] { 1, 3, 6, 1, 4, 1, 58667,
			10, 1, 1, 2, 0 });
	private static OID licenseOid = new OID(new int[] { 1, 3, 6, 1, 4, 1, 58667,
			10, 1, 1, 3, 0 });
	private static OID connectionsOid = new OID(new int[] { 1, 3, 6, 1, 4, 1,
			58667, 10, 1, 1, 4, 0 });

	public static final OID eventOid = new OID(new int[] { 1, 3, 6, 1, 4, 1,
			58667, 10, 1, 2, 0, 1 });
	public static final OID eventTimeOid = new OID(new int[] { 1, 3, 6, 1, 4, 1,
			58667, 10, 1, 2, 0, 2 });

	private MOScalar<OctetString> statusScalar;
	private MOScalar<Integer32> clientsScalar;
	MOScalar<Integer32> licenseScalar;
	private MOScalar<Integer32> connectionsScalar;

	/**
	 * Leaves every scalar null, so only the factory constructor gives a group that registerMOs can
	 * register.
	 */
	protected GatewayMibGroup() {
	}

	public GatewayMibGroup(MOFactory factory) {
		this();
		
		// The factory argument builds the scalars, not the factory field. The status scalar starts
		// with a null value and the SNMPv2-TC DisplayString textual convention.
		statusScalar = factory.createScalar(statusOid,
				factory.createAccess(9),
				null, "SNMPv2-TC", "DisplayString");

		// Count scalars start at zero; their listeners replace that value on each lookup.
		clientsScalar = factory.createScalar(clientsOid,
				factory.createAccess(9),
				new Integer32());
		licenseScalar = factory.createScalar(licenseOid,
				factory.createAccess(9),
				new Integer32());
		connectionsScalar = factory.createScalar(connectionsOid,
				factory.createAccess(9),
				new Integer32());
	}

	@Override
	public void registerMOs(MOServer server, OctetString context)
			throws DuplicateRegistrationException {
		// Each listener is registered with its scalar as the filter, so it fires only for lookups
		// of that object.
		server.register(statusScalar, context);
		server.addLookupListener(new NoOpLookupListener() {
			@Override
			public final void queryEvent(MOServerLookupEvent e) {
				e.getLookupResult();
				String value = GatewayMibGroup.this.statusScalar.getValue()
						.toString();
				// Sets the default only when the text is empty, so a status written elsewhere is
				// kept.
				if (value == null || value.length() == 0) {
					GatewayMibGroup.this.statusScalar.setValue(new OctetString(
							"running"));
				}
			}
		}, statusScalar);
		server.register(clientsScalar, context);
		server.addLookupListener(new NoOpLookupListener() {
			@Override
			public final void queryEvent(MOServerLookupEvent e) {
				e.getLookupResult();
				int value = GatewayMibGroup.this.clientsScalar.getValue()
						.toInt();
				ClientManager manager = ClientManager.getInstance();
				// Reads ClientManager on every lookup, so an SNMP GET sees the count at query time
				// rather than a cached one.
				GatewayMibGroup.this.clientsScalar.setValue(new Integer32(manager.getTotalClients()));
			}
		}, clientsScalar);
		server.register(licenseScalar, context);
		server.addLookupListener(new NoOpLookupListener() {
			@Override
			public final void queryEvent(MOServerLookupEvent e) {
				e.getLookupResult();
				int value = GatewayMibGroup.this.licenseScalar.getValue()
						.toInt();
				ClientManager manager = ClientManager.getInstance();
				// The license scalar reports ClientManager's total concurrent license number.
				GatewayMibGroup.this.licenseScalar.setValue(new Integer32(manager.getTotalConcurrentLicenseNumber()));
			}
		}, licenseScalar);
		server.register(connectionsScalar, context);
		server.addLookupListener(new NoOpLookupListener() {
			@Override
			public final void queryEvent(MOServerLookupEvent e) {
				e.getLookupResult();
				int value = GatewayMibGroup.this.connectionsScalar.getValue()
						.toInt();
				ClientManager manager = ClientManager.getInstance();
				// Uses the same getTotalClients figure as the clients scalar, so the two objects
				// report equal values.
				GatewayMibGroup.this.connectionsScalar.setValue(new Integer32(manager.getTotalClients()));
			}
		}, connectionsScalar);
	}

	@Override
	public void unregisterMOs(MOServer server, OctetString context) {
		// Removes the scalars in the order registerMOs added them, under the same context.
		server.unregister(statusScalar, context);
		server.unregister(clientsScalar, context);
		server.unregister(licenseScalar, context);
		server.unregister(connectionsScalar, context);
	}

}
