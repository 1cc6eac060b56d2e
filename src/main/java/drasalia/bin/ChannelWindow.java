package drasalia.bin;

import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

/**
 *This Window is exclusivly used to display channels.
 *Commands control the users list.(Names,Part,Topic,Slaps)
 */
public final class ChannelWindow extends ChatWindow {


    private Form slapEditorForm;//для окна редактора слапов
    private TextField slapTextField = null; // для редактора слапов

    private List namesList,
            actionList,
            commandList,
            itemList,
            slapList;



    private Command namesCommand,
            partCommand,
            topicCommand,
// для редактора слапов
            slapEditorCommand = new Command("Редактор слапов", Command.SCREEN, 7),
            addSlapCommand = new Command("Добавить слап", Command.SCREEN, 1),
            viewSlapsCommand = new Command("Просмотреть все слапы", Command.SCREEN, 1),
// конец блока
    trafficCommand = new Command("",Command.SCREEN,10);

    public String selectedNick;

    private boolean suppressCleanup = false;//skips showChat() after a command that opens its own screen.

    public boolean active = false;
    public String topicText = ""; //Topic
    public Vector nicks;//nicks in this channel.

    private int pageIndex = 0;


    public ChannelWindow(Display d, ServerSettings p,
            IrcConnection c, String channel) {
	    super(d, p, c, channel,Integer.parseInt("C8C8FF",16));

        nicks = new Vector();


	    writeCommand =  new Command("",Command.EXIT,11);
	    namesCommand = new Command("",Command.SCREEN,12);
	    topicCommand = new Command("Просмотреть топик",Command.SCREEN,15);
	    partCommand = new Command("",Command.SCREEN,100);
        view.addCommand(namesCommand);
        view.addCommand(topicCommand);
        view.addCommand(partCommand);
        view.addCommand(slapEditorCommand);
        view.addCommand(writeCommand);
        view.addCommand(trafficCommand);

    }



