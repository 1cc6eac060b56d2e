package drasalia.bin;

import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class ChatWindow implements CommandListener {

    public IrcConnection connection;

    public Display display;

    public ChatCanvas view;

    public ServerSettings server;

    public String target;

    public Command composeCommand;

    public Command writeCommand;

    private Command closeCommand;

    public Command actionCommand;

    public Command joinCommand;

    public Command nickCommand;
    
    public Command privateCommand;

    public Command sendCommand;

    public Command backCommand;
    
    public Command searchCommand;
    
    public Command saveCommand;
    
    public Command deleteCommand;
    
    public Command boldCommand;
    
    public Command underlineCommand;
    
    public Command colorCommand;
    
    public TextBox inputBox;

    private Command listCommand;
    
    public Command joinChannelCommand;
    
    public Command privateMessageCommand;
    
    public Command changeNickCommand;

    private List channelList;
    
    private List favoritesList;
    
    private List completionList;
    
    public List historyList;
    
    public Command listBackCommand;
    
    public Command historyCommand;
    
    public Command freeMemoryCommand;
    
    public String newNick = null;

    public ChatWindow(Display display, ServerSettings server,
                      IrcConnection connection,
                      String target, int type) {
        // The console window only goes onto the window stack when the server setting is non-zero
        if(server.consoleMode != 0 || !(this instanceof ConsoleScreen)) {
            DrasaLia.windows.push(this);
        }
        this.display = display;
        this.target = target;
        this.server = server;
        this.connection = connection;

        historyCommand = new Command("", Command.SCREEN, 13);
        searchCommand = new Command("", Command.OK, 2);
        saveCommand = new Command("Сохранить запись", Command.OK, 3);
        deleteCommand = new Command("Удалить запись", Command.OK, 4);
        sendCommand = new Command("", Command.OK, 1);
        backCommand = new Command("", Command.CANCEL, 2);
        privateCommand = new Command("", Command.OK, 1);
        nickCommand = new Command("", Command.OK, 1);
        joinCommand = new Command("", Command.OK, 1);
        boldCommand = new Command("", Command.ITEM, 6);
        underlineCommand = new Command("", Command.ITEM, 6);
        colorCommand = new Command("", Command.ITEM, 6);
        actionCommand = new Command("", Command.OK, 1);
        composeCommand = new Command("", Command.EXIT, 10);
        listCommand = new Command("", Command.SCREEN, 20);
        joinChannelCommand = new Command("Войти на канал", Command.SCREEN, 30);
        privateMessageCommand = new Command("", Command.SCREEN, 40);
        changeNickCommand = new Command("Сменить ник", Command.SCREEN, 50);
        closeCommand = new Command("", Command.SCREEN, 70);
        freeMemoryCommand = new Command("Освободить память", Command.SCREEN, 57);

        view = new ChatCanvas(target, server);
        view.addCommand(composeCommand);
        view.addCommand(listCommand);
        view.addCommand(closeCommand);
        view.addCommand(joinChannelCommand);
        view.addCommand(changeNickCommand);
        view.addCommand(privateMessageCommand);
        view.addCommand(freeMemoryCommand);
        view.addCommand(historyCommand);
        view.setCommandListener(this);
    }
    
    public void commandAction(Command command, Displayable d) {
        try {
            if(command == joinChannelCommand) {
                inputBox = new TextBox("Войти на канал", "", 30, TextField.ANY); 
                inputBox.setCommandListener(this);
                inputBox.addCommand(joinCommand);
                inputBox.addCommand(backCommand);
                display.setCurrent(inputBox);
            } else if(command == historyCommand) {
                showHistory();
            } else if(command == changeNickCommand) {
                inputBox = new TextBox("Сменить ник", "", 30, TextField.ANY); 
                inputBox.setCommandListener(this);
                inputBox.addCommand(nickCommand);
                inputBox.addCommand(backCommand);
                display.setCurrent(inputBox);
            } else if(command == freeMemoryCommand) {
                server.history.removeAllElements();
                for(Enumeration i = DrasaLia.getChannels().elements(); i.hasMoreElements();) {
                    ChatWindow w = (ChatWindow)i.nextElement();
                    w.clearLog();
                }
                for(Enumeration i = DrasaLia.getPrivates().elements(); i.hasMoreElements();) {
                    ChatWindow w = (ChatWindow)i.nextElement();
                    w.clearLog();
                }
                DrasaLia.getConsole().clearLog();
                showChat();
            } else if(command == privateMessageCommand) {
                inputBox = new TextBox("", "", 30, TextField.ANY); 

                inputBox.setCommandListener(this);
                inputBox.addCommand(privateCommand);
                inputBox.addCommand(backCommand);
                display.setCurrent(inputBox);                
            } else if (command == closeCommand) {
                connection.setConnected(false);
                display.setCurrent(DrasaLia.mainScreen);                
                DrasaLia.cleanup();
            } else if (command == composeCommand) {
                openComposer("");
            } else if (command == writeCommand) {
                inputBox = new TextBox("Пишем текст", "", 1000, TextField.ANY); 

                inputBox.setCommandListener(this);
                inputBox.addCommand(actionCommand);
                inputBox.addCommand(backCommand);
                display.setCurrent(inputBox);                
            } else if(command == listCommand) {
                channelList = new List("", List.IMPLICIT);

                for (Enumeration i = DrasaLia.windows.elements();
                        i.hasMoreElements();) {
                    ChatWindow window = (ChatWindow)i.nextElement();
                    channelList.append(window.target, null);                
                }                
                channelList.setCommandListener(this);
                display.setCurrent(channelList);
            } else if (channelList != null && command == List.SELECT_COMMAND)  {
                String channel = channelList.getString(channelList.getSelectedIndex());
                for (Enumeration i = DrasaLia.windows.elements();
                        i.hasMoreElements();) {
                    ChatWindow window = (ChatWindow)i.nextElement();
                    if(channel.equals(window.target))
                        window.showChat();
                }
                channelList = null;
            } else if(historyList != null) {
                if(command == listBackCommand) {
                    showChat();
                    historyList = null;
                } else if (command == List.SELECT_COMMAND) {
                    showComposerWithTitle("Пишем текст",
                        "" +
                        historyList.getString(historyList.getSelectedIndex())
                        + 
                        "");
                    historyList = null;
                }
            }
            if(completionList != null && command == List.SELECT_COMMAND) {
                inputBox.setString(completionList.getString(completionList.getSelectedIndex()));
                display.setCurrent(inputBox);
                completionList = null;
                return;
            }
            if(command == searchCommand) {
                String search = inputBox.getString();
                completionList = new List("", List.IMPLICIT);
                for(int i = 0; i < server.favorites.size(); i++) {
                    String elem = server.favorites.elementAt(i).toString();
                    if(IrcText.isBlank(search) || elem.startsWith(search)) {
                        completionList.append(elem, null);
                    }
                }
                if(completionList.size() == 1) {
                    inputBox.setString(completionList.getString(0));
                    completionList = null;
                } else if(completionList.size() > 1) {
                    completionList.setCommandListener(this);
                    display.setCurrent(completionList);
                } else {
                    // No match: offer every saved favourite instead
                    for(int i = 0; i < server.favorites.size(); i++) {
                        String elem = server.favorites.elementAt(i).toString();
                        completionList.append(elem, null);
                    }
                    if(completionList.size() > 0) {
                        completionList.setCommandListener(this);
                        display.setCurrent(completionList);
                    } else {
                        completionList = null;
                        Alert warning = new Alert("Избранное не заполнено");
                        display.setCurrent(warning);
                    } 
                }
            } else if(command == saveCommand) {
                saveRecord();
            } else if(command == deleteCommand) {
                showFavoritesDelete();
            } else if(command == sendCommand) {
                processInput();
            } else if(command == backCommand) {
                if(favoritesList != null)  {
                    display.setCurrent(inputBox);
                    favoritesList = null;
                } else {
                    showChat();
                    inputBox = null;
                }
            } else if (command == actionCommand) {
                String text = inputBox.getString();
                showChat();
                inputBox = null;
                
                connection.send("PRIVMSG " +
                                   target +
                                   " :" + '\001' + 
                                   "ACTION " +
                                   text
                                   + '\001');
                showMessage("* " + server.nick + 
                        " " + text, true);
            } else if(command == joinCommand) {
                String target = inputBox.getString();
                if(!target.startsWith("#"))
                    target = "#" + target;
                
                showChat();
                connection.send("JOIN " + target);
                inputBox = null;
            } else if(command == nickCommand) {
                String newNick = inputBox.getString();
                connection.send("NICK " + newNick);
                this.newNick = newNick;
                showChat();
                inputBox = null;
            } else if(command == privateCommand) {
                String nick = inputBox.getString();
                DrasaLia.getPrivate(nick, display, server, connection).showChat();
                inputBox = null;
            } else if(command == colorCommand) {
                inputBox.setString(inputBox.getString() + IrcText.controlCode(
                        '\u0003'));
            } else if(command == underlineCommand) {
                inputBox.setString(inputBox.getString() + IrcText.controlCode(
                        '\u001f'));
            } else if(command ==  boldCommand) {
                inputBox.setString(inputBox.getString() + IrcText.controlCode(
                        '\u0002'));
            } else if(favoritesList != null && 
                      favoritesList.isShown() && 
                      command == List.SELECT_COMMAND) {
                server.favorites.removeElementAt(favoritesList.getSelectedIndex());
                server.save(3);
                Alert alert = new Alert("", "Успешно удалено", null, 
                                        AlertType.INFO);
                display.setCurrent(alert, inputBox);
                favoritesList = null;
            }
        } catch (IOException ex) {            
            DrasaLia.writeError(ex, display, DrasaLia.mainScreen);
        }
    }
    
    public final void showMessage(String message, boolean isAction) {
        addLine(new ChatLine(message, (isAction ? 2 : 1)));
    }

    public void addLine(ChatLine line) {
        // Activity marker for the window: 0 while visible, 1 for chat lines, 3 for other lines
        if(view.isShown()) {
            view.activity = 0;
        } else if(line.type == 1 || line.type == 2) {
            view.activity = 1;
        } else {
            view.activity = 3;
        }
        view.addMessage(line);
        Displayable d;
        if ((d = display.getCurrent()) instanceof ChatCanvas) {
            ChatCanvas canvas = (ChatCanvas) d;
            canvas.repaint();
        }
    }

    public final void showNotice(String message) {
        addLine(new ChatLine("*** " + message, 3));
    }

    public final void showChat() {
        display.setCurrent(view);
    }

    public void close() {
        DrasaLia.windows.removeElement(this);
        if(DrasaLia.windows.size() > 0) {
            ChatWindow prev = (ChatWindow)DrasaLia.windows.lastElement();
            display.setCurrent(prev.view);
        } else {
            display.setCurrent(DrasaLia.getConsole().view);
        }
    }
    
    public final void clearLog() {
       view.lines.removeAllElements(); 
    }
    
    public final void openComposer(String text) {
        inputBox = new TextBox("Пишем текст", text, 1000,  TextField.ANY); 
        inputBox.setCommandListener(this);
        inputBox.addCommand(searchCommand);
        inputBox.addCommand(saveCommand);
        inputBox.addCommand(deleteCommand);
        inputBox.addCommand(sendCommand);
        inputBox.addCommand(backCommand);
        inputBox.addCommand(colorCommand);
        inputBox.addCommand(boldCommand);
        inputBox.addCommand(underlineCommand);
        display.setCurrent(inputBox);
    }
    
    public final void showHistory() {
        historyList = new List("", List.IMPLICIT);
        for(int i = server.history.size() - 1; i >= 0; i--) {
            historyList.append((String)server.history.elementAt(i), null);
        }
        listBackCommand = new Command("", Command.CANCEL, 1);
        historyList.addCommand(listBackCommand);
        historyList.setCommandListener(this);
        display.setCurrent(historyList);
    } 
    

    public void processInput() throws IOException { 
       String message = inputBox.getString();
            showChat();
            inputBox = null;

            if(message != null && message.length() > 0) {
                if(message.charAt(0) == '/') {
                    if(message.toUpperCase().startsWith("/MSG")) {
                        String[] parts = IrcText.split(message, " ");
                        if(parts.length > 1) {
                            String text = "";
                            for(int i = 2; i < parts.length; i++)
                                text += parts[i] + " ";
                            connection.send("PRIVMSG " + 
                                   parts[1] +
                                   " :" + text);

                            addLine(new ChatLine("Message to " +
                                                 parts[1] + ": " + text,
                                                 3));
                        }
                    } else if (message.toUpperCase().startsWith("")) {                     
                        connection.send("PRIVMSG " +
                                    target +
                                    " :" + '\001' + 
                                    "ACTION " +
                                    message
                                    + '\001');
                        showMessage("* " + 
                                    server.nick + 
                                    " " + message, 
                                    true);
                    } else if (message.toUpperCase().startsWith("/CLEAR")) {
                        clearLog();
                        addLine(new ChatLine("Окно очищено!", 
                                             3));
                    } else {
                        connection.send(message.substring(1));
                        new ChatLine("RAW MESSAGE: " + 
                                     message, 
                                     3);
                    } 
                } else {
                    connection.send("PRIVMSG " + target
                                    + " :" + message);
                    showMessage("" + server.nick + "> "
                                + message, false);
                }
            }
    }
    
    public final void saveRecord() {
        String text = inputBox.getString();
        server.favorites.addElement(text);
        server.save(3);
        Alert alert = new Alert("", "Данные успешно сохранены", null, 
                                        AlertType.INFO);
        display.setCurrent(alert);
    }
    
    public final void showComposerWithTitle(String title, String text) {
        openComposer(text);
        inputBox.setTitle(title);
    }
    
    public final void showFavoritesDelete() {
        inputBox.getString();
        favoritesList = new List("Удалить избранное", List.IMPLICIT);
        for(int i = 0; i < server.favorites.size(); i++) {
            favoritesList.append(server.favorites.elementAt(i).toString(), null);
        }
        favoritesList.addCommand(backCommand);
        favoritesList.setCommandListener(this);
        display.setCurrent(favoritesList);
    }
}
