/*
 * Tests of the MIDlet's life cycle in the emulator: the main form and connecting, exit in a
 * separate JVM, closing back to the main screen and reconnecting, and the error alert when the
 * server drops the link. All but the exit test share the one emulator booted by Phone, so they
 * assert on DrasaLia's global window and channel lists.
 */
package drasalia.bin;

import static org.junit.Assert.*;

import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class StartTest {

	@Test
	public void mainScreenHoldsTheSettingsAndConnects() throws Exception {
		DrasaLia m = Phone.boot();
		Form form = DrasaLia.mainScreen;
		// The main form holds 11 items, so adding or removing a setting changes this count.
		assertEquals(11, form.size());
		try(Phone server = new Phone()) {
			ConsoleScreen console = server.connect("tester");
			Phone.until(() -> Phone.current() == console.view);
			assertSame(console, DrasaLia.windows.firstElement());
		}
	}

	@Test
	public void exitEndsTheMidlet() throws Exception {
		// Exit runs in its own JVM through Phone.main, because it ends the MIDlet and calls
		// System.exit, which would stop the shared emulator.
		Process p = new ProcessBuilder("java", "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"),
				"drasalia.bin.Phone").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		boolean ended = p.waitFor(30, TimeUnit.SECONDS);
		// The forcible destroy leaves no process behind if the wait timed out.
		p.destroyForcibly();
		assertTrue("still running", ended);
		assertEquals(0, p.exitValue());
	}

	@Test
	public void closeReturnsToMainScreenQuietlyAndReconnects() throws Exception {
		try(Phone first = new Phone()) {
			ConsoleScreen console = first.connect("tester");
			first.send(":tester!u@h JOIN :#chan");
			Phone.until(() -> DrasaLia.getChannels().size() == 1);
			console.commandAction(Phone.command(console, "closeCommand"), console.view);
			first.expect("<closed>");
			// The pause gives the emulator time to switch back to the main screen before the
			// check.
			Thread.sleep(300);
			assertSame(DrasaLia.mainScreen, Phone.current());
			assertTrue(DrasaLia.windows.isEmpty() && DrasaLia.getChannels().isEmpty());
		}
		try(Phone second = new Phone()) {
			ConsoleScreen console = second.connect("tester");
			Phone.until(() -> Phone.current() == console.view);
			// A single window after reconnecting shows that nothing was left over from the first
			// session.
			assertEquals(1, DrasaLia.windows.size());
		}
	}

	@Test
	public void lostConnectionShowsAnError() throws Exception {
		try(Phone server = new Phone()) {
			server.start("tester");
			server.expect("USER");
			Phone.showing(DrasaLia.getConsole());
			// Closing the server side during registration makes the client lose its connection.
			server.socket.close();
			Alert alert = Phone.shown(Alert.class);
			assertEquals(DrasaLia.errorTitle, alert.getTitle());
			Phone.until(() -> DrasaLia.windows.isEmpty());
		}
	}
}
