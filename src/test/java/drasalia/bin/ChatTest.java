package drasalia.bin;

import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

public class ChatTest {

	/** Types text into the composer of a window and chooses the command. */
	static TextBox compose(ChatWindow window, String text, javax.microedition.lcdui.Command command) {
		window.openComposer("");
		TextBox composer = Phone.shown(TextBox.class);
		composer.setString(text);
		window.commandAction(command, composer);
		return composer;
	}

	@Test
	public void composerSendsMessagesAndActions() throws Exception {
		try(Phone server = new Phone()) {
			server.connect("tester");
			ChannelWindow channel = ChannelTest.join(server);
			compose(channel, "hello there", channel.sendCommand);
			assertEquals("PRIVMSG #chan :hello there", server.expect("PRIVMSG"));
			assertTrue(Phone.log(channel).contains("tester> hello there"));
			compose(channel, "/MSG bob hi you", channel.sendCommand);
			assertEquals("PRIVMSG bob :hi you ", server.expect("PRIVMSG"));
			channel.commandAction(channel.writeCommand, channel.view);
			Phone.shown(TextBox.class).setString("waves");
			channel.commandAction(channel.actionCommand, Phone.current());
			assertEquals("PRIVMSG #chan :\u0001ACTION waves\u0001", server.expect("PRIVMSG"));
			assertTrue(Phone.log(channel).contains("* tester waves"));
		}
	}

	@Test
	public void privateMessagesOpenAWindow() throws Exception {
		try(Phone server = new Phone()) {
			ConsoleScreen console = server.connect("tester");
			server.send(":bob!u@h PRIVMSG tester :psst");
			server.send(":bob!u@h PRIVMSG tester :\u0001ACTION nods\u0001");
			Phone.until(() -> DrasaLia.getPrivates().size() == 1);
			PrivateWindow bob = (PrivateWindow) DrasaLia.getPrivates().get("BOB");
			Phone.waitLog(bob, "nods");
			assertTrue(Phone.log(bob).startsWith("bob> psst * bob nods"));
			console.commandAction(console.privateMessageCommand, console.view);
			Phone.shown(TextBox.class).setString("carl");
			console.commandAction(console.privateCommand, Phone.current());
			Phone.until(() -> DrasaLia.getPrivates().get("CARL") != null
					&& Phone.current() == ((ChatWindow) DrasaLia.getPrivates().get("CARL")).view);
		}
	}

	@Test
	public void favouritesAreSavedCompletedDeletedAndKept() throws Exception {
		try(Phone server = new Phone()) {
			ConsoleScreen console = server.connect("tester");
			console.server.favorites.removeAllElements();
			TextBox composer = compose(console, "привет всем", console.saveCommand);
			assertEquals(Arrays.asList("привет всем"), new ServerSettings().favorites);
			composer.setString("при");
			console.commandAction(console.searchCommand, composer);
			assertEquals("привет всем", composer.getString());
			console.commandAction(console.deleteCommand, composer);
			Phone.choose(console, 0);
			assertTrue(new ServerSettings().favorites.isEmpty());
		}
	}

	@Test
	public void historyAndFreeMemory() throws Exception {
		try(Phone server = new Phone()) {
			ConsoleScreen console = server.connect("tester");
			console.commandAction(console.historyCommand, console.view);
			Phone.choose(console, 0);
			assertEquals("Welcome to the test net", Phone.shown(TextBox.class).getString());
			console.commandAction(console.freeMemoryCommand, Phone.current());
			assertTrue(console.view.lines.isEmpty() && console.server.history.isEmpty());
		}
	}

	@Test
	public void windowsKeysAndFormatting() throws Exception {
		try(Phone server = new Phone()) {
			ConsoleScreen console = server.connect("tester");
			ChannelWindow channel = ChannelTest.join(server);
			console.commandAction(Phone.command(console, "listCommand"), console.view);
			List list = Phone.shown(List.class);
			assertEquals("#chan", list.getString(1));
			list.setSelectedIndex(1, true);
			console.commandAction(List.SELECT_COMMAND, list);
			Phone.showing(channel);
			// Keys come on the emulator's event thread, as in the host, so a switch lands after the key.
			Phone.display().callSerially(() -> channel.view.keyPressed(-4));
			Phone.showing(console);
			Phone.display().callSerially(() -> console.view.keyPressed(-3));
			Phone.showing(channel);

			for(int i = 0; i < 40; i++) server.send(":bob!u@h PRIVMSG #chan :line " + i);
			Phone.waitLog(channel, "line 39");
			ChatCanvas view = channel.view;
			int bottom = view.scrollOffset;
			int[][] keys = {{Canvas.KEY_NUM2, bottom - 1}, {Canvas.KEY_NUM8, bottom}, {Canvas.KEY_NUM1, 0},
					{Canvas.KEY_NUM9, view.lines.size() - bottom}, {Canvas.KEY_NUM3, 0}, {Canvas.KEY_NUM7, bottom}};
			for(int[] key : keys) {
				view.keyPressed(key[0]);
				assertEquals(key[1], view.scrollOffset);
			}
			Image image = Image.createImage(view.getWidth(), view.getHeight());
			view.paint(image.getGraphics());
			int[] pixel = new int[1];
			image.getRGB(pixel, 0, 1, view.getWidth() - 3, view.getHeight() - 1, 1, 1);
			int[] thumb = channel.server.scrollThumbColor;
			assertEquals((thumb[0] << 16) | (thumb[1] << 8) | thumb[2], pixel[0] & 0xFFFFFF);
			// A colour with a comma and no background, then digits after a two-digit colour (4, red).
			server.send(":bob!u@h PRIVMSG #chan :\u00034,x \u0003041234");
			Phone.waitLog(channel, "1234");
			view.paint(image.getGraphics());
			int[] text = new int[view.getWidth() * (view.getHeight() - 15)];
			image.getRGB(text, 0, view.getWidth(), 0, 15, view.getWidth(), view.getHeight() - 15);
			assertTrue(Arrays.stream(text).anyMatch(rgb -> (rgb & 0xFFFFFF) == 0xFF0000));

			Phone.display().callSerially(() -> view.keyPressed(Canvas.KEY_STAR));
			TextBox composer = Phone.shown(TextBox.class);
			composer.setString("a");
			channel.commandAction(channel.colorCommand, composer);
			channel.commandAction(channel.boldCommand, composer);
			channel.commandAction(channel.underlineCommand, composer);
			assertEquals("a\u0003\u0002\u001f", composer.getString());
		}
	}

