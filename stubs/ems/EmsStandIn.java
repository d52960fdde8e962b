/*
 * Stand-in for the vendor's Sentinel EMS licence server, which cannot be had here. It listens on
 * 127.0.0.1 (port from the first argument, 8088 by default), takes activation requests, prints the
 * product key and the size of the C2V that each carries, and always refuses: it makes no licence.
 */
package ems;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class EmsStandIn {

	private static final Pattern PK_ID = Pattern.compile("<pkId>(.*?)</pkId>", Pattern.DOTALL);

	private static final Pattern C2V = Pattern.compile("<!\\[CDATA\\[(.*?)]]>", Pattern.DOTALL);

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8088;

		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/ems/api/v5/activations/bulkActivate", EmsStandIn::refuse);
		server.start();
		System.out.println("[EMS stand-in] listening on http://127.0.0.1:" + port);
	}

	/**
	 * Prints what the activation carries and refuses it.
	 */
	private static void refuse(HttpExchange exchange) throws IOException {
		// The Authorization header and the method are never read, so any product key gets the same
		// 403, while the real server checks the product key.
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Matcher pkId = PK_ID.matcher(body);
		Matcher c2v = C2V.matcher(body);

		System.out.println("[EMS stand-in] received product key " + (pkId.find() ? pkId.group(1) : "(none)")
				+ " and a C2V of " + (c2v.find() ? c2v.group(1).length() : 0) + " characters");

		byte[] bytes = "{\"error\":\"activation refused: the stand-in makes no licence\"}"
				.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(403, bytes.length);
		try (OutputStream output = exchange.getResponseBody()) {
			output.write(bytes);
		}
	}

}
