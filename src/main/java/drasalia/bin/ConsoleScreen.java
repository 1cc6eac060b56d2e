package drasalia.bin;

import javax.microedition.lcdui.Display;

/**
 * The console: the server's replies and notices.
 */
public final class ConsoleScreen extends ChatWindow {

	public ConsoleScreen(Display display, ServerSettings settings, IrcConnection connection) {
		super(display, settings, connection, "Консоль", 0);
	}
}
