package drasalia.bin;

import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class ChannelTest {

	/** Joins #chan with the topic and the names that the server sends on join. */
	static ChannelWindow join(Phone server) throws Exception {
		server.send(":tester!u@h JOIN :#chan");
		server.send(":irc.test 332 tester #chan :the topic");
		server.send(":irc.test 353 tester = #chan :@tester bob +carl ");
		server.send(":irc.test 366 tester #chan :End of NAMES list");
		Phone.until(() -> DrasaLia.getChannels().get("#CHAN") != null);
		ChannelWindow channel = (ChannelWindow) DrasaLia.getChannels().get("#CHAN");
		Phone.waitLog(channel, "Кто на канале");
		return channel;
	}

	@Test
	public void registrationRunsTheScripts() throws Exception {
		try(Phone server = new Phone()) {
			Phone.midlet.channelsField.setString("a,#b");
			Phone.midlet.commandsField.setString("MODE tester +i;PRIVMSG x :hi");
			Phone.midlet.watchField.setString("amy bob");
			server.connect("tester");
			for(String line : new String[] {"JOIN #a", "JOIN #b", "MODE tester +i", "PRIVMSG x :hi", "ISON amy bob"}) {
				assertEquals(line, server.expect(""));
			}
		}
	}

	@Test
	public void channelFollowsNamesTopicAndMembers() throws Exception {
		try(Phone server = new Phone()) {
			server.connect("tester");
			ChannelWindow channel = join(server);
			assertEquals(Arrays.asList("+carl", "@tester", "bob"), channel.nicks);
			assertEquals("#chan [3]", channel.view.title);
			assertTrue(Phone.log(channel).contains("Кто на канале : +carl, @tester, bob"));
			assertEquals("the topic", channel.topicText);
			channel.commandAction(Phone.command(channel, "topicCommand"), channel.view);
			assertEquals("the topic", Phone.shown(Alert.class).getString());

			server.send(":bob!u@h PRIVMSG #chan :hello all");
			server.send(":bob!u@h PRIVMSG #chan :hey TESTER");
			server.send(":dave!u@h JOIN :#chan");
			server.send(":op!u@h MODE #chan +o dave");
			server.send(":bob!u@h PART #chan :bye");
			server.send(":op!u@h KICK #chan carl :out");
			server.send(":op!u@h TOPIC #chan :new topic");
			server.send(":op!u@h MODE #chan -o+v dave dave");
			server.send(":op!u@h MODE #chan -v tester");
			Phone.waitLog(channel, "-v tester");
			assertTrue(Phone.log(channel).contains("\u00031,15bob\u0003> hello all"));
			assertTrue(Phone.log(channel).contains("\u00038,5bob\u0003> hey TESTER"));
			assertEquals(Arrays.asList("+dave", "@tester"), channel.nicks);
			assertEquals("new topic", channel.topicText);
			server.send(":dave!u@h QUIT :gone");
			Phone.waitLog(channel, "dave Покинул сеть по причине (gone)");
			assertEquals("#chan [1]", channel.view.title);
			server.send(":op!u@h KICK #chan tester :out");
			assertEquals("Выгнан", Phone.shown(Alert.class).getTitle());
		}
	}

	@Test
	public void joinAndPartFromTheMenu() throws Exception {
		try(Phone server = new Phone()) {
			ConsoleScreen console = server.connect("tester");
			console.commandAction(console.joinChannelCommand, console.view);
			Phone.shown(TextBox.class).setString("chan");
			console.commandAction(console.joinCommand, Phone.current());
			server.expect("JOIN #chan");
			ChannelWindow channel = join(server);
			assertTrue(DrasaLia.windows.contains(channel));
			channel.commandAction(Phone.command(channel, "partCommand"), channel.view);
			server.expect("part #chan");
			server.send(":tester!u@h PART #chan :");
			server.send(":irc.test 401 tester ghost :No such nick");
			assertEquals("Ник ghost не существует в сети!", Phone.shown(Alert.class).getString());
			assertEquals(1, DrasaLia.windows.size());
			assertTrue(DrasaLia.getChannels().isEmpty());
		}
	}

	@Test
	public void nickChanges() throws Exception {
		try(Phone server = new Phone()) {
			ConsoleScreen console = server.connect("tester");
			ChannelWindow channel = join(server);
			server.send(":bob!u@h PRIVMSG tester :psst");
			Phone.until(() -> DrasaLia.getPrivates().size() == 1);
			PrivateWindow bob = DrasaLia.getPrivate("bob", null, null, null);
			server.send(":bob!u@h NICK :robert");
			server.send(":robert!u@h PRIVMSG tester :still me");
			Phone.waitLog(bob, "robert> still me");
			assertEquals(1, DrasaLia.getPrivates().size());
			assertTrue(Phone.log(channel).contains("bob сменил ник на robert"));
			assertEquals(Arrays.asList("+carl", "@tester", "robert"), channel.nicks);

			console.commandAction(console.changeNickCommand, console.view);
			Phone.shown(TextBox.class).setString("newbie");
			console.commandAction(console.nickCommand, Phone.current());
			server.expect("NICK newbie");
			server.send(":irc.test 433 tester newbie :Nickname is already in use");
			assertEquals("Сменить ник", Phone.shown(TextBox.class).getTitle());
			server.send(":tester!u@h NICK :other");
			Phone.until(() -> console.server.nick.equals("other") && channel.nicks.contains("@other"));
		}
	}

	@Test
	public void namesListWhoisAddressAndOwnSlap() throws Exception {
		try(Phone server = new Phone()) {
			server.connect("tester");
			ChannelWindow channel = join(server);
			channel.commandAction(Phone.command(channel, "namesCommand"), channel.view);
			Phone.choose(channel, 3);
			Phone.choose(channel, 4);
			server.expect("whois bob");
			server.send(":irc.test 311 tester bob ~b host.test * :Bob B");
			server.send(":irc.test 312 tester bob irc.test :Test server");
			server.send(":irc.test 317 tester bob 42 1 :seconds idle");
			server.send(":irc.test 319 tester bob :#chan");
			server.send(":irc.test 318 tester bob :End of WHOIS list");
			assertEquals("Ник: bob\nИмя: Bob B\nАдрес: ~b@host.test\nСервер: Test server\nIdle: 42seconds\nКаналы: #chan\n",
					Phone.shown(Alert.class).getString());

			channel.commandAction(Phone.command(channel, "namesCommand"), channel.view);
			Phone.choose(channel, 2);
			Phone.choose(channel, 0);
			TextBox composer = Phone.shown(TextBox.class);
			assertEquals("Пишем текст для tester", composer.getTitle());
			assertEquals("tester", composer.getString());

			channel.server.slaps.removeAllElements();
			channel.commandAction(Phone.command(channel, "slapEditorCommand"), channel.view);
			((TextField) Phone.shown(Form.class).get(0)).setString("бьёт # тапком");
			channel.commandAction(Phone.command(channel, "addSlapCommand"), Phone.current());
			channel.commandAction(Phone.command(channel, "namesCommand"), channel.view);
			Phone.choose(channel, 3);
			Phone.choose(channel, 2);
			Phone.choose(channel, 0);
			assertEquals("PRIVMSG #chan :\u0001ACTION бьёт bob тапком\u0001", server.expect("PRIVMSG"));
			assertTrue(Phone.log(channel).contains("* tester бьёт bob тапком"));
		}
	}

	@Test
	public void slapsAreEditedAndKeptAcrossARestart() throws Exception {
		try(Phone server = new Phone()) {
			server.connect("tester");
			ChannelWindow channel = join(server);
			channel.server.slaps.removeAllElements();
			channel.commandAction(Phone.command(channel, "slapEditorCommand"), channel.view);
			TextField text = (TextField) Phone.shown(Form.class).get(0);
			for(String slap : new String[] {"first #", "second #"}) {
				text.setString(slap);
				channel.commandAction(Phone.command(channel, "addSlapCommand"), Phone.current());
			}
			assertEquals(Arrays.asList("first #", "second #"), new ServerSettings().slaps);
			channel.commandAction(Phone.command(channel, "viewSlapsCommand"), Phone.current());
			Phone.choose(channel, 0);
			assertEquals(Arrays.asList("second #"), new ServerSettings().slaps);
		}
	}
}
