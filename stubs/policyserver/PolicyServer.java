/*
 * Stand-in for the KPI policy server, which cannot be had here. JDK only.
 * Run: java stubs/policyserver/PolicyServer.java <port> <policy file> <upload folder> [<PKCS12 keystore> <password>]
 * GET /policy answers the policy file's current content. POST /upload stores the multipart part
 * "file" as <upload folder>/<SID header>/<its file name>. With a keystore it serves HTTPS.
 */
package policyserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PolicyServer {

	private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)");
	private static final Pattern FILE_PART = Pattern.compile("name=\"file\"; filename=\"([^\"]+)\"");

	public static void main(String[] args) throws Exception {
		HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]), Paths.get(args[2]),
				args.length > 4 ? Paths.get(args[3]) : null, args.length > 4 ? args[4] : null);
		System.out.println("policy server stand-in listening on port " + server.getAddress().getPort());
	}

	public static HttpServer start(int port, Path policyFile, Path uploadFolder, Path keystore, String password) throws Exception {
		HttpServer server;
		if (keystore == null) {
			server = HttpServer.create(new InetSocketAddress(port), 0);
		} else {
			KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keyManagerFactory.init(KeyStore.getInstance(keystore.toFile(), password.toCharArray()), password.toCharArray());
			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(keyManagerFactory.getKeyManagers(), null, null);
			HttpsServer httpsServer = HttpsServer.create(new InetSocketAddress(port), 0);
			httpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext));
			server = httpsServer;
		}
		server.createContext("/policy", exchange -> answer(exchange, 200, Files.readAllBytes(policyFile)));
		server.createContext("/upload", exchange -> upload(exchange, uploadFolder));
		server.start();
		return server;
	}

	private static void upload(HttpExchange exchange, Path uploadFolder) throws IOException {
		Matcher boundary = BOUNDARY.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")));
		// ISO-8859-1 maps each byte to one char, so the file bytes survive the string handling.
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		if (boundary.find()) {
			for (String part : body.split(Pattern.quote("--" + boundary.group(1)))) {
				int headerEnd = part.indexOf("\r\n\r\n");
				Matcher fileName = FILE_PART.matcher(headerEnd < 0 ? "" : part.substring(0, headerEnd));
				if (!fileName.find()) {
					continue;
				}
				try {
					Path folder = Files.createDirectories(uploadFolder.resolve(String.valueOf(exchange.getRequestHeaders().getFirst("SID"))));
					Path stored = folder.resolve(new File(fileName.group(1)).getName());
					// The part ends with the CRLF that precedes the next boundary.
					Files.write(stored, part.substring(headerEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
					System.out.println("stored " + stored);
					answer(exchange, 200, "OK".getBytes(StandardCharsets.UTF_8));
				} catch (IOException e) {
					answer(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
				}
				return;
			}
		}
		answer(exchange, 400, "no part named file".getBytes(StandardCharsets.UTF_8));
	}

	private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
		System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}
