package drasalia.bin;

import java.io.IOException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;

public final class IrcClient implements Runnable {
	
	private ServerSettings settings;
	
	private IrcConnection connection;
	private Display display;
	
	private boolean registering = false;
	
	private Hashtable whoisInfo;	
	
	private Timer pingTimer = new Timer();
	public PongTask pingTask = new PongTask(this.connection);
	
	public IrcClient(Display display, ServerSettings settings, IrcConnection connection) {
		this.display = display;
		this.settings = settings;
		this.connection = connection;
		this.whoisInfo = new Hashtable();
	}
	
	public final void run() {
		connect();
	}
	
	private void readLoop() throws IOException {
		String[] nicks = settings.watchNicks();
		long lastIson = System.currentTimeMillis();
		String line = null;
		while(connection.isOpen()) {
			if((line = connection.readLine()) == null || line.equals("ND")) {
				boolean keepAlive = settings.keepAlive;
				if(registering) keepAlive = true;
				connection.flush(keepAlive);
			} else {
				handleLine(line);
			}
			if(nicks != null && lastIson + 60000L < System.currentTimeMillis()) {
				// Poll the watched nicks once a minute.
				String nicks2watch = "";
				for(int i = 0; i < nicks.length; i++) {
					nicks2watch = nicks2watch + nicks[i] + " ";
				}
				connection.send("ISON " + nicks2watch);
				nicks = settings.watchNicks();
				lastIson = System.currentTimeMillis();
			}
		}
		if(settings.usePingTimer) pingTimer.cancel();
		connection.close();
	}
	
