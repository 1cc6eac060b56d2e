package drasalia.bin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * The direct (SOCKETS) connection to the IRC server; it counts the traffic in the settings.
 * A reader thread queues the server's lines, so readLine never waits.
 */
public final class DirectConnection implements IrcConnection, Runnable {

	private ServerSettings settings;
	private StreamConnection socket;
	private InputStream in;
	private OutputStream out;
	private volatile boolean connected = false;
	private Vector incoming = new Vector();
	private volatile IOException failure;

	public DirectConnection(ServerSettings settings) {
		this.settings = settings;
	}

	public void connect(String host, int port) throws IOException {
		socket = (StreamConnection) Connector.open("socket://" + host + ":" + port);
		in = socket.openInputStream();
		out = socket.openOutputStream();
		connected = true;
		new Thread(this).start();
	}

	/**
	 * Queues each line until the connection ends, and keeps the IOException that ended it.
	 */
	public void run() {
		try {
			while(true) incoming.addElement(receiveLine());
		} catch(IOException e) {
			failure = e;
		}
	}

	public boolean isOpen() {
		return connected;
	}

	/**
	 * Returns the next queued line, or null when none has come in; once the server has closed
	 * or lost the connection, throws what ended it, unless setConnected(false) closed it.
	 */
	public String readLine() throws IOException {
		IOException ended = failure;
		if(!incoming.isEmpty()) return (String) IrcText.removeFirst(incoming);
		if(ended != null && connected) throw ended;
		return null;
	}

	private String receiveLine() throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while((b = in.read()) != '\n') {
			if(b == -1) throw new IOException("Соединение закрыто сервером");
			if(b != '\r') line.write(b);
			settings.bytesReceived++;
		}
		settings.bytesReceived++;
		return Codec.decode(line.toByteArray(), 0, line.size(), settings.encoding);
	}

	/**
	 * Waits a moment for the next line, so the read loop does not spin; send writes at once.
	 */
	public void flush(boolean immediate) {
		try { Thread.sleep(100); } catch(InterruptedException _ie) { }
	}

	/**
	 * Sends each line of s ending in CRLF; after setConnected(false) it sends nothing.
	 */
	public synchronized void send(String s) throws IOException {
		if(!connected) return;
		String[] lines = IrcText.split(s, "\n");
		for(int i = 0; i < lines.length; i++) {
			byte[] data = Codec.encode(lines[i] + "\r\n", settings.encoding);
			out.write(data);
			settings.bytesSent += data.length;
		}
		out.flush();
	}

	public void close() throws IOException {
		connected = false;
		if(in != null) in.close();
		if(out != null) out.close();
		if(socket != null) socket.close();
	}

	public void setConnected(boolean connected) {
		this.connected = connected;
		if(!connected) {
			try {
				close();
			} catch(IOException e) {
				// already closed
			}
		}
	}
}
