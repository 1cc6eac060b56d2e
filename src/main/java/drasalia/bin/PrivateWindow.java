/*
 * A chat window titled with one nick; receive shows an action as "* nick text" and any other
 * message as "nick> text".
 */
package drasalia.bin;

import javax.microedition.lcdui.Display;

/**
 * A private chat with one nick.
 */
public final class PrivateWindow extends ChatWindow {

	public PrivateWindow(Display display, ServerSettings settings, IrcConnection connection, String nick) {
		super(display, settings, connection, nick, 0);
	}

	public final void receive(String from, String msg, boolean isAction) {
		if(isAction) {
			showMessage("* " + from + " " + msg, true);
		} else {
			showMessage(from + "> " + msg, false);
		}
	}
}