	private void handleLine(String line) throws IOException {
		String[] words = IrcText.split(line, " ");
		int colon;
		String msg = "", from = "";
		String cmd = words.length > 1 ? words[1] : "";
		if((colon = line.indexOf(":", 2)) != -1) {
			msg = line.substring(colon+1, line.length());
		}
		if(line.length() >= 4 && line.substring(0, 4).toUpperCase().equals("PING")) {
			String pingArg = line.length() > 5 ? line.substring(5) : "";
			connection.send("PONG " + pingArg);
			pingTask.argument = pingArg;
			ChatWindow console = DrasaLia.getConsole();
			console.showNotice("PING? PONG!");
			return;
		}
		if(cmd.equals("NOTICE")) {
			boolean serverNotice = false;
			if(words[0].indexOf("!") == -1) {
				serverNotice = true;
				from = words.length > 2 ? words[2] : "";
			} else {
				from = words[0].substring(1, words[0].indexOf("!"));
			}
			ChatLine notice = new ChatLine("-" + from + "- " + msg, 5);
			Enumeration enumeration = DrasaLia.windows.elements();
			
			if(serverNotice == false && (msg != null && msg.length() > 0 && msg.charAt(0) == '\001')) {
				msg = msg.substring(1);
				msg = msg.toUpperCase();
				
				if(msg.startsWith("PING")) {
					Long val = words.length > 4 ? (Long)DrasaLia.pingTimes.get(words[4].replace('\001', ' ').trim()) : null;
					if(val != null) {
						long elapsedTime = (System.currentTimeMillis() - val.longValue()) / 1000;
						String pingMSG = "[" + from + " PING reply]:" + elapsedTime + " sec";
						DrasaLia.getConsole().addLine(new ChatLine(pingMSG, 6));	
					}
					return;
				} else if(msg.startsWith("VERSION")) {
					String versionMSG = "[" + from + " VERSION reply]:" + (msg.length() > 8 ? msg.substring(8) : "");
					DrasaLia.getConsole().addLine(new ChatLine(versionMSG, 6));
					return;
				}
				return;
			}
			
			while(enumeration.hasMoreElements()) {
				ChatWindow window = (ChatWindow) enumeration.nextElement();
				if(serverNotice == false && !(window instanceof ConsoleScreen)) {
					window.addLine(notice);
				} else if(serverNotice == true && window instanceof ConsoleScreen) {
					window.addLine(notice);
				}
			}
			return;
		} else if(words[0].indexOf("!") != -1) {
			from = words[0].substring(1, words[0].indexOf("!"));
			if(msg != null && msg.length() > 0 && msg.charAt(0) == '\001' && !msg.startsWith("\001ACTION")) {
				if(msg.indexOf("FINGER") == 1)
					connection.send("NOTICE " + from + " :" + '\001' + "FINGER dont FINGER me!, i am not a tool" + '\001');	
				if(msg.indexOf("VERSION") == 1)
					connection.send("NOTICE " + from + " :" + '\001' + "VERSION " + settings.versionText + '\001');
				if(msg.indexOf("WLIRCVERSION") == 1)
					connection.send("NOTICE " + from + " :" + '\001' + "VERSION " + "DrasaLia " + "1.9.5d_b03" + " rus (" + System.getProperty("microedition.platform") + " - " + System.getProperty("microedition.locale") + ")" + '\001');
				if(msg.indexOf("TIME") == 1) {
					String timeMessage = "NOTICE " + from + " :" + '\001';
					Calendar calendar = Calendar.getInstance();
					int day = calendar.get(Calendar.DAY_OF_MONTH);
					int year = calendar.get(Calendar.YEAR);
					int month = calendar.get(Calendar.MONTH) + 1;
					int hour = calendar.get(Calendar.HOUR_OF_DAY);
					int minute = calendar.get(Calendar.MINUTE);
					int second = calendar.get(Calendar.SECOND);
					timeMessage = timeMessage + "TIME " + year + "." + month + "." + day + " " + hour +":" + minute +":" + second;
					timeMessage = timeMessage + '\001';
					connection.send(timeMessage);
				}
				if(msg.indexOf("PING") == 1) {
					String[] pingParts = IrcText.split(msg, " ");
					String pingArg = pingParts.length > 1 ? pingParts[1] : "\001";
					connection.send("NOTICE " + from + " :" + '\001' + "PING " + pingArg);
				}
			} else {
				if(cmd.equals("PRIVMSG") && words.length > 2) {
					 if(IrcText.isChannel(words[2])) {
						String channelname = words[2];
						ChannelWindow channel = DrasaLia.getChannel(channelname, display, settings, connection);
						boolean isAction = false;
						if(msg.startsWith("\001ACTION")) {
							msg = msg.substring(7, msg.length());
							isAction = true;
						}
						if(msg.toUpperCase().indexOf(settings.nick.toUpperCase()) != -1) {
							channel.printFormatted("\u00038,5" + from + "\003", msg, isAction);
							if(settings.alarmOnMention) {
								Alert alert = new Alert("", "", null, AlertType.ALARM);
								alert.setTimeout(1);
								display.setCurrent(alert);
							}
						} else {
							channel.printFormatted("\u00031,15" + from + "\003", msg, isAction);
						}
						if(settings.logChannels) {
							IrcText.showNotification(channel.target, from + "\n" + msg, settings, display);
						}
					} else {
						PrivateWindow p = DrasaLia.getPrivate(from, display, settings, connection);
						boolean isAction = false;
						if(msg.startsWith("\001ACTION")) {
							msg = msg.substring(7, msg.length());
							isAction = true;
						}
						if(settings.logPrivates) {
							IrcText.showNotification(from, msg, settings, display);
						}
						
						p.receive(from, msg, isAction);
					}
				} else if("NICK".equals(cmd)) {
					String oldNick = from;
					String newNick = msg;
					changeNick(newNick, oldNick);
					if(oldNick.toUpperCase().equals(settings.nick.toUpperCase())) {
						settings.nick = newNick;
					}
					
				} else if("QUIT".equals(cmd)) {
					Hashtable channels = DrasaLia.getChannels();
					Enumeration windows = channels.elements();
					while(windows.hasMoreElements()) {
						ChannelWindow channel = (ChannelWindow) windows.nextElement();
						if(channel.hasNick(from)) {
							channel.addLine(new ChatLine(from + " Покинул сеть по причине (" + msg + ")", 4));
							channel.removeNick(from);
						}
						channel.updateTitle();
					}
				} else if("JOIN".equals(cmd)) {
					ChannelWindow channel = DrasaLia.getChannel(msg, display, settings, connection);
					channel.showNotice(from + " вошел на канал " + msg);
					channel.addNick(from);
					channel.updateTitle();
				} else if("PART".equals(cmd) && words.length > 2 && !from.equals(settings.nick)) {
					String channelname = words[2];
					ChannelWindow channel = DrasaLia.getChannel(channelname, display, settings, connection);
					channel.showNotice(from + " покинул " + channelname);
					channel.removeNick(from);
					channel.updateTitle();
				} else if("KICK".equals(cmd) && words.length > 3) {
					String channelname = words[2];
					ChannelWindow channel = DrasaLia.getChannel(channelname, display, settings, connection);
					String victim = words[3];
					if(victim.toUpperCase().equals(settings.nick.toUpperCase())) {
						String alertMsg = "Вы были вытолкнуты с канала " + channelname + " по инициативе " + from + " (" + msg + ")";
						ConsoleScreen console = DrasaLia.getConsole();
						console.showNotice(alertMsg);
						Alert alert = new Alert("Выгнан", alertMsg, null, AlertType.INFO);
						alert.setTimeout(3000);
						display.setCurrent(alert, console.view);
					} else {
						String notice = victim + " был выгнан с канала " + channelname + " по инициативе " + from + " (" + msg + ")";
						channel.removeNick(victim);
						channel.updateTitle();
						channel.showNotice(notice);
					}
				} else if("TOPIC".equals(cmd) && words.length > 2) {
					String channelname = words[2];
					ChannelWindow channel = DrasaLia.getChannel(channelname, display, settings, connection);
					channel.showNotice(from + " изменил топик на '" + msg + "'");
					channel.topicText = msg;
				} else if("MODE".equals(cmd) && words.length > 3) {
					String channelname = words[2];
					ChannelWindow channel = DrasaLia.getChannel(channelname, display, settings, connection);
					String modes = words[3];
					String actMsg = from + " установил следующие параметры : " + IrcText.join(words, 3);
					int endParam = 0;
					char ch;
					int i;
					// Each v/o/h flag takes the next nick argument, which is re-added with its new prefix.
					CHK: for(i = 0; i < modes.length(); i++) {
						ch = modes.charAt(i);
						if(ch == '-' || ch == '+') {
							// Do nothing, all is good.
						} else {
							break CHK;
						}
						int j;
						POS: for(j = i + 1; j < modes.length(); j++) {
							char c = modes.charAt(j);
							if(c == 'v' || c == 'o' || c == 'h') {
								// Do nothing, still, all is good.
							} else {
								break POS;
							}
							if(words.length <= 4 + endParam) break CHK;
							endParam++;
							i++;
							String nick = words[3 + endParam];
							char existing = channel.removeNick(nick);
							
							char action = ' ';
							if(ch == '-' && "ovh".indexOf(c) != "@+%".indexOf(existing)) action = existing;
							if(ch == '+') {
								if(c == 'o') action = '@';
								if(c == 'v') action = '+';
								if(c == 'h') action = '%';
							}
								
							if(action != ' ') {
								channel.addNick(action + nick);	
							} else {
								channel.addNick(nick);
							}
						}
					}
					channel.showNotice(actMsg);
					ConsoleScreen console = DrasaLia.getConsole();
					console.showNotice("Настройки канала " + channelname + " : " + msg);	
				}
			}
			return;
		}
		int number = 0;
		try {
			number = Integer.parseInt(cmd);
		} catch(NumberFormatException e) {
			// not a numeric reply
		}
		String target = words.length > 3 ? words[3] : "";
		String nickName = null;
		switch(number) {
		case 1:
			ConsoleScreen console = DrasaLia.getConsole();
			if(console.newNick != null) {
				settings.nick = console.newNick;
				console.newNick = null;
			}
			joinChannels();
			break;
		case 303:
			Vector onlineNicks = new Vector();
			if(!IrcText.isBlank(msg)) {
				String[] nickList = IrcText.split(msg, " ");
				for(int i = 0; i < nickList.length; i++) {
					onlineNicks.addElement(nickList[i]);
					boolean nickIsInList = false;
					SEARCH: for(int j = 0; j < DrasaLia.onlineNicks.size(); j++) {
						if(nickList[i].toUpperCase().equals(((String)DrasaLia.onlineNicks.elementAt(j)).toUpperCase())) {
							nickIsInList = true;
							break SEARCH;
						}
					}
					if(nickIsInList == false) {
						ChatWindow window = DrasaLia.getPrivate(nickList[i], display, settings, connection);
						if(settings.announceJoinLeave)
							IrcText.showNotification("Друг", nickList[i] + " вошел в сеть!", settings, display);
						window.addLine(new ChatLine(nickList[i] + " вошел в сеть!", 3));
					}
				}
			}
			for(int i = 0; i < DrasaLia.onlineNicks.size(); i++) {
				boolean nickIsOnline = false;
				SEARCH: for(int j = 0; j < onlineNicks.size(); j++) {
					if(((String)onlineNicks.elementAt(j)).toUpperCase().equals(((String)DrasaLia.onlineNicks.elementAt(i)).toUpperCase())) {
						nickIsOnline = true;
						break SEARCH;
					}
				}
				if(nickIsOnline == false) {
					String oldNick = IrcText.clean((String)DrasaLia.onlineNicks.elementAt(i));
					PrivateWindow window = (PrivateWindow)DrasaLia.privateWindows.get(oldNick.toUpperCase());
					if(settings.announceJoinLeave)
						IrcText.showNotification("Друг", oldNick + " вышел из сети!", settings, display);
					ChatLine notice = new ChatLine(oldNick + " вышел из сети!", 3);
					if(window != null) window.addLine(notice);
					DrasaLia.getConsole().addLine(notice);
				}
			}
			DrasaLia.onlineNicks = onlineNicks;
			break;
		case 311:
			if(words.length < 6) break;
			nickName = target;
			String nickValue = "Ник: " + nickName + "\n";
			nickValue = nickValue + "Имя: " + msg + "\n";
			nickValue = nickValue + "Адрес: " + words[4] + "@" + words[5] + "\n";
			appendWhois(nickName, nickValue);
			break;
		case 312:
			nickName = target;
			appendWhois(nickName, "Сервер: " + msg + "\n");
			break;
		case 317:
			if(words.length < 5) break;
			nickName = target;
			String idleTime = "Idle: " + words[4] + "seconds\n";
			appendWhois(nickName, idleTime);
			break;
		case 318:
			nickName = target;
			String whois = (String)whoisInfo.get(nickName);
			Alert alert = new Alert("Кто это ?", whois, null, AlertType.INFO);
			alert.setTimeout(Alert.FOREVER);
			display.setCurrent(alert);
			break;
		case 319:
			nickName = target;
			String channels = "Каналы: " + msg + "\n";
			appendWhois(nickName, channels);
			break;
		case 332:
			ChannelWindow channel = DrasaLia.getChannel(target, display, settings, connection);
			channel.topicText = msg;
			channel.showNotice("Топик : '" + msg + "'");
			return;
		case 353:
			if(words.length < 5) break;
			String channelname = words[4];
			channel = DrasaLia.getChannel(channelname, display, settings, connection);
			if(!channel.active) {
				channel.nicks.removeAllElements();
				channel.active = true;
			}
			String[] nicks = IrcText.split(msg, " ");
			for(int i = 0; i < nicks.length; i++) {
				channel.addNick(nicks[i]);
			}
			break;
		case 366:
			channelname = target;
			channel = DrasaLia.getChannel(channelname, display, settings, connection);
			channel.active = false;
			String nickList = "";
			Enumeration userList = channel.nicks.elements();
			if(channel.nicks.size() > 10) {
				String notice = "Сейчас " + channel.nicks.size() + " человек на канале.";
				channel.showNotice(notice);
			} else {
			    while(userList.hasMoreElements()) {
			        nickList = nickList + ((String) userList.nextElement());
			         if(userList.hasMoreElements()) {
			        	 nickList = nickList + ", ";
			         }
			    }
			    String notice = "Кто на канале : " + nickList;
				channel.showNotice(notice);
			}
			channel.updateTitle();
			break;
		case 401:
			alert = new Alert(target, "Ник " + target + " не существует в сети!", null, AlertType.WARNING);
			alert.setTimeout(Alert.FOREVER);
			display.setCurrent(alert);
			break;
		case 433:
			console = DrasaLia.getConsole();
			console.commandAction(console.changeNickCommand, null);
			break;
		default:
			break;
		}
		if(!IrcText.isBlank(msg)) {
			ConsoleScreen console = DrasaLia.getConsole();
			console.showMessage(msg, false);
		}
		return;
	}
	
