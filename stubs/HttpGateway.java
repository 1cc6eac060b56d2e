/*
 * Stand-in for the HTTP gateway that GatewayConnection talks to (the real one can't be had).
 * It relays each session to a real IRC server over TCP:
 *   GET  ?command=CONNECT&data=host:port        opens a session; the reply's first line is its id
 *   GET  ?command=FC&l=..&s=..&j=..&f=..&data=.. the same, sends the lines of l, and after 001 joins
 *                                                each channel of j ('#' added where missing)
 *   POST body "SR\r\n<id>\r\n<lines>"            sends the lines; the reply holds every line the
 *                                                server sent since the last request
 *   GET  ?command=DISCONNECT&sessionid=<id>      closes the session
 * An unknown session answers "$ERROR$" and a message. Bodies are UTF-8.
 * Start: java stubs/HttpGateway.java [port]   (listens on 127.0.0.1, port 8080 by default)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class HttpGateway {

	static class Session {
		final Socket socket;
		final OutputStream out;
		final StringBuffer pending = new StringBuffer();

		Session(String hostPort, String join) throws Exception {
			int colon = hostPort.lastIndexOf(':');
			socket = new Socket(hostPort.substring(0, colon), Integer.parseInt(hostPort.substring(colon + 1)));
			out = socket.getOutputStream();
			new Thread(() -> {
				try {
					BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
					for(String line; (line = in.readLine()) != null;) {
						pending.append(line).append('\n');
						String[] words = line.split(" ");
						if(join != null && words.length > 1 && words[1].equals("001")) {
							for(String channel : join.split(",")) {
								if(!channel.isEmpty()) send("JOIN " + (channel.startsWith("#") || channel.startsWith("&") ? "" : "#") + channel);
							}
						}
					}
				} catch(Exception e) {
					// the session ends with the connection
				}
			}).start();
		}

		synchronized void send(String lines) throws Exception {
			for(String line : lines.split("[\r\n]+")) {
				if(!line.isEmpty()) out.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
			}
			out.flush();
		}

		String take() {
			synchronized(pending) {
				String lines = pending.toString();
				pending.setLength(0);
				return lines;
			}
		}
	}

	static final Map<String, Session> sessions = new ConcurrentHashMap<>();

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", HttpGateway::handle);
		server.start();
		System.out.println("gateway listening on 127.0.0.1:" + port);
	}

	static void handle(HttpExchange exchange) {
		String reply;
		try {
			Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
			String command = query.getOrDefault("command", "");
			if(exchange.getRequestMethod().equals("POST")) {
				String[] body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("\r\n", 3);
				Session session = sessions.get(body.length > 1 ? body[1].trim() : "");
				if(session == null) throw new IllegalStateException("unknown session");
				if(body.length > 2) session.send(body[2]);
				reply = session.take();
			} else if(command.equals("CONNECT") || command.equals("FC")) {
				Session session = new Session(query.get("data"), query.get("j"));
				String id = UUID.randomUUID().toString();
				sessions.put(id, session);
				if(command.equals("FC")) session.send(query.get("l"));
				System.out.println(command + " " + query.get("data") + " session " + id);
				reply = id + "\n";
			} else if(command.equals("DISCONNECT")) {
				Session session = sessions.remove(query.getOrDefault("sessionid", ""));
				if(session == null) throw new IllegalStateException("unknown session");
				session.socket.close();
				System.out.println("DISCONNECT session " + query.get("sessionid"));
				reply = "";
			} else {
				throw new IllegalStateException("unknown command " + command);
			}
		} catch(Exception e) {
			reply = "$ERROR$\n" + e.getMessage() + "\n";
		}
		try {
			byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		} catch(Exception e) {
			// the phone went away
		}
	}

	static Map<String, String> parse(String query) throws Exception {
		Map<String, String> values = new HashMap<>();
		for(String pair : (query == null ? "" : query).split("&")) {
			int eq = pair.indexOf('=');
			if(eq > 0) values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return values;
	}
}
