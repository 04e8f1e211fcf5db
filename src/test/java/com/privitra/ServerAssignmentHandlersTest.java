package com.privitra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.privitra.usage.ServerUsageInfo;
import com.privitra.usage.ServerUserUsageInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The load balancing rules behind SERVERASSIGNMENT_RANDOM, _WEIGHT and _REUSE.
 */
class ServerAssignmentHandlersTest {

	private static ServerUsageInfo server(String id, int connections, String... users) {
		ServerUsageInfo s = new ServerUsageInfo();
		s.setServerID(id);
		s.setCurrentConnectionNumber(connections);
		List<ServerUserUsageInfo> usages = new ArrayList<ServerUserUsageInfo>();
		for (String u : users) {
			ServerUserUsageInfo usage = new ServerUserUsageInfo();
			usage.setEmailAddress(u);
			usages.add(usage);
		}
		s.setUserUsages(usages);
		return s;
	}

	private static List<ServerUsageInfo> farm() {
		return new ArrayList<ServerUsageInfo>(Arrays.asList(server("a", 5), server("b", 0, "bob@x.test"), server("c", 2)));
	}

	@Test
	void weightPutsTheLeastUsedServerFirst() {
		assertEquals("b,c,a", new WeightServerAssignmentHandler().selectServer(farm(), "anyone"));
	}

	@Test
	void reuseReturnsTheServerTheUserAlreadyUsesIgnoringCase() {
		assertEquals("b", new ReuseServerAssignmentHandler().selectServer(farm(), "BOB@x.test"));
	}

	@Test
	void reuseAndRandomOfferEveryServerToANewUser() {
		for (ServerAssignmentHandler h : new ServerAssignmentHandler[] { new ReuseServerAssignmentHandler(), new RandomServerAssignmentHandler() }) {
			String ids = h.selectServer(farm(), "new@x.test");
			assertEquals(new HashSet<String>(Arrays.asList("a", "b", "c")), new HashSet<String>(Arrays.asList(ids.split(","))));
		}
	}

	@Test
	void noServerGivesNull() {
		assertNull(new WeightServerAssignmentHandler().selectServer(new ArrayList<ServerUsageInfo>(), "u"));
	}
}
