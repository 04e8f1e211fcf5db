package com.privitra.gateway.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.vsphere.VSphereStandIn;

public class VMWareTest {
	private static VSphereStandIn vsphere;
	private static String url;

	@BeforeAll
	static void start() throws Exception {
		vsphere = new VSphereStandIn("admin", "Secret-1", "web01", "db02");
		url = "https://127.0.0.1:" + vsphere.start(0);
	}

	@AfterAll
	static void stop() {
		vsphere.stop();
	}

	private static String[] run(String... args) {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			VMWare.main(args);
		} finally {
			System.setOut(old);
		}
		String s = out.toString().trim();
		return s.isEmpty() ? new String[0] : s.split("\\R");
	}

	@Test
	public void printsTheMachinesTicketAndTheSession() {
		String[] lines = run(url, "admin", "Secret-1", "db02");
		assertEquals(2, lines.length);
		assertTrue(lines[0].matches("[0-9a-f]+"), lines[0]);
		assertTrue(lines[1].startsWith("vmware_soap_session="), lines[1]);
		// an unknown machine gets no ticket
		assertEquals("null", run(url, "admin", "Secret-1", "app03")[0]);
	}

	@Test
	public void wrongPasswordOrArgumentsPrintNoTicket() {
		assertEquals(0, run(url, "admin", "wrong", "db02").length);
		assertEquals("usage: serverURL user password vmName", run(url, "admin")[0]);
	}
}
