/*
 * Carries an IRC session over plain HTTP requests to a gateway instead of a socket. connect tries
 * each comma-separated gateway from the settings in turn and keeps the first that answers, taking
 * a session id from its reply. send buffers outgoing text in queue, and each flush posts the whole
 * queue with the session id in one POST, appending the reply's lines to lines, which readLine
 * hands out oldest first. close asks the chosen gateway to end the session, so connect must
 * succeed before flush or close.
 */
package drasalia.bin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Display;

public final class GatewayConnection implements IrcConnection {
	
	private String sessionCookie=null;
	/**
	 * Incoming lines filled by readResponse and consumed front-first by readLine.
	 */
	public Vector lines;
	/**
	 * Outgoing lines waiting for flush; a failed flush puts its joined batch back here as one
	 * element.
	 */
	public Vector queue;
	private ServerSettings settings;
	/**
	 * Consecutive failed flushes; while nonzero, flush pauses a fixed five seconds instead of
	 * polling the queue, and it is reset to zero by a successful post.
	 */
	private int failCount = 0;
	/**
	 * Set only after connectTo succeeds; flush and close send their requests here.
	 */
	private String gatewayUrl=null;
	
	/**
	 * Set true at the start of connectTo, before any reply, and otherwise changed only through
	 * setConnected; flush stops waiting once it turns false.
	 */
	private boolean connected = false;
	
	public GatewayConnection(ServerSettings settings, Display display) {
		this.settings = settings;
		lines = new Vector();
		queue = new Vector();
	}
	
	public synchronized void connect(final String serverHost, final int serverPort) throws IOException, GatewayException {
		String[] gateways = IrcText.split(settings.gatewayUrl, ",");
		// With gateways "a,b", a failure on a shows a notice and b is tried; a failure on b is
		// rethrown as an IOException instead.
		for (int i=0; i<gateways.length; i++) {
			try {
				if (i>0) {
					DrasaLia.getConsole().showNotice("Попытка присоединиться к шлюзу " + gateways[i]);
				}
				connectTo(gateways[i],serverHost,serverPort);
				gatewayUrl = gateways[i];
				return;
			} catch(Exception e) {
				if (i<gateways.length - 1) {
					DrasaLia.getConsole().showNotice("Невозможно присоединиться к шлюзу " + gateways[i] + " (" + e.toString() + ")");
				} else {
					if (e instanceof IOException) {
						throw (IOException)e;
					} else {
						throw new IOException(e + "(" + e.toString() + ")");
					}
				}
			}
		}
	}
	
	private synchronized void connectTo(String url, String serverHost, int serverPort) throws IOException, GatewayException {
		DataInputStream dis = null;
		HttpConnection hc = null;
		try {
			connected = true;
			StringBuffer target = new StringBuffer();
			target.append(serverHost).append(":").append(serverPort);
			// Full mode sends registration, host, auto-join channels and real name with the
			// request, so the gateway can register in one step; otherwise only CONNECT is sent.
			StringBuffer command = settings.fullCommand
					? new StringBuffer().append("FC&l=").append(IrcText.encode(IrcClient.buildRegistration(settings)))
					.append("&s=").append(IrcText.encode(settings.host)).append("&j=").append(IrcText.encode(settings.autoJoin))
					.append("&f=").append(IrcText.encode(settings.realName))
					: new StringBuffer().append("CONNECT");
			// Host h and port 6667 give data=h:6667 before it passes through IrcText.encode.
			String requestUrl = url + "?version=" + "1.9.5d_b03" + "&command=" + command + "&data=" + IrcText.encode(target.toString()) + "&uid=" + settings.userId;
			hc = (HttpConnection)Connector.open(requestUrl, Connector.READ_WRITE);
			prepareGet(hc);
			if (hc.getResponseCode() == HttpConnection.HTTP_OK) {
				dis = hc.openDataInputStream();
				readResponse(dis);
				// the first line of the reply is the session id
				sessionCookie = (String)lines.firstElement();
				// The session id is removed here so that readLine never returns it. An empty reply
				// makes firstElement throw, which connect treats as a failed gateway.
				lines.removeElementAt(0);
			} else {
				throw new GatewayException("Невозможно присоединиться к шлюзу (ошибка HTTP протокола " + hc.getResponseCode() + ")");
			}
		} catch(IOException e) {
			// Any IOException is rewrapped with a prefix, so connect always sees an IOException
			// for it.
			throw new IOException("Не могу соединиться: " + e.toString());
		} finally {
			if (dis != null) {
				dis.close();
			}
			if (hc != null) {
				hc.close();
			}
		}
	}

	public void close() throws IOException {
		HttpConnection hc = null;
		DataInputStream dis = null;
		try {
			// Header properties must be set before openDataInputStream sends the request. Any
			// IOException is ignored, so close never fails on network errors.
			hc = (HttpConnection)Connector.open(gatewayUrl + "?command=DISCONNECT&sessionid=" + IrcText.encode(sessionCookie),
					Connector.READ);
			prepareGet(hc);
			if (sessionCookie !=null){
				hc.setRequestProperty("Cookie","JSESSIONID="+sessionCookie.trim());
			}
			dis = hc.openDataInputStream();
		} catch(IOException e) {
		} finally {
			if (dis != null) {
				dis.close();
			}
			if (hc != null) {
				hc.close();
			}
		}
	}

