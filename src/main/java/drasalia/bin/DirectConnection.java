package drasalia.bin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * The direct (SOCKETS) connection to the IRC server; it counts the traffic in the settings.
 */
public final class DirectConnection implements IrcConnection {

	private ServerSettings settings;
	private StreamConnection socket;
	private InputStream in;
	private OutputStream out;
	private boolean connected = false;

	public DirectConnection(ServerSettings settings) {
		this.settings = settings;
	}

	public void connect(String host, int port) throws IOException {
		socket = (StreamConnection) Connector.open("socket://" + host + ":" + port);
		in = socket.openInputStream();
		out = socket.openOutputStream();
		connected = true;
	}

	public boolean isOpen() {
		return connected;
	}

	/**
	 * Returns null once setConnected(false) has closed the connection; a connection that the
	 * server closes or loses throws.
	 */
	public String readLine() throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		try {
			while((b = in.read()) != '\n') {
				if(b == -1) throw new IOException("Соединение закрыто сервером");
				if(b != '\r') line.write(b);
				settings.bytesReceived++;
			}
			settings.bytesReceived++;
		} catch(IOException e) {
			if(!connected) return null;
			throw e;
		}
		return Codec.decode(line.toByteArray(), 0, line.size(), settings.encoding);
	}

	/**
	 * Nothing waits here: send writes at once.
	 */
	public void flush(boolean immediate) {
	}

	/**
	 * Sends each line of s ending in CRLF.
	 */
	public synchronized void send(String s) throws IOException {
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
