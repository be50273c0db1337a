package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the sign-in server that a profile names (the real service is not rebuilt): a request
 * with the one user's Basic credentials gets a new random session cookie; a request with a cookie
 * that it issued gets the file under the folder at the request's path (404 when there is none, "/"
 * answers 200); anything else gets 401. Listens on this machine's loopback address only.
 *
 * java stubs/SignInServer.java PORT USER PASSWORD FOLDER
 */
public final class SignInServer {
	private static final String COOKIE = "SESSION";

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), args[1], args[2], Path.of(args[3]));
		System.out.println("Sign-in server stand-in at http://localhost:" + server.getAddress().getPort() + "/");
	}

	/** Starts the server (port 0 takes a free one) and returns it running. */
	public static HttpServer start(int port, String user, String password, Path folder) throws IOException {
		Path root = folder.toAbsolutePath().normalize();
		String credentials = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
		Set<String> sessions = ConcurrentHashMap.newKeySet();
		SecureRandom random = new SecureRandom();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			Path file = root.resolve(path.substring(1)).normalize();
			byte[] body = new byte[0];
			int status = 200;
			if (credentials.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				String session = new BigInteger(130, random).toString(32);
				sessions.add(session);
				exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + session + "; Path=/; HttpOnly");
			} else if (!hasSession(exchange.getRequestHeaders().get("Cookie"), sessions)) {
				status = 401;
			} else if (file.startsWith(root) && Files.isRegularFile(file)) {
				body = Files.readAllBytes(file);
			} else if (!path.equals("/")) {
				status = 404;
			}
			exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}

	private static boolean hasSession(List<String> headers, Set<String> sessions) {
		for (String header : headers == null ? List.<String>of() : headers) {
			for (String cookie : header.split(";")) {
				String[] pair = cookie.trim().split("=", 2);
				if (pair.length == 2 && pair[0].equals(COOKIE) && sessions.contains(pair[1])) {
					return true;
				}
			}
		}
		return false;
	}
}
