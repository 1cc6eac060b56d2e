/*
 * Integration tests that drive the emulated MIDlet's connection paths against the loopback IRC
 * server from Phone: a direct TCP link, the HTTP gateway with fallback across comma-separated
 * URLs, the gateway's full-command mode, and timed PONG replies. One gateway process per class is
 * run from stubs/HttpGateway.java on a free port. Its output is read line by line to check which
 * requests reached it, so a test that reads the log expects the next line to come from its own
 * requests.
 */
package drasalia.bin;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.TextBox;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ConnectionTest {

	static Process gateway;
	static String gatewayUrl;
	static BufferedReader gatewayLog;

	@BeforeClass
	public static void startGateway() throws Exception {
		int port;
		// Binding port 0 lets the system pick a free port, which is released again before the
		// gateway binds it.
		try(ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		gateway = new ProcessBuilder("java", "stubs/HttpGateway.java", "" + port).redirectErrorStream(true).start();
		gatewayLog = new BufferedReader(new InputStreamReader(gateway.getInputStream()));
		// The gateway prints this line once its server has started, so the read blocks until it
		// can take requests.
		assertTrue(gatewayLog.readLine().startsWith("gateway listening"));
		gatewayUrl = "http://localhost:" + port + "/";
	}

	@AfterClass
	public static void stopGateway() {
		gateway.destroy();
	}

	@Test
	public void directConnectionRegistersAndCountsTraffic() throws Exception {
		try(Phone server = new Phone()) {
			Phone.midlet.passwordField.setString("secret");
			// The traffic counters carry over from earlier tests, so the expected totals are this
			// start plus the lines exchanged here.
			long before = Phone.midlet.settings.bytesReceived, beforeSent = Phone.midlet.settings.bytesSent;
			server.start("tester");
			assertEquals("PASS secret", server.expect(""));
			assertEquals("NICK tester", server.expect(""));
			assertEquals("USER tester Wireless Wireless :Guest", server.expect(""));
			server.send(":irc.test 001 tester :Welcome");
			server.send(":tester!u@h JOIN :#chan");
			Phone.waitLog(DrasaLia.getConsole(), "Welcome");
			Phone.until(() -> DrasaLia.getChannels().size() == 1);
			// The channel is looked up as "#CHAN" though it was joined as "#chan".
			ChannelWindow channel = (ChannelWindow) DrasaLia.getChannels().get("#CHAN");
			channel.commandAction(Phone.command(channel, "trafficCommand"), channel.view);
			String text = Phone.shown(Alert.class).getString();
			// Each line counts with its CRLF: 29+2 plus 23+2 gives 56 bytes over the start, and
			// String.length equals the byte count for this ASCII text.
			long received = before + ":irc.test 001 tester :Welcome\r\n:tester!u@h JOIN :#chan\r\n".length();
			// Here the three lines are 13, 13 and 38 bytes, so 64 over the start.
			long sent = beforeSent + "PASS secret\r\nNICK tester\r\nUSER tester Wireless Wireless :Guest\r\n".length();
			// The check uses startsWith, so the alert may carry more text after the two counters.
			assertTrue(text, text.startsWith("Принято: " + received + " bytes\r\nОтправлено: " + sent + " bytes"));
		}
	}

	@Test
	public void gatewayFallsToTheNextUrlAndRelays() throws Exception {
		try(Phone server = new Phone()) {
			Phone.midlet.transportChoice.setSelectedIndex(2, true);
			// A port that was bound and then closed has no listener, so the first gateway URL
			// fails and the client must try the second.
			ServerSocket closed = new ServerSocket(0);
			closed.close();
			String dead = "http://localhost:" + closed.getLocalPort() + "/";
			Phone.midlet.gatewayField.setString(dead + "," + gatewayUrl);
			ConsoleScreen console = server.connect("tester");
			assertTrue(Phone.log(console).contains("Невозможно присоединиться к шлюзу " + dead));
			// Only the live URL gets logged as CONNECT.
			assertTrue(gatewayLog.readLine().startsWith("CONNECT localhost:"));
			console.commandAction(console.joinChannelCommand, console.view);
			Phone.shown(TextBox.class).setString("room");
			console.commandAction(console.joinCommand, Phone.current());
			// The JOIN reaching the loopback server shows the line was relayed through the
			// gateway's POST path.
			server.expect("JOIN #room");
			console.commandAction(Phone.command(console, "closeCommand"), console.view);
			assertTrue(gatewayLog.readLine().startsWith("DISCONNECT"));
			// On DISCONNECT the gateway closes its socket to the IRC server, so the loopback
			// server sees end of stream.
			server.expect("<closed>");
		}
	}

	@Test
	public void fullCommandRegistersOnceAndJoins() throws Exception {
		try(Phone server = new Phone()) {
			Phone.midlet.transportChoice.setSelectedIndex(1, true);
			Phone.midlet.gatewayField.setString(gatewayUrl);
			Phone.midlet.channelsField.setString("#a");
			server.start("tester");
			assertEquals("NICK tester", server.expect(""));
			assertEquals("USER tester Wireless Wireless :Guest", server.expect(""));
			server.send(":irc.test 001 tester :Welcome");
			// The gateway sends this JOIN itself after 001, from the j parameter.
			assertEquals("JOIN #a", server.expect(""));
			server.send(":tester!u@h JOIN :#a");
			Phone.until(() -> DrasaLia.getChannels().size() == 1);
			// No line is left waiting, so the client sent neither a second registration nor its
			// own JOIN.
			assertNull(server.received.poll());
			assertTrue(gatewayLog.readLine().startsWith("FC localhost:"));
		}
		// Closing the Phone chooses Close on the console, which must end the gateway session.
		assertTrue(gatewayLog.readLine().startsWith("DISCONNECT"));
	}

	@Test
	public void pongGoesOutOnTheTimer() throws Exception {
		try(Phone server = new Phone()) {
			Phone.midlet.optionsChoice.setSelectedIndex(1, true);
			server.connect("tester");
			server.send("PING :irc.test");
			server.expect("PONG :irc.test");
			// The first expect takes the PONG that follows the PING. A second must then arrive
			// within 40 seconds with no further PING.
			assertEquals("PONG :irc.test", server.expect("PONG", 40000));
		}
	}
}
