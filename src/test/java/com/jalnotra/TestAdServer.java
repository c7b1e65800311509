package com.jalnotra;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import static org.robolectric.Shadows.shadowOf;

/**
 * The ad server for the tests, on this machine: it answers a path with what a test put there,
 * any other path with an empty 200, and keeps every request. Touch it before any SDK class so
 * that the SDK's "jalnotra.server" names it.
 */
public final class TestAdServer {
	public static final Map<String, byte[]> answers = new ConcurrentHashMap<>();
	public static final List<String> requests = new ArrayList<>();
	public static final String BASE;
	/** The same server over TLS, as "127.0.0.1:port", with a certificate that only the tests trust. */
	public static final String TLS_ADDRESS;

	static {
		try {
			HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", TestAdServer::handle);
			server.setExecutor(Executors.newFixedThreadPool(4));
			server.start();
			BASE = "http://127.0.0.1:" + server.getAddress().getPort();
			System.setProperty("jalnotra.server", BASE);

			char[] pass = "test-pass".toCharArray();
			File store = new File(System.getProperty("java.io.tmpdir"), "test-ad-server-" + ProcessHandle.current().pid() + ".p12");
			if (!store.exists()) {
				new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA", "-alias", "ads",
						"-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "3650", "-storetype", "PKCS12",
						"-keystore", store.getPath(), "-storepass", new String(pass)).inheritIO().start().waitFor();
				store.deleteOnExit();
			}
			KeyStore keys = KeyStore.getInstance("PKCS12");
			try (FileInputStream in = new FileInputStream(store)) {
				keys.load(in, pass);
			}
			KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keyManagers.init(keys, pass);
			TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trustManagers.init(keys);
			SSLContext tls = SSLContext.getInstance("TLS");
			tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
			HttpsServer secure = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			secure.setHttpsConfigurator(new HttpsConfigurator(tls));
			secure.createContext("/", TestAdServer::handle);
			secure.setExecutor(Executors.newFixedThreadPool(2));
			secure.start();
			TLS_ADDRESS = "127.0.0.1:" + secure.getAddress().getPort();
			HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static void handle(HttpExchange exchange) throws java.io.IOException {
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		in.transferTo(body);
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		synchronized (requests) {
			requests.add(exchange.getRequestMethod() + " " + path + " " + (query == null ? "" : query) + " " + body.toString(StandardCharsets.UTF_8));
		}
		byte[] answer = answers.getOrDefault(path, new byte[0]);
		exchange.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
		OutputStream out = exchange.getResponseBody();
		out.write(answer);
		out.close();
	}

	/** Clears the answers and the requests between tests. */
	public static void reset() {
		answers.clear();
		synchronized (requests) {
			requests.clear();
		}
	}

	public static void answer(String path, String text) {
		answers.put(path, text.getBytes(StandardCharsets.UTF_8));
	}

	/** The requests so far whose path starts with the prefix. */
	public static List<String> requestsTo(String pathPrefix) {
		List<String> found = new ArrayList<>();
		synchronized (requests) {
			for (String r : requests) {
				if (r.split(" ")[1].startsWith(pathPrefix)) {
					found.add(r);
				}
			}
		}
		return found;
	}

	/**
	 * Runs the main looper until the condition holds or ten seconds pass; the SDK's background
	 * threads post their results there.
	 */
	public static boolean idleUntil(java.util.function.BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return false;
	}

	/** A 1x1 PNG image for image ads. */
	public static final byte[] PNG = java.util.Base64.getDecoder().decode(
			"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");
}
