/*
 * Holds one connection's options as public fields that the main form fills in, together with the
 * derived transport flags, traffic counters, colour triples, and two string lists kept in the
 * RecordStores "list3" and "list4". The constructor loads both lists, so every new instance reads
 * whatever save last wrote.
 */
package drasalia.bin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

/**
 * The settings of one connection, with the lists that are kept in the RecordStore.
 */
public final class ServerSettings {

	public String host = "localhost";
	public int port = 6667;
	public String nick = "Guest";
	public String password = "";
	public String realName = "Guest";

	/**
	 * 0 = sockets, 1 = gateway with the full command, 2 = gateway.
	 */
	public int transport = 0;
	/**
	 * Derived by setTransport; setting them through it keeps transport, useGateway and fullCommand
	 * in agreement.
	 */
	public boolean useGateway = false;
	public boolean fullCommand = false;
	/**
	 * Comma-separated, tried in order.
	 */
	public String gatewayUrl = "";
	/**
	 * The time in milliseconds at construction, written as decimal text.
	 */
	public String userId = Long.toString(System.currentTimeMillis());
	/**
	 * Seconds that the gateway waits between polls.
	 */
	public int retryCount = 5;
	public String encoding = "UTF-8";
	public boolean keepAlive = true;
	public boolean usePingTimer = false;
	public String versionText = "DrasaLia 1.9.5d_b03";

	/**
	 * Comma-separated channels joined after registration.
	 */
	public String autoJoin = "";
	/**
	 * ';'-separated commands sent after registration.
	 */
	public String extraCommands = "";
	/**
	 * Space-separated nicks watched with ISON.
	 */
	public String watchList = "";

	public boolean alarmOnMention = false;
	public boolean logChannels = false;
	public boolean logPrivates = false;
	public boolean announceJoinLeave = false;
	public boolean timestamps = false;
	public int consoleMode = 1;
	public int maxLines = 100;

	/**
	 * Kept in memory only; save and load handle just the favourites and the slaps.
	 */
	public Vector history = new Vector();
	public Vector favorites;
	public Vector slaps;

	/**
	 * DirectConnection counts every received byte, CR and LF included, and every sent byte after
	 * encoding.
	 */
	public long bytesReceived = 0;
	public long bytesSent = 0;

	/**
	 * Each colour is an {r, g, b} triple with values from 0 to 255, packed for drawing as (r <<
	 * 16) | (g << 8) | b.
	 */
	public int[] backgroundColor = {255, 255, 255};
	public int[] headerColor = {0, 0, 128};
	public int[] titleColor = {255, 255, 255};
	public int[] scrollTrackColor = {200, 200, 200};
	public int[] scrollThumbColor = {0, 0, 128};
	public int[] ownWindowColor = {255, 255, 255};
	public int[] highlightColor = {255, 0, 0};
	public int[] activityColor = {255, 255, 0};
	public int[] defaultColor = {128, 128, 128};
	public int[] systemColor = {128, 0, 128};
	public int[] errorColor = {0, 128, 0};
	public int[] joinColor = {0, 0, 0};
	public int[] actionColor = {0, 0, 160};
	public int[] noticeColor = {160, 80, 0};
	public int[] serverColor = {96, 96, 96};

	public ServerSettings() {
		favorites = load(3);
		slaps = load(4);
	}

	public void setTransport(int transport) {
		this.transport = transport;
		// For example, setTransport(2) gives useGateway true and fullCommand false.
		useGateway = transport != 0;
		fullCommand = transport == 1;
	}

	public String[] autoJoinChannels() {
		String[] channels = IrcText.split(autoJoin, ",");
		// split drops empty pieces, so "" or ",," returns null, while "a,#b" gives {"a", "#b"}
		// with the names left unprefixed.
		return channels.length > 0 ? channels : null;
	}

	public String[] watchNicks() {
		// Repeated spaces produce no empty nicks: "amy  bob" gives {"amy", "bob"}.
		return IrcText.isBlank(watchList) ? null : IrcText.split(watchList, " ");
	}

	public Font createFont() {
		return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	}

	/**
	 * Stores list 3 (favourites) or 4 (slaps) in the RecordStore.
	 */
	public void save(int list) {
		// Any list number other than 3 saves the slaps.
		Vector items = list == 3 ? favorites : slaps;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// The format is an int count followed by that many writeUTF strings, the same order
			// that load reads back.
			out.writeInt(items.size());
			for(int i = 0; i < items.size(); i++) {
				out.writeUTF(items.elementAt(i).toString());
			}
			byte[] data = bytes.toByteArray();
			// Passing true creates the store if it does not exist yet.
			RecordStore store = RecordStore.openRecordStore("list" + list, true);
			// The store holds a single record; the first addRecord in a new store gets id 1, which
			// is why later saves overwrite record 1.
			if(store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		} catch(Exception e) {
			// the list stays in memory only
		}
	}

	private static Vector load(int list) {
		Vector items = new Vector();
		try {
			RecordStore store = RecordStore.openRecordStore("list" + list, true);
			if(store.getNumRecords() > 0) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
				// Counts down from the stored count, so a count of zero reads nothing.
				for(int i = in.readInt(); i > 0; i--) {
					items.addElement(in.readUTF());
				}
			}
			store.closeRecordStore();
		} catch(Exception e) {
			// an unreadable list starts empty
		}
		return items;
	}
}
