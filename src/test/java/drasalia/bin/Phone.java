package drasalia.bin;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;

/**
 * Boots the MIDlet in MicroEmulator's Headless once, and plays a loopback IRC server.
 */
public class Phone implements AutoCloseable {

	static DrasaLia midlet;

	static synchronized DrasaLia boot() {
		if(midlet == null) {
			System.setProperty("java.awt.headless", "true");
			org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "drasalia.bin.DrasaLia"});
			until(() -> DrasaLia.mainScreen != null);
			midlet = (DrasaLia) MIDletBridge.getCurrentMIDlet();
		}
		return midlet;
	}

	/** Boots in its own process, chooses Exit from the main screen, and ends once the emulator has let the MIDlet go. */
	public static void main(String[] args) {
		DrasaLia m = boot();
		m.commandAction(m.exitCommand, DrasaLia.mainScreen);
		until(() -> MIDletBridge.getCurrentMIDlet() != m);
		System.exit(0);
	}

	static Display display() {
		return Display.getDisplay(boot());
	}

	static void until(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while(!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			try { Thread.sleep(20); } catch(InterruptedException e) { throw new RuntimeException(e); }
		}
	}

	/** All the text of a window, its wrapped pieces joined again. */
	static String log(ChatWindow window) {
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < window.view.lines.size(); i++) sb.append(((ChatLine) window.view.lines.elementAt(i)).text);
		return sb.toString();
	}

	static void waitLog(ChatWindow window, String text) {
		until(() -> log(window).contains(text));
	}

	static Displayable current() {
		return display().getCurrent();
	}

	/** Waits until the window is shown, and the emulator has hidden the one before. */
	static void showing(ChatWindow window) throws InterruptedException {
		until(() -> window.view.isShown());
		Thread.sleep(200);
	}

	static Object lastShown;

	/** Waits for a new screen of that type, and returns it. */
	@SuppressWarnings("unchecked")
	static <T> T shown(Class<T> type) {
		until(() -> type.isInstance(current()) && current() != lastShown);
		return (T) (lastShown = current());
	}

	/** Chooses item i of the list that is shown, for the window that listens to it. */
	static void choose(ChatWindow window, int i) {
		List list = shown(List.class);
		list.setSelectedIndex(i, true);
		window.commandAction(List.SELECT_COMMAND, list);
	}

	static Command command(Object owner, String name) throws Exception {
		Class<?> c = owner.getClass();
		while(true) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return (Command) f.get(owner);
			} catch(NoSuchFieldException e) {
				c = c.getSuperclass();
			}
		}
	}

	final ServerSocket server;
	Socket socket;
	OutputStream out;
	final BlockingQueue<String> received = new LinkedBlockingQueue<>();

	/** A loopback IRC server; the main screen's fields go back to their plain values. */
	Phone() throws Exception {
		DrasaLia m = boot();
		m.passwordField.setString("");
		m.channelsField.setString("");
		m.commandsField.setString("");
		m.watchField.setString("");
		m.transportChoice.setSelectedIndex(0, true);
		m.optionsChoice.setSelectedFlags(new boolean[] {true, false, false, false, false, false, false});
		server = new ServerSocket(0);
		new Thread(this::serve).start();
	}

	private void serve() {
		try {
			socket = server.accept();
			out = socket.getOutputStream();
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
			for(String line; (line = in.readLine()) != null;) received.add(line);
			received.add("<closed>");
		} catch(Exception e) {
			received.add("<closed>");
		}
	}

	/** Connects from the main screen with the given nick; the server welcomes it. */
	ConsoleScreen connect(String nick) throws Exception {
		start(nick);
		expect("USER " + nick);
		send(":irc.test 001 " + nick + " :Welcome to the test net");
		ConsoleScreen console = DrasaLia.getConsole();
		waitLog(console, "Welcome to the test net");
		showing(console);
		return console;
	}

	/** Fills the main screen and chooses Connect. */
	void start(String nick) {
		DrasaLia m = boot();
		m.hostField.setString("localhost");
		m.portField.setString("" + server.getLocalPort());
		m.nickField.setString(nick);
		m.commandAction(m.connectCommand, DrasaLia.mainScreen);
	}

	synchronized void send(String line) throws Exception {
		until(() -> out != null);
		out.write((line + "\r\n").getBytes("UTF-8"));
		out.flush();
	}

	/** Waits for the first line that starts with prefix, passing over others. */
	String expect(String prefix) throws Exception {
		return expect(prefix, 15000);
	}

	String expect(String prefix, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		for(String line; (line = received.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null;) {
			if(line.startsWith(prefix)) return line;
		}
		throw new AssertionError("no line " + prefix);
	}

	/** Closes from the console's menu, as a user would. */
	public void close() throws Exception {
		ConsoleScreen console = DrasaLia.getConsole();
		if(console != null) console.commandAction(command(console, "closeCommand"), console.view);
		server.close();
		if(socket != null) socket.close();
	}
}
