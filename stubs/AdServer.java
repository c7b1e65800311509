// A plain stand-in for the ad servers (ads, reports, mediation configuration) used to run and test the SDK on this machine; it is not the real server.
// Usage: java stubs/AdServer.java PORT FOLDER [KEYSTORE.p12 PASSWORD]
// Given a PKCS12 keystore it serves HTTPS, as the XML interstitial's agent needs; else plain HTTP.
// Every request is printed as one line: METHOD PATH QUERY BODY. A file at FOLDER + path is served; anything else gets 200 with an empty body.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AdServer {
	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		Path root = Path.of(args[1]).toAbsolutePath().normalize();
		HttpServer server;
		if (args.length > 3) {
			char[] pass = args[3].toCharArray();
			KeyStore keys = KeyStore.getInstance("PKCS12");
			try (InputStream in = Files.newInputStream(Path.of(args[2]))) {
				keys.load(in, pass);
			}
			KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keyManagers.init(keys, pass);
			SSLContext tls = SSLContext.getInstance("TLS");
			tls.init(keyManagers.getKeyManagers(), null, null);
			HttpsServer secure = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			secure.setHttpsConfigurator(new HttpsConfigurator(tls));
			server = secure;
		} else {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		}
		server.createContext("/", exchange -> handle(exchange, root));
		server.setExecutor(Executors.newFixedThreadPool(4));
		server.start();
		System.out.println("AdServer listening on " + port + " serving " + root);
		System.out.flush();
	}

	static void handle(HttpExchange exchange, Path root) throws IOException {
		try (exchange) {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String path = exchange.getRequestURI().getPath();
			String query = exchange.getRequestURI().getRawQuery();
			System.out.println(exchange.getRequestMethod() + " " + path + " " + (query == null ? "" : query) + " " + body.replaceAll("\\r?\\n|\\r", " "));
			System.out.flush();
			Path file = root.resolve(path.replaceFirst("^/+", "")).normalize();
			byte[] data = new byte[0];
			if (file.startsWith(root) && Files.isRegularFile(file)) {
				data = Files.readAllBytes(file);
				exchange.getResponseHeaders().set("Content-Type", contentType(file.getFileName().toString(), data));
			}
			exchange.sendResponseHeaders(200, data.length == 0 ? -1 : data.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(data);
			}
		}
	}

	static String contentType(String name, byte[] data) {
		String start = new String(data, 0, Math.min(data.length, 64), StandardCharsets.UTF_8).stripLeading();
		if (name.endsWith(".json") || (!name.contains(".") && (start.startsWith("{") || start.startsWith("[")))) {
			return "application/json; charset=utf-8";
		}
		if (start.startsWith("<")) {
			return "text/xml";
		}
		if (name.endsWith(".png")) {
			return "image/png";
		}
		return "application/octet-stream";
	}
}