	public static String buildRegistration(ServerSettings settings) {
		String nick;
		String login;
		String authString = "";
		if(!IrcText.isBlank(settings.password)) {
			authString = authString + "PASS " + settings.password + "\n";
		}
		nick = authString + "NICK " + settings.nick + "\n";
		login = nick + "USER " + settings.nick + " " + "Wireless " + "Wireless " + ":" + settings.realName;
		return login;
	}

	private void connect() {
		registering = true;
		try {
			String serverName = settings.host;
			int port = settings.port;
			DrasaLia.getConsole().showNotice("Подсоединяюсь к " + serverName + " на " + port + " порт");
			connection.connect(serverName, port);
			
			pingTask = new PongTask(connection);
			if(settings.usePingTimer) pingTimer.schedule(pingTask, 25000L, 28000L);
			
			if(!settings.useGateway || settings.transport != 1) {
				connection.send(buildRegistration(settings));
			}
			
			readLoop();				
				
		} catch (ConnectionNotFoundException e) {
			DrasaLia.getConsole().showNotice("Ваш телефон не поддерживает соцкеты!, Попробуйте воспользоваться HTTP гейтом");
			settings.transport = 1;
			settings.setTransport(2);
			if(settings.usePingTimer) pingTimer.cancel();
			pingTimer = new Timer();
			connection = new GatewayConnection(settings, display);
			DrasaLia.getConsole().connection = connection;
			connect();
		} catch (IOException e) {
			if(settings.usePingTimer) pingTimer.cancel();
			DrasaLia.writeError(e, display, DrasaLia.errorTitle);
			DrasaLia.cleanup();
		}
	}
	
