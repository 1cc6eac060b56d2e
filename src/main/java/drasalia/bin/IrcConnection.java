package drasalia.bin;

import java.io.IOException;

/**
 * A connection to the IRC server, direct or through the HTTP gateway.
 */
public interface IrcConnection {

	void connect(String host, int port) throws IOException;

	boolean isOpen();

	/**
	 * Returns the server's next line, or null when there is none yet.
	 */
	String readLine() throws IOException;

	void flush(boolean immediate) throws IOException;

	void send(String line) throws IOException;

	void close() throws IOException;

	void setConnected(boolean connected);
}
