/*
 * Builds the settings form on first start; on Connect it copies the form into one ServerSettings,
 * picks a DirectConnection or a GatewayConnection from the chosen transport, shows a new console,
 * and starts an IrcClient thread that shares that same connection. Channel and private windows
 * live in static tables keyed by the upper-cased name, so lookups ignore case, and getChannel or
 * getPrivate creates a window on a miss. cleanup empties these tables, the window stack and the
 * nick list once a connection is over. writeError shows an alert and then returns to the main
 * screen.
 */
package drasalia.bin;

import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: the main screen with the settings, and the windows of the connection.
 */
public final class DrasaLia extends MIDlet implements CommandListener {

	/**
	 * Static, so it outlives each Connect; only cleanup empties it.
	 */
	public static Stack windows = new Stack();
	public static Hashtable pingTimes = new Hashtable();
	public static Vector onlineNicks = new Vector();
	public static Hashtable privateWindows = new Hashtable();
	/**
	 * Keys are upper-cased names, so a window for "#chan" is stored under "#CHAN".
	 */
	private static Hashtable channels = new Hashtable();
	private static ConsoleScreen console;

	public static Form mainScreen;
	public static String errorTitle = "Ошибка";

	private Display display;
	ServerSettings settings;

	TextField hostField = new TextField("Сервер", "localhost", 100, TextField.ANY);
	TextField portField = new TextField("Порт", "6667", 5, TextField.NUMERIC);
	TextField nickField = new TextField("Ник", "Guest", 30, TextField.ANY);
	TextField passwordField = new TextField("Пароль", "", 30, TextField.PASSWORD);
	TextField realNameField = new TextField("Имя", "Guest", 50, TextField.ANY);
	TextField channelsField = new TextField("Каналы (через запятую)", "", 200, TextField.ANY);
	TextField commandsField = new TextField("Команды (через ;)", "", 300, TextField.ANY);
	TextField watchField = new TextField("Друзья (через пробел)", "", 200, TextField.ANY);
	TextField gatewayField = new TextField("HTTP шлюзы (через запятую)", "", 300, TextField.URL);
	ChoiceGroup transportChoice = new ChoiceGroup("Соединение", ChoiceGroup.EXCLUSIVE,
			new String[] {"Сокеты", "HTTP шлюз (полная команда)", "HTTP шлюз"}, null);
	ChoiceGroup optionsChoice = new ChoiceGroup("Настройки", ChoiceGroup.MULTIPLE,
			new String[] {"Поддерживать соединение", "Таймер PING", "Сигнал при упоминании",
				"Уведомления с каналов", "Уведомления из привата", "Уведомления о друзьях", "Время сообщений"}, null);
	Command connectCommand = new Command("Соединиться", Command.OK, 1);
	Command exitCommand = new Command("Выход", Command.EXIT, 2);