	private void joinChannels() throws IOException {
		if(!settings.useGateway || settings.transport != 1) {
			DrasaLia.getConsole().showNotice("Соединение с сервером, выполнение скриптов");
			
			String[] channels = settings.autoJoinChannels();
			if(channels != null) {
				for(int i = 0; i < channels.length; i++) {
					if(!IrcText.isChannel(channels[i])) channels[i] = '#' + channels[i];
					connection.send("JOIN " + channels[i]);
				}
			}
			
			String extraCommand = settings.extraCommands;
			if(!IrcText.isBlank(extraCommand)) {
				String[] extraCommands = IrcText.split(extraCommand, ";");
				for(int i = 0; i < extraCommands.length; i++) {
					connection.send(extraCommands[i]);
				}
			}
			
			if(!IrcText.isBlank(settings.watchList)) {
				connection.send("ISON " + settings.watchList);
			}
		}
		registering = false;
	}
	
	private void appendWhois(String whoisNick, String whoisData) {
		String data = (String) whoisInfo.get(whoisNick);
		if(data != null) {
			data = data + whoisData;
		} else {
			data = whoisData;
		}
		whoisInfo.put(whoisNick, data);
	}

	private String changeNick(String newNick, String oldNick) {
		if(oldNick.equals(settings.nick)) {
			settings.nick = newNick;
		}
		String msg = oldNick + " сменил ник на " + newNick;
		Enumeration channels = DrasaLia.getChannels().elements();
		while(channels.hasMoreElements()) {
			ChannelWindow channel = (ChannelWindow) channels.nextElement();
			if(channel.hasNick(oldNick)) {
				channel.showNotice(msg);
				char prefix = channel.removeNick(oldNick);
				channel.addNick(prefix != ' ' ? prefix + newNick : newNick);
				channel.updateTitle();
			}
		}
		String oldNick2Upper = oldNick.toUpperCase();
		PrivateWindow p = (PrivateWindow)DrasaLia.privateWindows.get(oldNick2Upper);
		if(p != null) {
			DrasaLia.privateWindows.remove(oldNick2Upper);
			DrasaLia.privateWindows.put(newNick.toUpperCase(), p);
			p.target = newNick;
		}
		return newNick;
	}
}
