package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the store's billing service. It answers unpaid: the player owns nothing until a
 * test's own call adds a purchase (its data and signature). Consuming takes an owned purchase away
 * by its token and refuses a token it does not own.
 */
public class BillingService {
	private static final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();

	public static synchronized void addPurchase(String purchaseData, String signature) throws JSONException {
		owned.put(new JSONObject(purchaseData).getString("purchaseToken"), new String[] {purchaseData, signature});
	}

	public static synchronized List<String[]> getPurchases() {
		return new ArrayList<String[]>(owned.values());
	}

	public static synchronized boolean consume(String token) {
		return owned.remove(token) != null;
	}

	public static synchronized void reset() {
		owned.clear();
	}
}
