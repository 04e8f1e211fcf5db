package com.privitra.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.privitra.gateway.GatewayConf;

import java.net.DatagramSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * The monitor that SparkGateway loads starts the SNMP agent on the configured address, and an SNMP
 * manager reads the gateway's values with the shipped agent config (community "public").
 */
class MonitorSnmpTest {
	@TempDir
	static Path dir;
	private static Monitor monitor;
	private static int port;
	private static Path conf;
	private static final String[] agentFiles = { "snmp-agent.bc", "snmp-agent.cfg" };
	private static boolean[] existed = new boolean[agentFiles.length];

	@BeforeAll
	static void start() throws Exception {
		for (int i = 0; i < agentFiles.length; i++)
			existed[i] = Files.exists(Paths.get(agentFiles[i]));
		try (DatagramSocket s = new DatagramSocket(0)) {
			port = s.getLocalPort();
		}
		conf = dir.resolve("gateway.conf");
		Files.writeString(conf, "snmp.getSetAddr=udp:127.0.0.1/" + port + "\nsnmp.mib=" + Paths.get("001_com/conf/snmp-agent.properties").toAbsolutePath()
				+ "\nsnmp.tableSizeLimit=" + Paths.get("001_com/conf/snmp-table-limits.properties").toAbsolutePath() + "\n");
		monitor = new Monitor(GatewayConf.load(conf.toString()));
	}

	@AfterAll
	static void stop() throws Exception {
		monitor.exit();
		for (int i = 0; i < agentFiles.length; i++) {
			if (!existed[i])
				Files.deleteIfExists(Paths.get(agentFiles[i]));
		}
	}

	private static VariableBinding get(String community, String oid) throws Exception {
		try (Snmp snmp = new Snmp(new DefaultUdpTransportMapping())) {
			snmp.listen();
			CommunityTarget<?> target = new CommunityTarget<>(GenericAddress.parse("udp:127.0.0.1/" + port), new OctetString(community));
			target.setVersion(SnmpConstants.version2c);
			target.setTimeout(1500);
			target.setRetries(1);
			PDU pdu = new PDU();
			pdu.add(new VariableBinding(new OID(oid)));
			ResponseEvent<?> e = snmp.get(pdu, target);
			return e.getResponse() == null ? null : e.getResponse().get(0);
		}
	}

	@Test
	void managerReadsTheNumberOfClients() throws Exception {
		VariableBinding vb = get("public", "1.3.6.1.4.1.58667.10.1.1.2.0");
		assertNotNull(vb, "no answer");
		assertEquals(0, vb.getVariable().toInt());
	}

	@Test
	void restartWithTheSavedAgentStateAnswersAgain() throws Exception {
		monitor.exit();
		monitor = new Monitor(GatewayConf.load(conf.toString()));
		assertNotNull(get("public", "1.3.6.1.4.1.58667.10.1.1.1.0"), "no answer after restart");
	}

	@Test
	void unknownCommunityGetsNoAnswer() throws Exception {
		assertEquals(null, get("private", "1.3.6.1.4.1.58667.10.1.1.2.0"));
	}
}
