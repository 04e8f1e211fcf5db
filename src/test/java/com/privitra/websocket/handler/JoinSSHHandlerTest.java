package com.privitra.websocket.handler;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** A second client joins a running SSH session through JoinManager and sees its terminal. */
public class JoinSSHHandlerTest {

	@Test
	public void aJoinedClientSeesTheSession() throws Exception {
		LocalGateway.Client main = LocalGateway.Client.open("/SSH?server=127.0.0.1&port=22&user=gwtest&pwd=Gw-test-pw1"
				+ "&cols=80&rows=24&width=800&height=600&binary=true");
		Matcher m = Pattern.compile("\"numericId\":(\\d+)").matcher(main.text("38"));
		m.find();
		main.text("0F");

		LocalGateway.Client joined = LocalGateway.Client.open("/JOIN?PROTOCOL=SSH&id=" + m.group(1));
		main.send(147, "echo join-$((6*7))\r".getBytes(StandardCharsets.UTF_8));
		joined.output("join-42");
		joined.close();
		main.send(147, "exit\r".getBytes(StandardCharsets.UTF_8));
		main.text("3EC");
		main.close();

		// a session that does not exist
		LocalGateway.Client none = LocalGateway.Client.open("/JOIN?PROTOCOL=SSH&id=999999999");
		none.text("1A");
		none.close();
	}
}
