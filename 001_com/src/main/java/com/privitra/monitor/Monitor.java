/*
 * Turns license-usage and attack callbacks into SNMP notifications. The constructor reads the
 * warning ratio from the config, registers the default SNMP4J security protocols and starts one
 * SnmpAgentService. Each callback then builds an array of variable bindings and hands it to that
 * agent, and exit shuts the agent down. Every binding reuses the same system OID, so a receiver
 * tells the values apart only by their order.
 */
package com.privitra.monitor;

import com.privitra.AgentOids;
import com.privitra.NetworkAttackListener;
import com.privitra.GatewayMibGroup;
import com.privitra.LicenseListener;
import com.privitra.MonitorSink;
import com.privitra.SnmpAgentService;
import com.privitra.gateway.Config;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.VariableBinding;

public class Monitor implements MonitorSink {
	private static final Logger logger = Logger.getLogger(Monitor.class.getName());
	private SnmpAgentService snmpAgent;
	public static LicenseListener licenseChange;
	public static NetworkAttackListener attack;
	private float percentage;

	public Monitor(Config config) {
		this.percentage = config.getSnmpLicenseWarningPercentage();
		this.initSnmpAgent(config);
	}

	/**
	 * An agent is built only when none exists yet. An IOException from creating or starting it is
	 * logged and not rethrown, so the constructor still returns.
	 */
	private void initSnmpAgent(Config config) {
		if (this.snmpAgent == null) {
			try {
				this.snmpAgent = new SnmpAgentService(config);
				SecurityProtocols.getInstance().addDefaultProtocols();
				this.snmpAgent.start();
			} catch (IOException e) {
				logger.log(Level.SEVERE, e.getMessage(), e);
			}
		}

		logger.log(Level.INFO, "SNMP server launched");
	}

	@Override
	public void onAttack(String timeStamp, String ip, String timeOfWeek, String point) {
		VariableBinding[] values = new VariableBinding[]{
				new VariableBinding(AgentOids.systemOid, new OctetString("Attack warning (Spark View)")),
				new VariableBinding(AgentOids.systemOid, new OctetString(point))
		};
		this.snmpAgent.sendNotification(new OctetString(), GatewayMibGroup.eventTimeOid, values);
	}

	/**
	 * Two cases are checked in order. When i has reached total, an out-of-license notification
	 * carries total and i. Otherwise, when the next session would reach the configured share, a
	 * warning carries total and i + 1. Example with total 100 and ratio 0.8: i = 79 gives 80.0 <=
	 * 80.0, so a warning reporting 80 is sent; i = 78 sends nothing; i = 100 sends the
	 * out-of-license notification.
	 */
	@Override
	public void onLicenseChange(int i, int total) {
		int usage = i;
		VariableBinding[] values;
		if (i >= total) {
			values = new VariableBinding[]{
					new VariableBinding(AgentOids.systemOid, new OctetString("No enough license")),
					new VariableBinding(AgentOids.systemOid, new Integer32(total)),
					new VariableBinding(AgentOids.systemOid, new Integer32(usage))
			};
			this.snmpAgent.sendNotification(values);
		} else if ((float) total * this.percentage <= (float) (usage + 1)) {
			values = new VariableBinding[]{
					new VariableBinding(AgentOids.systemOid, new OctetString("License usage warning")),
					new VariableBinding(AgentOids.systemOid, new Integer32(total)),
					new VariableBinding(AgentOids.systemOid, new Integer32(usage + 1))
			};
			this.snmpAgent.sendNotification(values);
		}

	}

	@Override
	public void exit() {
		if (this.snmpAgent != null) {
			this.snmpAgent.shutdown();
		}

	}
}