	@Test
	public void codesTakeNoWidthWhenLinesWrap() throws Exception {
		try(Phone server = new Phone()) {
			server.connect("tester");
			ChannelWindow channel = ChannelTest.join(server);
			String plain = "", coloured = "";
			for(int i = 0; i < 12; i++) {
				plain += "word" + i + " ";
				coloured += "\u00034,12\u0002word" + i + "\u0002\u0003 ";
			}
			channel.clearLog();
			channel.showNotice(plain);
			int lines = channel.view.lines.size();
			channel.showNotice(coloured);
			assertEquals(2 * lines, channel.view.lines.size());
		}
	}

	@Test
	public void ctcpIsAnsweredAndRepliesShow() throws Exception {
		try(Phone server = new Phone()) {
			ConsoleScreen console = server.connect("tester");
			server.send(":bob!u@h PRIVMSG tester :\u0001VERSION\u0001");
			assertEquals("NOTICE bob :\u0001VERSION " + console.server.versionText + "\u0001", server.expect("NOTICE"));
			server.send(":bob!u@h PRIVMSG tester :\u0001FINGER\u0001");
			assertTrue(server.expect("NOTICE").startsWith("NOTICE bob :\u0001FINGER "));
			server.send(":bob!u@h PRIVMSG tester :\u0001TIME\u0001");
			assertTrue(server.expect("NOTICE").matches("NOTICE bob :\u0001TIME \\d+\\.\\d+\\.\\d+ \\d+:\\d+:\\d+\u0001"));
			server.send(":bob!u@h PRIVMSG tester :\u0001PING 12345\u0001");
			assertEquals("NOTICE bob :\u0001PING 12345\u0001", server.expect("NOTICE"));
			DrasaLia.pingTimes.put("777", new Long(System.currentTimeMillis()));
			server.send(":bob!u@h NOTICE tester :\u0001PING 777\u0001");
			server.send(":bob!u@h NOTICE tester :\u0001VERSION other 1.0\u0001");
			Phone.waitLog(console, "[bob VERSION reply]:OTHER 1.0");
			assertTrue(Phone.log(console).contains("[bob PING reply]:0 sec"));
			server.send("PING :irc.test");
			assertEquals("PONG :irc.test", server.expect("PONG"));
		}
	}

	@Test
	public void watchListAnnouncesFriends() throws Exception {
		try(Phone server = new Phone()) {
			Phone.midlet.optionsChoice.setSelectedIndex(5, true);
			Phone.midlet.watchField.setString("amy");
			ConsoleScreen console = server.connect("tester");
			server.expect("ISON amy");
			server.send(":irc.test 303 tester :amy ");
			assertEquals("amy вошел в сеть!", Phone.shown(Alert.class).getString());
			Phone.waitLog(DrasaLia.getPrivate("amy", null, null, null), "amy вошел в сеть!");
			server.send(":irc.test 303 tester :");
			assertEquals("amy вышел из сети!", Phone.shown(Alert.class).getString());
			Phone.waitLog(console, "amy вышел из сети!");
			// The minute's poll goes out on a connection where nothing more is said.
			server.expect("ISON amy", 65000);
		}
	}

	@Test
	public void noticesAndNotifications() throws Exception {
		try(Phone server = new Phone()) {
			Phone.midlet.optionsChoice.setSelectedIndex(3, true);
			Phone.midlet.optionsChoice.setSelectedIndex(4, true);
			ConsoleScreen console = server.connect("tester");
			ChannelWindow channel = ChannelTest.join(server);
			server.send(":bob!u@h PRIVMSG #chan :look");
			Alert alert = Phone.shown(Alert.class);
			assertEquals("#chan", alert.getTitle());
			assertEquals("bob\nlook", alert.getString());
			server.send(":bob!u@h PRIVMSG tester :psst");
			assertEquals("bob", Phone.shown(Alert.class).getTitle());
			server.send(":irc.test NOTICE tester :server news");
			server.send(":bob!u@h NOTICE tester :user news");
			Phone.waitLog(channel, "-bob- user news");
			Phone.waitLog(console, "-tester- server news");
			assertFalse(Phone.log(console).contains("user news") || Phone.log(channel).contains("server news"));
			// The emulator ends a 2 s alert's wait by dismissing whatever alert is shown then: let these waits end here.
			Thread.sleep(2000);
		}
	}
}