    public final void commandAction(Command c, Displayable s) {
			try {
				super.commandAction(c, s);

				if (c == namesCommand) {
					showNames();
				}else if (c == trafficCommand) {
					Alert a = new Alert(" Трафик ", "Принято: "+
                                super.server.bytesReceived+" bytes\r\n"+
                                "Отправлено: "+super.server.bytesSent+
                                " bytes\r\n"+
                                ""+(super.server.bytesReceived+
                                super.server.bytesSent)+" bytes\r\n"+
                                "Внимание!\r\n"+
                                "Тут вы можете видеть только ориентировочные данные, полный трафик может немного отличаться от указанного тут."+
                                "Счетчик трафика работает только при прямом соединении (SOCKETS).",
                                null, AlertType.INFO);
                    a.setTimeout(Alert.FOREVER);
					super.display.setCurrent(a);
				}else if (c == partCommand) {
                    super.connection.send("part " + super.target);
                    close();
                }else if (c == slapEditorCommand) {// создание окна редактора слапов
                    //form with slaps.

                    slapEditorForm = new Form("");
                    slapTextField = new TextField(
                        "Введите текст суперудара :-) (# заменяется на ник жертвы):",
                        "", 200, 0);
                    slapEditorForm.append(slapTextField);
                    slapEditorForm.addCommand(addSlapCommand);
                    slapEditorForm.addCommand(viewSlapsCommand);
                    slapEditorForm.addCommand(super.backCommand);
                    slapEditorForm.setCommandListener(this);
                    super.display.setCurrent(slapEditorForm);

                }else if (c == addSlapCommand) {//occures when add add slap command gets entered.
                    String slap = slapTextField.getString();

                    super.server.slaps.addElement(slap);
                    super.server.save(4);
                    Alert a = new Alert("","Данные успешно сохранены",null,AlertType.INFO);
                    super.display.setCurrent(a);
                }else if (c == viewSlapsCommand) {
                    slapList = new List("",List.IMPLICIT);

                    for (int i = 0; i < super.server.slaps.size(); i++) {
                        String entry = super.server.slaps.elementAt(i).
                            toString();
                        slapList.append(entry, null);
                    }
                    slapList.addCommand(slapEditorCommand);
                    slapList.setCommandListener(this);
                    super.display.setCurrent(slapList);

                }else if (((slapList != null) && (slapList.isShown())) &&
                         (c == List.SELECT_COMMAND)) {
                    super.server.slaps.removeElementAt(slapList.getSelectedIndex());
                    super.server.save(4);
                    slapList = new List("",List.IMPLICIT);

                    for (int i = 0; i < super.server.slaps.size(); i++) {
                        String entry = super.server.slaps.elementAt(i).
                            toString();

                        slapList.append(entry, null);
                    }
                    slapList.addCommand(slapEditorCommand);
                    slapList.setCommandListener(this);
                    super.display.setCurrent(slapList);
                    Alert a = new Alert("", "Успешно удалено", null, AlertType.INFO);
                    super.display.setCurrent(a);

                // конец блока
                }else if (c == topicCommand) {
                    Alert a = new Alert("", topicText, null, AlertType.INFO);
                    a.setTimeout(Alert.FOREVER);
                    super.display.setCurrent(a);
                } else if (namesList != null && c == List.SELECT_COMMAND) {
                    //TODO change this section and add to documentation additional keys.
					String selection = namesList.getString(namesList.
                            getSelectedIndex());
                    selectedNick = namesList.getString(namesList.
                            getSelectedIndex());
                    selectedNick = IrcText.clean(selectedNick);
					if (namesList.getSelectedIndex() == 0) {//first item choosed
                        showChat();
                        namesList = null;
                    } else if ("".equals(selection)) {
                        pageIndex++;
                        showNames();
                    } else if ("".equals(selection)) {
                        pageIndex--;
                        showNames();
                    } else {//nick works
                        actionList = new List(selection, List.IMPLICIT);
                        actionList.append("Обратиться(цв.)", null);
                        actionList.append("Обратиться(чб.)", null);
                        actionList.append("Использовать предмет", null);
                        actionList.append("", null);
                        actionList.append("Кто это?", null);
                        actionList.append("", null);
                        actionList.append("", null);
                        actionList.append("", null);
                        actionList.append("", null);
                        actionList.setCommandListener(this);
                        super.display.setCurrent(actionList);
                        namesList = null;
                    }
                } else if (commandList != null && c == List.SELECT_COMMAND) {
                    String command = commandList.getString(commandList.
                            getSelectedIndex());
                    String nick = this.selectedNick;

                    if ("".equals(command)) {
                        commandList = null;
                        showNames();
                    } else {
                        if ("".equals(command)) {
                            super.connection.send("mode " + super.target + "" +
                                          IrcText.clean(nick));
                        } else if ("".equals(command)) {
                            super.connection.send("mode " + super.target + "" +
                                          IrcText.clean(nick));
                        } else if ("".equals(command)) {
                            super.connection.send("mode " + super.target + "" +
                                          IrcText.clean(nick));
                        } else if ("".equals(command)) {
                            super.connection.send("mode " + super.target + "" +
                                          IrcText.clean(nick));
                        } else if ("".equals(command)) {
                            super.connection.send("kick " + super.target +
                                          " " + IrcText.clean(nick)); //kick
                        } else if ("".equals(command)) {
                            this.suppressCleanup = true;
                            this.showComposerWithTitle("Пишем сообщение","/chanserv access " + super.target +
                                        " add " + IrcText.clean(nick) + " 0");
                        } else if ("Бан(ник)".equals(command)) {
                            super.connection.send("mode " + super.target + "" +
                                          IrcText.clean(nick));
                            super.connection.send("kick " + super.target +
                                          " " + IrcText.clean(nick)); //kick
                        }
                        if (this.suppressCleanup == false) {
                            this.showChat();
                        }
                        this.suppressCleanup = false;
                        commandList = null;
                    }
                } else if ((itemList != null) && (c == List.SELECT_COMMAND)) {
                        String nick = this.selectedNick;
                        String selection = itemList.getString(itemList.getSelectedIndex());
                        if("".equals(selection)){
                            showNames();
                            itemList = null;
                        }else if("".equals(selection)){
                            this.sendAction(" надавал "+nick+" по мордосам тухлой селедкой с дикими воплями : 'Вот тебе!'");
                            itemList = null;
                        }else if("".equals(selection)){
                            this.sendAction(" тихонько потыкал в "+nick+" перочинным ножичком.");
                            itemList = null;
                        }else if("".equals(selection)){
                            this.sendAction(nick+" появился ядовитый гриб .");
                            itemList = null;
                        }else if("".equals(selection)){
                            this.sendAction(" ласково погладил "+nick+" веслом по голове .");
                            itemList = null;
                        }else if("".equals(selection)){
                            this.sendAction(" тихонько похлопал "+nick+" по плечу , чуть не сломав ему спину .");
                            itemList = null;
                        }else if("".equals(selection)){
                            this.sendAction(" вытащил из морозилки пиво , налил в бокал и передал  "+nick+" .");
                            itemList = null;
                        }else if("".equals(selection)){
                            this.sendAction(" налил для  "+nick+" кружечку горячего ароматного кофе собственного приготовления.");
                            itemList = null;
                            }else if("Ведро воды".equals(selection)){
                            this.sendAction(""+nick+" на голову ведро холодной воды .");
                            itemList = null;
                        }else if("".equals(selection)){
                            this.sendAction(" сделал предупредительный выстрел "+nick+" в голову .");
                            itemList = null;
                        }else if("".equals(selection)){
                            this.sendAction(" усиленно лечит "+nick+" от всех болезней сразу... Цианидом .");
                            itemList = null;
                        }else if("Поковырять в носу".equals(selection)){
                            this.sendAction(" покавырял в носу и вытер казявку об "+nick+" .");
                            itemList = null;
                        }else if("".equals(selection)){
                            this.sendAction(" помочился прямо "+nick+" на голову .");
                            itemList = null;
                        }else if("".equals(selection)){
                            this.sendAction(" поцеловал "+nick+" в щечку .");
                            itemList = null;
                        }else {

                            for (int i = 0; i < super.server.slaps.size(); i++) {
                                String entry = super.server.slaps.
                                    elementAt(i).toString();
                                if (entry.equals(selection)) { //заменяем # на ник
                                    String slap = "";
                                    char cslap[] = entry.toCharArray();
                                    for (int j = 0; j < cslap.length; j++) {
                                        if (cslap[j] != '#') {
                                            slap = slap + cslap[j];
                                        } else {
                                            slap = slap + nick;
                                        }
                                    }
                                    this.sendAction(slap);
                                    itemList = null;
                                }
                            }
                        }
                        showChat();
                        itemList = null;
                  }else if ((actionList != null) && (c == List.SELECT_COMMAND)) {
                    //TODO у меня тут куча несг. действий с nick, я бы очистил его только
                    //в одном месте (перед использованием конечно).
                    String selection = actionList.getString(actionList.
                            getSelectedIndex());
                    String nick = this.selectedNick;
                    //Nick's loaded with selectedNick
                    String sel = IrcText.clean(selection);
                    if ("".equals(sel)) {
                        showNames();
                        actionList = null;
                    } else if ("Кто это?".equals(sel)) {
                        super.connection.send("whois " + IrcText.clean(nick)); //WhoIs
                        showChat();
                        actionList = null;
                    } else if ("".equals(sel)) {
                        PrivateWindow priv = DrasaLia.getPrivate(nick,
                            super.display, super.server, super.connection);
                        priv.showChat();
                        actionList = null;
                    } else if ("Использовать предмет".equals(sel)) {
                        itemList = new List("Какой предмет использовать",List.IMPLICIT);
                        for (int i = 0; i < super.server.slaps.size(); i++) {//"наполняем" list
                            String entry = super.server.slaps.elementAt(i).
                                toString();
                            itemList.append(entry, null);
                        }
                        itemList.append("",null);//штатные предметы, которые всегда есть.
                        itemList.append("",null);
                        itemList.append("",null);
                        itemList.append("",null);
                        itemList.append("",null);
                        itemList.append("",null);
                        itemList.append("",null);
                        itemList.append("",null);

                        itemList.append("Ведро воды",null);
                        itemList.append("",null);
                        itemList.append("",null);
                        itemList.append("Поковырять в носу",null);
                        itemList.append("",null);
                        itemList.append("",null);


                        itemList.setCommandListener(this);
                        super.display.setCurrent(itemList);
                        actionList = null;
                    } else if ("".equals(sel)) {
                        commandList = new List(nick, List.IMPLICIT);
                        commandList.append("", null);
                        commandList.append("", null);
                        commandList.append("", null);
                        commandList.append("", null);
                        commandList.append("", null);
                        commandList.append("", null);
                        commandList.append("Бан(ник)", null);//ban(nick).
                        commandList.append("", null);
                        commandList.setCommandListener(this);
                        super.display.setCurrent(commandList);
                        actionList = null;
                    } else if ("".equals(sel)) {
                        Random rand = new Random();
                        int num = rand.nextInt();

                        DrasaLia.pingTimes.put("" + num, new Long(System.currentTimeMillis()));
                        super.connection.send(
                                "PRIVMSG " + IrcText.clean(nick) + " :" +
                                '\u0001' + "PING " + num + '\u0001');
                        showChat();
                        actionList = null;
                    } else if ("".equals(sel)) {
                        super.connection.send("PRIVMSG " + IrcText.clean(nick) +
                                      " :" +
                                      '\u0001' + "VERSION" + '\u0001');
                        showChat();
                        actionList = null;
                    } else if ("Обратиться(цв.)".equals(sel)) {
                        showComposerWithTitle("Пишем текст для " +
                                      IrcText.clean(nick),
                                      "" +
                                      IrcText.clean(nick) + "");
                        actionList = null;
                    } else if ("Обратиться(чб.)".equals(sel)) { //формат - [|]<ник>[|]...
                        showComposerWithTitle("Пишем текст для " +
                                      IrcText.clean(nick),
                                      "|" +
                                      IrcText.clean(nick) + "|   ");
                        actionList = null;
                    }
                }
			}catch (IOException ex) {
                DrasaLia.writeError(ex, super.display, DrasaLia.errorTitle);
			}
	    }