	/**
	 * Reports only the local flag, not whether the gateway still holds the session.
	 */
	public boolean isOpen() {
		return connected;
	}

	public void setConnected(boolean connected) {
		this.connected = connected;
	}
	
	/**
	 * Never blocks; returns null when nothing has been received yet.
	 */
	public String readLine() throws IOException {
		if (!lines.isEmpty()) {
			return (String)IrcText.removeFirst(lines);
		}
		return null;
	}

	public synchronized void flush(boolean immediate) throws IOException, GatewayException {
		HttpConnection hc = null;
		String line="";
		DataInputStream dis = null;
		OutputStream os=null;
		// Number of one-second waits allowed before posting.
		int i = settings.retryCount;
		if (failCount > 0) {
			try { Thread.sleep(5000); } catch(InterruptedException _ie) { }
		} else {
			// wait for outgoing lines, up to retryCount seconds
			while (i-->0) {
				if (!connected) {
					return;
				}
				// Waiting ends early only for an immediate flush whose first queued line is not
				// ISON, so polls led by ISON wait the full retryCount seconds.
				if (!queue.isEmpty() && immediate && !((String)queue.firstElement()).startsWith("ISON")) {
					break;
				}
				try { Thread.sleep(1000); } catch(InterruptedException _ie) { }
			}
		}
		try {
			StringBuffer message;
			String command;
			
			// The size is read once; queue ["PING x","JOIN #a"] becomes "PING x\nJOIN #a\n".
			int sz = queue.size();
			for (int j=0;j<sz;j++){
				String queued=(String)IrcText.removeFirst(queue);
				line=line+queued;
				line=line+"\n";
			}
			
			hc = (HttpConnection) Connector.open(gatewayUrl, Connector.READ_WRITE);
			hc.setRequestMethod("POST");
			hc.setRequestProperty("User-Agent","Profile/MIDP-1.0 Configuration/CLDC-1.0");
			hc.setRequestProperty("Connection","close");
			if (sessionCookie !=null){
				hc.setRequestProperty("Cookie","JSESSIONID="+sessionCookie.trim());
			}
			// The body opens with SR and the session id, each ending in CRLF, followed by the
			// batch.
			command = "SR\r\n" + sessionCookie  + "\r\n";
			message = new StringBuffer(command+line);
			os = hc.openOutputStream();
			os.write(Codec.encode(message.toString(),settings.encoding));
			dis = hc.openDataInputStream();
			readResponse(dis);
			failCount = 0;
		} catch(IOException e) {
			// The batch goes back on the queue for the next flush; only the fifth consecutive
			// failure throws, and earlier ones return quietly.
			queue.addElement(line); failCount++;
			if (failCount==5){
				throw new IOException("Не могу присоединиться к серверу!");
			} else {
				return;
			}
		} finally {
			try {
				if (dis != null) {
					dis.close();
				}
				if (os != null) {
					os.close();
				}
				if (hc != null) {
					hc.close();
				}
			} catch(Exception e) {
			}
		}
	}
	
	// Splits the reply into non-empty lines; "$ERROR$" means the rest of the reply is an error message
	private void readResponse(final DataInputStream dis) throws IOException {
		// Bytes gather until CR or LF, are decoded with the configured encoding and trimmed; blank
		// results are skipped, so CRLF adds no empty lines, and bytes after the last terminator
		// are never added.
		int data = 0;
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		while ((data = dis.read()) != -1) {
			if (data == '\n' || data == '\r') {
				final String line = Codec.decode(baos.toByteArray(), 0, baos.size(), settings.encoding);
				if (line != null) {
					String trimmed = line.trim();
					if (!trimmed.equals("")) {
						// The rest of the stream becomes the error text, one char per byte without
						// decoding.
						if (trimmed.equals("$ERROR$")) { 
							StringBuffer sb= new StringBuffer();
							while ((data = dis.read()) != -1) {
								sb.append((char)data);
							}
							throw new GatewayException(sb.toString());
						}
						lines.addElement(trimmed);
						baos.reset();
					}
				}
			} else {
				baos.write(data);
			}
		}
	}

	/**
	 * Null or blank text is dropped; nothing reaches the gateway until flush.
	 */
	public void send(String s) throws IOException {
			if (s!=null && !s.trim().equals("")){
				queue.addElement(s);
			}
	}
	
	/**
	 * Used for the connect and disconnect GETs; flush sets the same headers itself with POST.
	 */
	private static void prepareGet(final HttpConnection c) throws IOException {
		c.setRequestMethod(HttpConnection.GET);
		c.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
		c.setRequestProperty("Connection", "close");
	}
}
