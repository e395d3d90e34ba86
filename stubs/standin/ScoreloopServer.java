package standin;

import com.scoreloop.client.android.core.settings.Settings;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Scoreloop server, over HTTP on this machine at Settings.SERVER_URL (the system
 * property scoreloop.server). It answers authentication with the latest terms-of-service version,
 * sends the terms page on to the page of that version, and keeps payments in memory: it loads one
 * by identifier, cancels it, and books it only for a receipt that a test's own call marked paid.
 */
public class ScoreloopServer {
	public static volatile int latestTermsVersion = 1;
	public static volatile boolean refuseAuthentication;
	private static final Map<String, String> paymentStates = new ConcurrentHashMap<String, String>();
	private static final Set<String> paidReceipts = ConcurrentHashMap.newKeySet();
	private static HttpServer server;

	public static void putPayment(String identifier, String state) {
		paymentStates.put(identifier, state);
	}

	public static String paymentState(String identifier) {
		return paymentStates.get(identifier);
	}

	public static void markPaid(String receiptData) {
		paidReceipts.add(receiptData);
	}

	public static void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", new URL(Settings.SERVER_URL).getPort()), 0);
		server.createContext("/", ScoreloopServer::answer);
		server.start();
	}

	public static void stop() {
		server.stop(0);
		latestTermsVersion = 1;
		refuseAuthentication = false;
		paymentStates.clear();
		paidReceipts.clear();
	}

	private static void answer(HttpExchange exchange) throws IOException {
		String[] path = exchange.getRequestURI().getPath().split("/");
		String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		int status = 200;
		String answer = "";
		try {
			if (path[1].equals("session")) {
				if (refuseAuthentication)
					status = 403;
				else
					answer = new JSONObject().put("terms_of_service", new JSONObject().put("version", latestTermsVersion)).toString();
			} else if (path[1].equals("terms_of_service") && path.length == 2) {
				status = 302;
				exchange.getResponseHeaders().add("Location", "/terms_of_service/" + latestTermsVersion);
			} else if (path[1].equals("terms_of_service")) {
				answer = "<html><body>Terms of service, version " + path[2] + "</body></html>";
			} else if (path[1].equals("payments") && paymentStates.containsKey(path[2])) {
				String action = (path.length > 3) ? path[3] : "";
				if (action.equals("cancel"))
					paymentStates.put(path[2], "CANCELED");
				else if (action.equals("book") && paidReceipts.contains(new JSONObject(request).optString("receipt_data")))
					paymentStates.put(path[2], "BOOKED");
				else if (action.equals("book"))
					status = 402;
				answer = new JSONObject().put("payment", new JSONObject().put("id", path[2]).put("state", paymentStates.get(path[2]))).toString();
			} else {
				status = 404;
			}
		} catch (JSONException e) {
			status = 400;
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
