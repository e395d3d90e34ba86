package standin;

import android.util.Log;

import com.fensaria.greatsolitaire.util.PaySet;
import com.fensaria.greatsolitaire.util.Security;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

/**
 * Stand-in for the game's pay server, over HTTPS on this machine at PaySet.IAP_OFFICIAL_URL (the
 * system property pay.url), with the key store beside this file (localhost, password "standin").
 * It reads data= (base64url JSON) and answers {"status":0} only when a test's own call has given
 * it a public key and signedData matches signature under that key; else {"status":1}. Starting it
 * makes this process trust its certificate.
 */
public class PayServer {
	private static final char[] PASSWORD = "standin".toCharArray();
	private static HttpsServer server;
	private static volatile String publicKey;

	public static void setPublicKey(String base64PublicKey) {
		publicKey = base64PublicKey;
	}

	public static void start() throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream("stubs/standin/localhost.p12")) {
			keys.load(in, PASSWORD);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, PASSWORD);
		TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustManagers.init(keys);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
		HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());

		URL url = new URL(PaySet.IAP_OFFICIAL_URL);
		server = HttpsServer.create(new InetSocketAddress("localhost", url.getPort()), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext(url.getPath(), exchange -> {
			int status = 1;
			try {
				String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				byte[] json = Base64.getUrlDecoder().decode(form.substring("data=".length()).replaceAll("\\s", ""));
				JSONObject data = new JSONObject(new String(json, StandardCharsets.UTF_8)).getJSONObject("data");
				if (publicKey != null && Security.verifyPurchase(publicKey, data.getString("signedData"), data.getString("signature")))
					status = 0;
			} catch (Exception e) {
				Log.w("PayServer", "refused: " + e);
			}
			byte[] answer = ("{\"status\":" + status + "}").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
	}

	public static void stop() {
		if (server != null)
			server.stop(0);
		server = null;
		publicKey = null;
	}
}