	protected void startApp() {
		// startApp runs again when the MIDlet resumes from a pause; without this guard the form
		// would be rebuilt and a new ServerSettings would reload the saved lists.
		if(display != null) return;
		display = Display.getDisplay(this);
		settings = new ServerSettings();
		// Keep-alive starts checked; on Connect the form's flags overwrite settings.keepAlive, so
		// this is the default the user actually sees.
		optionsChoice.setSelectedIndex(0, true);
		mainScreen = new Form("Настройки");
		mainScreen.append(hostField);
		mainScreen.append(portField);
		mainScreen.append(nickField);
		mainScreen.append(passwordField);
		mainScreen.append(realNameField);
		mainScreen.append(channelsField);
		mainScreen.append(commandsField);
		mainScreen.append(watchField);
		mainScreen.append(transportChoice);
		mainScreen.append(gatewayField);
		mainScreen.append(optionsChoice);
		mainScreen.addCommand(connectCommand);
		mainScreen.addCommand(exitCommand);
		mainScreen.setCommandListener(this);
		display.setCurrent(mainScreen);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	public void commandAction(Command command, Displayable d) {
		if(command == exitCommand) {
			destroyApp(true);
			notifyDestroyed();
		} else if(command == connectCommand) {
			settings.host = hostField.getString();
			settings.port = Integer.parseInt(portField.getString());
			settings.nick = nickField.getString();
			settings.password = passwordField.getString();
			settings.realName = realNameField.getString();
			settings.autoJoin = channelsField.getString();
			settings.extraCommands = commandsField.getString();
			settings.watchList = watchField.getString();
			settings.gatewayUrl = gatewayField.getString();
			// Index 0 means sockets, 1 the gateway with the full command, and 2 the plain gateway;
			// setTransport derives useGateway and fullCommand from it.
			settings.setTransport(transportChoice.getSelectedIndex());
			// getSelectedFlags fills the flags in the order of the seven option items and throws
			// IllegalArgumentException if the array is shorter than the choice group.
			boolean[] options = new boolean[7];
			optionsChoice.getSelectedFlags(options);
			settings.keepAlive = options[0];
			settings.usePingTimer = options[1];
			settings.alarmOnMention = options[2];
			settings.logChannels = options[3];
			settings.logPrivates = options[4];
			settings.announceJoinLeave = options[5];
			settings.timestamps = options[6];
			IrcConnection connection = settings.useGateway
					? new GatewayConnection(settings, display) : new DirectConnection(settings);
			// Each Connect replaces the static console; windows from an earlier connection stay in
			// the tables until cleanup runs.
			console = new ConsoleScreen(display, settings, connection);
			console.showChat();
			// The client runs on its own thread, so commandAction hands control back to the UI
			// thread at once.
			new Thread(new IrcClient(display, settings, connection)).start();
		}
	}

	public static ConsoleScreen getConsole() {
		return console;
	}

	public static Hashtable getChannels() {
		return channels;
	}

	public static Hashtable getPrivates() {
		return privateWindows;
	}

	/**
	 * The open window of that channel, else a new one.
	 */
	public static ChannelWindow getChannel(String name, Display display, ServerSettings settings, IrcConnection connection) {
		// Both "#Chan" and "#chan" find the same window; the window keeps the spelling from the
		// call that created it.
		ChannelWindow channel = (ChannelWindow) channels.get(name.toUpperCase());
		if(channel == null) {
			channel = new ChannelWindow(display, settings, connection, name);
			channels.put(name.toUpperCase(), channel);
		}
		return channel;
	}

	/**
	 * The open private window with that nick, else a new one.
	 */
	public static PrivateWindow getPrivate(String nick, Display display, ServerSettings settings, IrcConnection connection) {
		// A caller that only looks up a window it knows exists may pass null for display, settings
		// and connection, because those are used only on a miss.
		PrivateWindow window = (PrivateWindow) privateWindows.get(nick.toUpperCase());
		if(window == null) {
			window = new PrivateWindow(display, settings, connection, nick);
			privateWindows.put(nick.toUpperCase(), window);
		}
		return window;
	}

	/**
	 * Shows the error in an alert, then the main screen.
	 */
	public static void writeError(Exception e, Display display, String title) {
		// When getMessage is null, toString is used instead, so an exception with no message still
		// shows its class name.
		Alert alert = new Alert(title, e.getMessage() == null ? e.toString() : e.getMessage(), null, AlertType.ERROR);
		// The alert stays until the user dismisses it; after that the main screen shows, whichever
		// window was current before.
		alert.setTimeout(Alert.FOREVER);
		display.setCurrent(alert, mainScreen);
	}

	/**
	 * Shows the same alert under the shared errorTitle.
	 */
	public static void writeError(Exception e, Display display, Displayable next) {
		writeError(e, display, errorTitle);
	}

	/**
	 * Forgets the windows of the finished connection.
	 */
	public static void cleanup() {
		windows.removeAllElements();
		channels.clear();
		privateWindows.clear();
		// A fresh Vector is used rather than clearing the old one, so any code still holding the
		// old list keeps its contents.
		onlineNicks = new Vector();
		// getConsole returns null until the next Connect.
		console = null;
	}
}