    private void sendAction(String action) throws IOException{

        showChat();
        super.inputBox = null;
        super.connection.send("PRIVMSG " +
                      super.target + " :" +
                      '\u0001' + "ACTION " + action + '\u0001');
        showMessage("* "+super.server.nick+" " + action, true);

    }



    public final void printFormatted(String nick,String message,boolean isAction) {
        if(isAction){
        super.showMessage("* "+nick+" " + message, isAction);
        return;
        }
        super.showMessage(nick+"> " + message, isAction);
    }


    public final void addNick(String nick) {//adding nicks in alphabhetical order
        int size = nicks.size();
        String upperNick, listed;

        upperNick = nick.toUpperCase();
        for (int count = 0; count < size; count++) {
            listed = (String) nicks.elementAt(count);
            listed = listed.toUpperCase();
            if (upperNick.compareTo(listed) < 1) {
                nicks.insertElementAt(nick, count);
                return;
            }
        }
        nicks.addElement(nick);
    }


    public final void updateTitle() {
	    super.view.title = super.target + " [" + Integer.toString(nicks.size()) + "]";
    }


    public final boolean hasNick(String nick) {
        int size = nicks.size();

        nick=IrcText.clean(nick);//Fix Nick-Prefixes.
        for(int count=0; count<size;count++)
        if(IrcText.clean((String)nicks.elementAt(count)).equals(nick))return true;
        return false;
    }


    public final char removeNick(String nick) {//returns old prefix.
        int size = nicks.size();
        int count;
        String prefix = "";

        for(count=0;count<size;count++)
        if((IrcText.clean((String)nicks.elementAt(count))).equals(nick)){
            prefix=nicks.elementAt(count).toString().substring(0,1);
            nicks.removeElementAt(count);
            break;
        }
        if(prefix.equals("@") | prefix.equals("%") | prefix.equals("+"))return prefix.charAt(0);
        return ' ';

    }




    /**
     *Выводит список ников
     */
    private void showNames() {
	    namesList = new List("Names", List.IMPLICIT);
	    namesList.append("", null);

        int listitemsperpage = 20; // стоило бы хранить в системной переменной или еще где, но пока и так сойдёт
        int nicksize = (pageIndex + 1) * listitemsperpage; //nicks showed by now.

		if (pageIndex > 0) {
            namesList.append("", null);
        }
		if (nicks.size() > nicksize) {
            namesList.append("",null);
        }

        for (int index = pageIndex * listitemsperpage;
             index < nicksize && index < nicks.size();
             index++) {
            String currentNick = (String) nicks.elementAt(index);

            namesList.append(currentNick, null);
        }
		namesList.setCommandListener(this);
		super.display.setCurrent(namesList);
    }


    public final void close(){
        DrasaLia.getChannels().remove(super.target.toUpperCase());
        super.close();
      }


}
